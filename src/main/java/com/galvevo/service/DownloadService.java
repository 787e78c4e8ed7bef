/*
 * Runs one batch of downloads per "start" command, saving each url to CheckState.getPlayfilePath
 * under the paper name. Every progress or completion event rebroadcasts the batch's average
 * progress together with the extras the sender passed in, so a receiver can match it to its row.
 * One shared listener serves all tasks of a batch and tells them apart by the index stored as each
 * task's tag. The static counter is raised once per batch, and the service stops itself when the
 * last open batch ends.
 */
package com.galvevo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galvevo.mode.CheckState;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * Downloads the files of one paper part per start command into CheckState.getPlayfilePath and
 * sends the global progress broadcast com.galvevo.parta / partb / partc / partp (soq).
 */
public class DownloadService extends Service {
    /** Number of started downloads that have not ended yet. */
    public static int downloadServiceCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose command is not "start", is ignored; position defaults to 0
        // when absent.
        if (intent != null && "start".equals(intent.getStringExtra("command"))) {
            download(intent.getStringExtra("part"), intent.getStringExtra("grade"), intent.getIntExtra("position", 0),
                    intent.getStringExtra("name"), intent.getStringArrayExtra("urls"));
        }
        // With START_NOT_STICKY the system does not recreate the service after the process is
        // killed, so batches that were cut off are not restarted here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting on destroy stops the count from carrying over into the next time the service
        // starts.
        downloadServiceCount = 0;
    }

    private void download(final String part, final String grade, final int position, final String name, final String[] urls) {
        // done holds each file's fraction from 0 to 1 by index, and left counts the tasks that
        // have not yet ended. Both are arrays so the anonymous listener can change them.
        final float[] done = new float[urls.length];
        final int[] left = {urls.length};
        downloadServiceCount++;
        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (totalBytes > 0) {
                    // The tag is the url's index, so the fraction lands in that file's slot. A
                    // totalBytes of 0 or less, meaning an unknown size, is skipped so nothing is
                    // divided by it.
                    done[(int) task.getTag()] = (float) soFarBytes / totalBytes;
                    send();
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // A completed file counts as 1 even when no progress event arrived for it.
                done[(int) task.getTag()] = 1;
                send();
                end();
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Paused, error and warn also end the task without setting its fraction to 1, so a
                // batch can end below 100.
                end();
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                e.printStackTrace();
                end();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                end();
            }

            private void send() {
                float sum = 0;
                for (float d : done) {
                    sum += d;
                }
                // The action suffix is "p" for "soq". Any other part drops its first four
                // characters and lower-cases the rest, so "partA" gives "a" and the action
                // com.galvevo.parta.
                Intent intent = new Intent("com.galvevo.part" + ("soq".equals(part) ? "p" : part.substring(4).toLowerCase()));
                // Averages over all files: three files at 1, 0.5 and 0 sum to 1.5, giving progress
                // 1.5*100/3 = 50.
                intent.putExtra("progress", (int) (sum * 100 / done.length));
                intent.putExtra("part", part);
                intent.putExtra("name", name);
                intent.putExtra("urls", urls);
                intent.putExtra("position", position);
                intent.putExtra("grade", grade);
                sendBroadcast(intent);
            }

            private void end() {
                // Each task ends once, and the open-batch count drops when a batch's last task
                // ends. The service stops only when that count reaches 0. The > 0 check keeps it
                // from going negative after onDestroy has reset it.
                if (--left[0] == 0 && downloadServiceCount > 0 && --downloadServiceCount == 0) {
                    stopSelf();
                }
            }
        };
        for (int i = 0; i < urls.length; i++) {
            // Each url gets its own task, written straight to its final play path and tagged with
            // its index.
            FileDownloader.getImpl().create(urls[i]).setPath(CheckState.getPlayfilePath(urls[i], name))
                    .setTag(i).setListener(listener).start();
        }
    }
}
