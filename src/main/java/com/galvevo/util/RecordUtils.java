/*
 * Records microphone audio to one fixed AMR-NB file, replacing it on each start, and reads a
 * coarse 0 to 7 loudness level while recording. startRecord and stopRecord share the recorder
 * field, and recording tells whether the last start got through.
 */
package com.galvevo.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AMR to RECORDS_FILE_PATH/audioword.amr.
 */
public class RecordUtils {
    private final String path = Constants.RECORDS_FILE_PATH + "/audioword.amr";
    private MediaRecorder recorder;
    private boolean recording;

    public void startRecord() throws IOException {
        // Releases a recorder left from an earlier start, so a second start does not leave the
        // first one holding the microphone.
        stopRecord();
        File file = new File(path);
        file.getParentFile().mkdirs();
        file.delete();
        // MediaRecorder needs this order: source, format, encoder, file, prepare, start. If
        // prepare or start throws, recorder stays set with recording false; a later stopRecord
        // still releases it, because the failing stop is caught.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        recorder.prepare();
        recorder.start();
        recording = true;
    }

    public void stopRecord() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop right after start has no data; the file is useless then
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * The loudness since the last call, 0 (silent) to 7.
     */
    public int getVolume() {
        if (recorder == null) {
            return 0;
        }
        int amplitude = recorder.getMaxAmplitude();
        // Example: amplitude 1000 gives 60 dB; full scale 32767 is about 90.3 dB, so 60 * 7 / 90.3
        // = 4.65 and the level is 4. Amplitudes of 0 or 1 give 0.
        double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
        return (int) Math.min(7, db * 7 / (20 * Math.log10(Short.MAX_VALUE)));
    }
}
