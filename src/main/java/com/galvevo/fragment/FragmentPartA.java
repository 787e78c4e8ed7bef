/*
 * Lists one downloadable entry per item of the app-wide "text" list and downloads each entry's two
 * video files, keeping status and progress in the partaInfo table. requestData builds the list and
 * either seeds the table or reads it back, matching rows to items by row order. The download
 * listeners write status and progress to the table, and a runnable polls that table every 800 ms
 * to refresh the list and broadcast UPDATE_PROGRESS. Pausing goes through the table: once a row
 * holds any status but 1, the next progress callback for that item pauses its task. A start-all
 * broadcast pauses or restarts every row in status 1 or 2, and a selection mode lets several items
 * be queued at once.
 */
package com.galvevo.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.adapter.FragmentsAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.galvevo.util.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FragmentPartA extends Fragment implements View.OnClickListener, FragmentsAdapter.CheckAllListener,FragmentsAdapter.Callback{
    private ListView lv_part;
    private TextView tv_countPart, tv_allDownloadPart;
    private LinearLayout ll_selectAllPart;
    private CheckBox cb_selectAllPart;
    private ImageView ib_moreImgPart;
    private Button btn_downloadSelectedPart;
    private FragmentsAdapter adapter;
    /**
     * Positions queued by the last download request. The batch button, each row click and each row
     * during start-all rebuild it, and declining the mobile-data dialog clears it.
     */
    private ArrayList<Integer> selectedList;
    /**
     * flag mirrors the select-all checkbox. isPause holds the startORpause extra of the last
     * start-all broadcast, where true means pause.
     */
    private boolean flag = false, isPause = false;
    /**
     * Full height of the expanded download button, set in onCreate from the screen height.
     */
    private int height;
    private ValueAnimator va;
    /**
     * Selection flags keyed by list position, filled by the select-all checkbox and handed to the
     * adapter.
     */
    private SparseBooleanArray isCheckeds;
    private ArrayList<StringInfo> infos;
    private App app;
    private SqlDBHelper helper;
    private SQLiteDatabase db;
    /**
     * Polling interval of the progress runnable, in milliseconds.
     */
    private long TIME = 800;
    private LocalBroadcastManager broadcastManager;
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The runnable reschedules itself before any work, so a failing query or parse
                // still leaves polling running until onDestroyView removes it.
                updateHandler.postDelayed(this, TIME);
                db = helper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select distinct * from partaInfo", null);
                try {
                // The cursor position is used as the index into infos, so the table must hold one
                // row per item in list order, as requestData seeds it.
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        String progress = cursor.getString(3);
                        // Column 2 holds the status and column 3 the progress, a whole-number
                        // percentage stored as text.
                        int state = Integer.parseInt(cursor.getString(2));
                         infos.get(position).setProgress(progress);
                        // Only rows that are downloading (1) or paused (2) are broadcast and
                        // redrawn. Not-started (0) and finished (3) rows only have their progress
                        // copied.
                        if(state==1 ||state==2) {
                            int p = Integer.parseInt(progress);
                            String name =  infos.get(position).getName();
                            Intent intent = new Intent();
                            intent.setAction("UPDATE_PROGRESS");
                            // partType 1 identifies this list to receivers, and count is always 0
                            // from here.
                            intent.putExtra("partType", 1);
                            intent.putExtra("position", position);
                            intent.putExtra("name", name);
                            intent.putExtra("count", 0);
                            intent.putExtra("progress", p);
                            broadcastManager.sendBroadcast(intent);

                            // One redraw message is sent per active row, so several may queue in a
                            // single poll.
                            Message msg = new Message();
                            msg.what = 0;
                            updateHandler.sendMessage(msg);
                        }
                    }
                }
                } finally {
                    cursor.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiveDownloadInfo();
        helper = new SqlDBHelper(getActivity());
        app = (App) getActivity().getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division: a screen 1920 pixels high gives 1920 / 14 = 137 pixels for the
        // expanded button.
        height = dm.heightPixels / 14;
        isCheckeds = new SparseBooleanArray();
        try {
            // Builds infos and the adapter before onCreateView, which later sets that adapter on
            // the list. A failure here is only logged.
            requestData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_part_a, null);
            initViews(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void requestData() throws Exception {
        // Each entry of the app-wide text list is copied into a new StringInfo of type 1, so state
        // and progress set later land on this fragment's copies.
        infos=new ArrayList<>();
        ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        for(int i=0;i<stringInfos.size();i++){
            StringInfo info=new StringInfo();
            info.setType(1);
            info.setName(stringInfos.get(i).getName());
            info.setCreateDate(stringInfos.get(i).getCreateDate());
            info.setImage(stringInfos.get(i).getImage());
            info.setId(stringInfos.get(i).getId());
            infos.add(info);
        }

        db = helper.getWritableDatabase();
        Cursor c = db.rawQuery("select * from partaInfo", null);
        int number = c.getCount();
        try {
            // An empty table means no saved state, so one row per item is inserted with status,
            // progress and flag 0. Otherwise the saved status and progress are restored by row
            // order.
            if (number != 0) {
                db = helper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select distinct * from partaInfo", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        String state = cursor.getString(2);
                        String progre= cursor.getString(3);
                        infos.get(position).setProgress(progre);
                        // Status values used in this class: 0 not started, 1 downloading, 2
                        // paused, 3 finished.
                        infos.get(position).setState(Integer.parseInt(state));
                    }
                }
                cursor.close();
            } else {
                for (int i = 0; i < infos.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("status", 0);
                    values.put("progress", 0);
                    values.put("flag", 0);
                    db.insert("partaInfo",null, values);
                }
            }
            // A false fourth argument builds the adapter in normal mode. showAllChecked passes
            // true for selection mode.
            adapter=new FragmentsAdapter(getActivity(), infos, lv_part, false, 1,this);
            adapter.setCheckedAllListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
            db.close();
        }
    }


    /**
     * Run from handler. Message 1 swaps in a selection-mode adapter over the same infos and
     * message 0 a normal one. Each new adapter is registered again for checkAll callbacks.
     */
    private void showAllChecked(Message msg) {
        if (msg.what == 1) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_part, true, 1,this);
            adapter.setCheckedAllListener(this);
            lv_part.setAdapter(adapter);
        } else if (msg.what == 0) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_part, false, 1,this);
            adapter.setCheckedAllListener(this);
            lv_part.setAdapter(adapter);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showAllChecked(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The more icon enters selection mode, and the all-download text leaves it.
            case R.id.ib_moreImg:
                showAllChecked(true);
                break;
            case R.id.tv_allDownload:
                showAllChecked(false);
                break;
            case R.id.btn_downloadSelected:
                // Reads the checked positions from the current adapter before
                // showAllChecked(false) posts its replacement with a fresh normal-mode adapter.
                // Then every item's shown progress is reset to "0".
                CheckedCount();
                showAllChecked(false);
                for(int i=0;i<infos.size();i++){
                    infos.get(i).setProgress("0");
                }
                break;
        }
    }

    /**
     * Switches the header views at once and posts the adapter swap to handler. Leaving selection
     * mode also unticks select-all.
     */
    private void showAllChecked(boolean flag) {
        if (flag) {
            setViewsState(0);
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else {
            setViewsState(1);
            Message message = Message.obtain();
            message.what = 0;
            handler.sendMessage(message);
            cb_selectAllPart.setChecked(false);
        }
    }

    /**
     * With 0 the selection controls show and the download button expands. With 1 the count header
     * returns and the button collapses. Any other value does nothing.
     */
    private void setViewsState(int hidden) {
        if (hidden == 0) {
            ib_moreImgPart.setVisibility(View.GONE);
            tv_countPart.setVisibility(View.GONE);
            tv_allDownloadPart.setVisibility(View.VISIBLE);
            ll_selectAllPart.setVisibility(View.VISIBLE);
            showDownloadView();
        } else if (hidden == 1) {
            ib_moreImgPart.setVisibility(View.VISIBLE);
            tv_countPart.setVisibility(View.VISIBLE);
            tv_allDownloadPart.setVisibility(View.GONE);
            ll_selectAllPart.setVisibility(View.GONE);
            hideDownloadView();
        }
    }

    private void initViews(View view) throws Exception {
        lv_part = (ListView) view.findViewById(R.id.lv_part);
        tv_countPart = (TextView) view.findViewById(R.id.tv_countPart);
        tv_allDownloadPart = (TextView) view.findViewById(R.id.tv_allDownload);
        ll_selectAllPart = (LinearLayout) view.findViewById(R.id.ll_selectAllPart);
        cb_selectAllPart = (CheckBox) view.findViewById(R.id.cb_selectAll);
        ib_moreImgPart = (ImageView) view.findViewById(R.id.ib_moreImg);
        btn_downloadSelectedPart = (Button) view.findViewById(R.id.btn_downloadSelected);
        btn_downloadSelectedPart.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPart.getLayoutParams();
        // The button is visible, but its layout height is zeroed here, so it starts collapsed
        // until showDownloadView animates it open.
        params.height = 0;
        // The header text carries the number of items.
        tv_countPart.setText("共有" + (infos.size()) + "道题");
        ib_moreImgPart.setOnClickListener(this);

        btn_downloadSelectedPart.setOnClickListener(this);
        tv_allDownloadPart.setOnClickListener(this);
        lv_part.setAdapter(adapter);
        // Polling starts with the view and is removed again in onDestroyView.
        updateHandler.postDelayed(runnable, TIME);
        lv_part.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The app-wide file list must line up with infos, so that entry i holds the two
                // videos of list item i.
                ArrayList<FileInfo> fileMap = (ArrayList<FileInfo>) app.getAllMap().get("file");
                FileInfo info = fileMap.get(position);
                // Keeps only the name after the last slash, so a URL ending in /v/a1.mp4 gives
                // a1.mp4. Without a slash lastIndexOf returns -1, and substring(0) keeps the whole
                // string.
                String videoA_Name = info.getPartAvideo().substring(info.getPartAvideo().lastIndexOf("/")+1);
                String videoXy_Name = info.getPartAvideoXy().substring(info.getPartAvideoXy().lastIndexOf("/")+1);
                CheckState state = new CheckState(app, 1);
                // Only a CheckState result of 2 opens the player; any other result shows a toast.
                if (state.checkState(position) != 2) {
                    ToastUtil.show(getActivity(), "请下载完成再进行测试");
                } else {
                    Intent intent = new Intent(getContext(), PlayProceAActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("type", 1);
                    intent.putExtra("PartAvideo", videoA_Name);
                    intent.putExtra("PartAvideoXy", videoXy_Name);
                    startActivity(intent);
                }
            }


        });


        cb_selectAllPart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the checkbox's new state to every position, passing the same array to
                // the adapter each time, then redraws once at the end.
                if(cb_selectAllPart.isChecked()){
                    flag = true;
                }else{
                    flag = false;
                }
                if (flag) {
                    for (int i = 0; i < infos.size(); i++) {
                        isCheckeds.put(i, true);
                        adapter.setIsSelected(isCheckeds);
                    }
                } else {
                    for (int i = 0; i < infos.size(); i++) {
                        isCheckeds.put(i, false);
                        adapter.setIsSelected(isCheckeds);
                    }
                }
                adapter.notifyDataSetChanged();

            }
        });

    }

    /**
     * Posts the collapse so it runs after the current work on this thread. It animates from the
     * full height to 0 over 100 ms and sets the button's layout height on each frame.
     */
    private void hideDownloadView() {
        new Handler().post(new Runnable() {
            public void run() {
                va = ValueAnimator.ofInt(height, 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int h = (Integer) animation.getAnimatedValue();
                        btn_downloadSelectedPart.getLayoutParams().height = h;
                        btn_downloadSelectedPart.requestLayout();
                    }

                });
                va.setDuration(100);
                va.start();
                // If the button is already collapsed, the animation is cancelled right after
                // starting and the height is pinned at 0.
                if (btn_downloadSelectedPart.getHeight() == 0) {
                    btn_downloadSelectedPart.getLayoutParams().height = 0;
                    va.cancel();
                }
            }
        });
    }

    /**
     * The mirror of hideDownloadView: animates from 0 to the full height, and cancels at once if
     * the button is already fully open.
     */
    private void showDownloadView() {
        new Handler().post(new Runnable() {
            public void run() {
                va = ValueAnimator.ofInt(0, height);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int h = (Integer) animation.getAnimatedValue();
                        btn_downloadSelectedPart.getLayoutParams().height = h;
                        btn_downloadSelectedPart.requestLayout();
                    }
                });
                va.setDuration(100);
                va.start();
                if (btn_downloadSelectedPart.getHeight() == height) {
                    btn_downloadSelectedPart.getLayoutParams().height = height;
                    va.cancel();
                }

            }
        });
    }
    /**
     * Collects the positions whose flag is true by looking up keys 0 through size()-1, so a
     * position is found only when the flags are keyed densely from 0.
     */
    private void CheckedCount() {
        selectedList = new ArrayList<>();
        SparseBooleanArray selectedFlags = adapter.getIsSelected();
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)) {
                selectedList.add(i);
            }
        }
        checkIntentAskDownload(selectedList);

    }
    /**
     * Asks before downloading over mobile data. The btn_positive view is labelled No and drops the
     * queued positions. The btn_negative view is labelled Yes and downloads them.
     */
    private void showAskUserIsDownload() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        tv_title.setText("非WIFI状态是否继续下载？");
        bt_positive.setText("否");
        bt_negative.setText("是");
        bt_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedList.clear();
                alertDialog.dismiss();
            }
        });
        bt_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(getActivity(), "已加入下载队列");
                downloadSelected(selectedList);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }
    /**
     * External storage must be mounted first. Then Wi-Fi downloads at once, mobile data asks
     * first, and a network that is neither does nothing. With no network only a toast is shown.
     */
    private void checkIntentAskDownload(ArrayList<Integer> selectedList) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.show(getActivity(), "SD卡不可用，请插入SD卡");
            return;
        }
        if (CheckIntent.isNetworkAvailable(getActivity())) {
            if (CheckIntent.isWifi(getActivity())) {
                ToastUtil.show(getActivity(), "已加入下载队列");
                downloadSelected(selectedList);
            } else if (CheckIntent.is3rd(getActivity())) {
                showAskUserIsDownload();
            }
        } else {
            ToastUtil.show(getActivity(), R.string.not_net);
        }
    }
    /**
     * Each selected position yields two URLs, the A video and the Xy video, saved under
     * FILE_PATH/<item name>. One sizing thread starts per item. Names come from the app-wide text
     * list rather than this fragment's copy.
     */
    private void downloadSelected(ArrayList<Integer> selectedList) {
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getAllMap().get("file");
        ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        for (int i = 0; i < selectedList.size(); i++) {
            ArrayList<String> urls = new ArrayList<>();
            int position = selectedList.get(i);
            FileInfo url = fileInfos.get(position);
            urls.add(url.getPartAvideo());
            urls.add(url.getPartAvideoXy());
            String pathName = Constants.FILE_PATH + "/" +infos.get(position).getName();
            startDownload(urls, position, pathName);
        }

    }
    private void startDownload(final ArrayList<String> urls, final int pos, final String path) {
        // Sizing needs network I/O, so it runs on a new thread, and startDownloading is called
        // from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL u;
                long fileLength = 0;
                int size = 0;
                for (int i = 0; i < urls.size(); i++) {
                    try {
                        u = new URL(urls.get(i));
                        HttpURLConnection urlcon = (HttpURLConnection) u.openConnection();
                        // getContentLength returns an int, or -1 when the length is unknown. Both
                        // files are summed into one total that the item's progress is measured
                        // against.
                        fileLength += urlcon.getContentLength();
                        urlcon.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    size = i;
                }
                // Downloading starts only if the summed length is positive. A request that throws
                // stops the loop so nothing starts, and an unknown length adds -1. For example, 30,000,000 + 2,000,000
                // gives a total of 32,000,000.
                if (size == urls.size() - 1 && fileLength > 0) {
                    startDownloading(path, urls, fileLength, pos);
                }
            }
        }).start();
    }
    private void startDownloading(final String pathName, final ArrayList<String> urls, final long length, final int index) {
        int size = urls.size();
        // Bytes received so far per file, indexed like urls. Their sum over the total gives the
        // item's percentage.
        final Long[] lengths = new Long[size];
        final long totalSize = length;
        // Files of this item that have completed.
        final int[] finished = {0};
        for (int i = 0; i < size; i++) {
            lengths[i] = 0L;
            final int pos=i;
            String url = urls.get(i);
            // Each file lands in the item's folder, named after the last slash of its URL.
            String fileName = pathName + "/" + url.substring(url.lastIndexOf("/") + 1);
            FileDownloader.getImpl().create(url).setPath(fileName).setListener(new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    //等待
                    db = helper.getWritableDatabase();
                    // As soon as a task is queued, the item is marked downloading (status 1) in
                    // both the table and the list.
                    ContentValues value = new ContentValues();
                    value.put("status", 1);
                    db.update("partaInfo", value, "position=?", new String[]{index + ""});
                    db.close();
                    infos.get(index).setState(1);
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    //下载进度
                    String state = "0";
                    // Finds the item's row by cursor position. If no row matches, state stays "0"
                    // and the task pauses below.
                    int oldProgress = 0;
                    db = helper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("select distinct * from partaInfo", null);
                    while (cursor.moveToNext()) {
                        if (cursor.getPosition() == index) {
                            state = cursor.getString(2);
                            oldProgress = Integer.parseInt(cursor.getString(3));
                        }
                    }
                    // Any status other than 1, such as the 2 written by a row click or a start-all
                    // pause, pauses this task here. This is how a pause reaches running downloads.
                    if (!state.equals("1")) {
                        task.pause();
                        adapter.notifyDataSetChanged();
                        cursor.close();
                        db.close();
                    } else {
                        lengths[pos] = task.getLargeFileSoFarBytes();
                        long currentSize = 0;
                        for (int j = 0; j < lengths.length; j++) {
                            currentSize += lengths[j];
                        }
                        // For example, 16,000,000 of 32,000,000 bytes gives 50. When the stored
                        // progress is higher it is kept, because per-file byte counts restart at 0
                        // on a resumed item. If the kept value is over 100, 99 is used instead.
                        int progress = (int) (currentSize * 100 / (totalSize));
                        if (oldProgress > progress) {
                            progress = oldProgress;
                            if (progress > 100) {
                                progress = 99;
                            }
                        }
                        // The list copy is updated but not redrawn here; the polling runnable
                        // redraws it.
                        infos.get(index).setProgress(progress+"");
                        ContentValues value = new ContentValues();
                        value.put("progress",progress);
                        db.update("partaInfo", value, "position=?", new String[]{index + ""});
                        cursor.close();
                        db.close();
                    }
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    //完成
                    // Once every file of the item is done, it is stored as status 3 at 100, so a
                    // later start-all does not download it again.
                    if (++finished[0] == size) {
                        db = helper.getWritableDatabase();
                        ContentValues value = new ContentValues();
                        value.put("status", 3);
                        value.put("progress", 100);
                        db.update("partaInfo", value, "position=?", new String[]{index + ""});
                        db.close();
                        infos.get(index).setState(3);
                        infos.get(index).setProgress("100");
                    }
                    // The list is redrawn after every completed file, not only after the last one.
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    //暂停

                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    //出错

                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    //下载警报

                }

            }).start();
        }
    }

    /**
     * 发送广播
     */
    private void sendData() {
        Intent intent = new Intent();
        intent.setAction("UPDATE_PROGRESS");
        broadcastManager.sendBroadcast(intent);

    }

    private void receiveDownloadInfo() {
        // Listens for startDownloadAll from onCreate on, and onDestroy unregisters it.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("startDownloadAll");
        broadcastManager.registerReceiver(mDownLoadInfoReceiverA,intentFilter);

    }

    BroadcastReceiver mDownLoadInfoReceiverA = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // true means pause all; false or a missing extra means start all. The work is handed
            // to mHandler as message 404.
            isPause = intent.getBooleanExtra("startORpause", false);
            Message msg=new Message();
            msg.what=404;
            mHandler.sendMessage(msg);
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 404:
                    db = helper.getWritableDatabase();
                    Cursor cursor = db.rawQuery("select distinct * from partaInfo", null);
                    // For a pause, pauseAll stops every task of the shared FileDownloader
                    // instance. Rows that are downloading or paused are then stored as paused (2),
                    // and rows in status 0 or 3 are left as they are.
                    if (isPause) {
                        FileDownloader.getImpl().pauseAll();
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                int ps = cursor.getPosition();
                                String state = cursor.getString(2);
                                if (!state.equals("1") && !state.equals("2")) {
                                    continue;
                                }
                                ContentValues value = new ContentValues();
                                value.put("status", 2);
                                db.update("partaInfo", value, "position=?", new String[]{ps + ""});
                            }
                        }
                    } else {
                        // For a start, each row in status 1 or 2 is restarted by its stored
                        // position from column 1. This path goes straight to downloadSelected,
                        // without the storage and network checks.
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                String position = cursor.getString(1);
                                String state= cursor.getString(2);
                                if (!state.equals("2") && !state.equals("1")) {
                                    continue;
                                }
                                selectedList=new ArrayList<>();
                                selectedList.add(Integer.valueOf(position));
                                downloadSelected(selectedList);
                            }
                        }

                    }
                    cursor.close();
                    db.close();
                    break;
            }
        }

        ;
    };


    //列表项下载按钮点击
    @Override
    public void click(View v) {
        // The button's tag holds its row position as a String.
        int position = Integer.parseInt((String) v.getTag());
         int status = infos.get(position).getState();
        db = helper.getWritableDatabase();
        ContentValues value = new ContentValues();
        // Finished items (3) and any other status fall through with no action.
        switch (status) {
            // Not started: the item goes through the storage and network checks.
            case 0:
                selectedList=new ArrayList<>();
                selectedList.add(Integer.valueOf(position));
                checkIntentAskDownload(selectedList);
                break;
            // Downloading: status 2 is stored, so the running task pauses on its next progress
            // callback. The cursor opened here is never read.
            case 1:
                Cursor cursor = db.rawQuery("select distinct * from partaInfo", null);
                value.put("status", 2);
                db.update("partaInfo", value, "position=?", new String[]{position+""});
                cursor.close();
                infos.get(position).setState(2);
                adapter.notifyDataSetChanged();
                break;
            // Paused: the item is restarted through the checks and shown as downloading. The
            // pending callback then writes status 1 to the table.
            case 2:
                selectedList=new ArrayList<>();
                selectedList.add(Integer.valueOf(position));
                checkIntentAskDownload(selectedList);
                infos.get(position).setState(1);
                adapter.notifyDataSetChanged();
                break;
        }
        db.close();

    }

    @Override
    public void onDestroyView() {
        updateHandler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(mDownLoadInfoReceiverA);
        super.onDestroy();
    }


    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        int a=checkAll.indexOfValue(false);
        int b=checkAll.indexOfValue(true);
        System.out.println(a+"----"+b);
        if(checkAll.indexOfValue(true)<0){
            if(cb_selectAllPart.isChecked()){
                flag = false;
                cb_selectAllPart.setChecked(false);
            }
        }else if(checkAll.indexOfValue(false)<0){
            if(!cb_selectAllPart.isChecked()){
                flag = false;
                cb_selectAllPart.setChecked(true);
            }
        }else if(checkAll.indexOfValue(false)>=0&&checkAll.indexOfValue(true)>=0){
          if(cb_selectAllPart.isChecked()){
              flag = true;
              cb_selectAllPart.setChecked(false);
          }
        }
    }
}
