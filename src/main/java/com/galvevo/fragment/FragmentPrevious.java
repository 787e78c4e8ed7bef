/*
 * Shows a list of downloadable items taken from the application's previous map (display data under
 * "text", twelve file URLs per item under "file"). It downloads each item's twelve files with
 * FileDownloader and tracks per-item state in the SQLite table partpInfo, whose columns 1 to 4 are
 * read as position, status, progress and completed-file count. A runnable polls that table every
 * TIME milliseconds to refresh the list, while the download listener updates the table and
 * broadcasts UPDATE_PROGRESS on each finished file. A "startDownloadAll" broadcast pauses or
 * resumes everything through mHandler. Row i of the table is treated as item i throughout, so the
 * table order must match the list order.
 */
package com.galvevo.fragment;

import android.animation.ValueAnimator;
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
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.StartTestActivity;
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
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the header controls and as the adapter's callback for
 * select-all syncing (checkAll) and per-row download button taps (click).
 */
public class FragmentPrevious extends Fragment implements View.OnClickListener, FragmentsAdapter.CheckAllListener, FragmentsAdapter.Callback {
    private ListView lv_partB;
    private ImageView ib_moreImgPartB;
    private TextView tv_allDownloadPartB, tv_countPartB;
    private Button btn_downloadSelectedPartB;
    private LinearLayout ll_selectAllPartB;
    private CheckBox cb_selectAllPartB;
    private FragmentsAdapter adapter;
    /**
     * Mirrors the select-all checkbox; written by its listener and by checkAll.
     */
    private boolean flag = false;
    /**
     * Set from the "startORpause" extra of the last "startDownloadAll" broadcast; true means pause
     * everything.
     */
    private boolean isPause = false;
    /**
     * selectedList holds item positions queued for download; counts holds, per position, how many
     * of the item's twelve files have completed (0 to 12), mirrored in the table's flag column.
     */
    private ArrayList<Integer> selectedList, counts;
    private ArrayList<StringInfo> infos;
    /**
     * Expanded height of the download-selected button, one fourteenth of the screen height, used
     * as the animation end point.
     */
    private int height;
    private ValueAnimator va;
    private ArrayList<String> urls;
    private SparseBooleanArray isCheckeds;
    private SqlDBHelper helperB;
    /**
     * Shared database handle that many methods reassign, open and close in turn.
     */
    private SQLiteDatabase dbB;
    private LocalBroadcastManager broadcastManagerB;
    private App app;
    /**
     * Polling interval in milliseconds for the progress runnable.
     */
    private long TIME = 800;
    /**
     * Scratch list of the twelve task ids for one item; also reused in click to hold the ids of
     * the item being paused.
     */
    ArrayList<Integer> downloadID;
    /**
     * One list of twelve download ids per item, indexed by position, built in setDownloadId.
     */
    ArrayList<ArrayList> listId;

    /**
     * Refreshes the list on what == 0; posted by the polling runnable once per table row. It also
     * owns the polling runnable's schedule.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //更新ui操作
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

    /**
     * Polling loop that copies each row's progress column into the matching item so the list
     * tracks downloads in progress.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // 更新UI操作
            try {
                // Rescheduling happens first, so an exception later in this run is caught below
                // and still leaves the next poll queued; onPause removes it.
                updateHandler.postDelayed(this, TIME);
                dbB = helperB.getReadableDatabase();
                // Cursor position is used as the item index, so row k updates infos.get(k).
                Cursor cursor = dbB.rawQuery("select distinct * from partpInfo", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        int position = cursor.getPosition();
                        String progress = cursor.getString(3);
                        // A stored 100 is displayed as 99; the item only reaches its finished
                        // state through completed(), which sets state 3.
                        if (progress.equals("100")) {
                            progress = "99";
                        }
                        infos.get(position).setProgress(progress);
                        Message msg = new Message();
                        msg.what = 0;
                        updateHandler.sendMessage(msg);
                    }
                }
                cursor.close();
                dbB.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Forwards messages to the Message overload of showAllChecked, which rebuilds the adapter in
     * or out of checkbox mode.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showAllChecked(msg);
        }
    };
    /**
     * Shared listener for every task queued by startDownload; each task's tag is its item
     * position, which links the callbacks back to infos, counts and the table row.
     */
    final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Defaults to "0" so a task whose tag matches no row is treated as not downloading and
            // gets paused.
            String state = "0";
            dbB = helperB.getWritableDatabase();
            Cursor cursor = dbB.rawQuery("select distinct * from partpInfo", null);
            while (cursor.moveToNext()) {
                // Walks the rows until the cursor position equals the task's item position, then
                // takes that row's status.
                if (cursor.getPosition() == (int) task.getTag()) {
                    state = cursor.getString(2);
                    int progress = Integer.parseInt(cursor.getString(3));
                }
            }
            // Any status other than 1 (for example 2 written by a pause tap or by the pause-all
            // broadcast) stops this task on its next progress callback.
            if (!state.equals("1")) {
                task.pause();
                adapter.notifyDataSetChanged();
            }
        }


        @Override
        protected void blockComplete(BaseDownloadTask task) {

        }

        @Override
        protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {

        }

        // Runs once per finished file; counts twelve completions per item and stores the resulting
        // percentage in memory and in the table.
        @Override
        protected void completed(BaseDownloadTask task) {
            dbB = helperB.getWritableDatabase();
            int position = (int) task.getTag();
            int count = counts.get(position);
            count++;
            // Twelve files make a full item: the count is clamped at 12 and the row is marked
            // status 3 with progress 100.
            if (count >= 12) {
                count = 12;
                infos.get(position).setState(3);
                ContentValues values = new ContentValues();
                values.put("status", 3);
                values.put("progress", 100);
                values.put("flag", count);
                dbB.update("partpInfo", values, "position=?", new String[]{position + ""});
            }
            // Replaces the entry at this position in place, keeping counts aligned with infos.
            counts.remove(position);
            counts.add(position, count);
            // Percentage of the twelve files done, truncated: count 4 gives 4/12*100 = 33.33,
            // stored as 33; count 12 gives 100.
            int p = (int) (count * 1.0 / 12 * 100);
            infos.get(position).setProgress(p + "");
            if (count < 12) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                values.put("progress", p);
                values.put("flag", count);
                dbB.update("partpInfo", values, "position=?", new String[]{position + ""});
            }
            // Broadcasts the new count and percentage with partType 0, so receivers can tell which
            // list the update belongs to.
            String name = infos.get(position).getName();
            Intent intent = new Intent();
            intent.setAction("UPDATE_PROGRESS");
            intent.putExtra("partType", 0);
            intent.putExtra("position", position);
            intent.putExtra("name", name);
            intent.putExtra("count", count);
            intent.putExtra("progress", p);
            broadcastManagerB.sendBroadcast(intent);
            dbB.close();
        }


        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment instance.
        receiveDownloadInfo();
        helperB = new SqlDBHelper(getActivity());
        app=(App)getActivity().getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example a 1920-pixel-tall screen gives 1920 / 14 = 137 pixels.
        height = dm.heightPixels / 14;
        isCheckeds = new SparseBooleanArray();
        try {
            // Must run before onCreateView, because setDownloadId and initViews read infos and
            // adapter.
            requestData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling on every resume; onPause below stops it so the table is not read while
        // the fragment is hidden.
        updateHandler.postDelayed(runnable, TIME);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateHandler.removeCallbacks(runnable);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
             view = inflater.inflate(R.layout.fragment_part_b, null);
            // setDownloadId needs infos from requestData; the view setup that follows needs the
            // adapter built there.
            setDownloadId();
            initViews(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds download tasks only to read their ids, without starting them, so click can later
     * pause all twelve transfers of an item by id.
     */
    private void setDownloadId() {
        ArrayList<FileInfo> fileInfos= (ArrayList<FileInfo>) app.getPreviousMap().get("file");
        listId=new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            final int p=i;
            downloadID = new ArrayList<Integer>();
            FileInfo file = fileInfos.get(p);
            // Each file goes to FILE_PATH/<item name>/<last URL segment>, the same path rule used
            // in startDownload.
            String path1 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer1().substring(file.getAnswer1().lastIndexOf("/") + 1);
            String path2 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer2().substring(file.getAnswer2().lastIndexOf("/") + 1);
            String path3 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer3().substring(file.getAnswer3().lastIndexOf("/") + 1);
            String path4 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion1().substring(file.getQuestion1().lastIndexOf("/") + 1);
            String path5 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion2().substring(file.getQuestion2().lastIndexOf("/") + 1);
            String path6 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion3().substring(file.getQuestion3().lastIndexOf("/") + 1);
            String path7 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion4().substring(file.getQuestion4().lastIndexOf("/") + 1);
            String path8 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion5().substring(file.getQuestion5().lastIndexOf("/") + 1);
            String path9 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getPartBvideo().substring(file.getPartBvideo().lastIndexOf("/") + 1);
            String path10 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getPartCvoice().substring(file.getPartCvoice().lastIndexOf("/") + 1);
            String path11 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getPartAvideo().substring(file.getPartAvideo().lastIndexOf("/") + 1);
            String path12 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getPartAvideoXy().substring(file.getPartAvideoXy().lastIndexOf("/") + 1);
            // Every task is tagged with its item position, matching the tag startDownload sets.
            BaseDownloadTask task1 = FileDownloader.getImpl().create(file.getAnswer1()).setPath(path1).setTag(p);
            BaseDownloadTask task2 = FileDownloader.getImpl().create(file.getAnswer2()).setPath(path2).setTag(p);
            BaseDownloadTask task3 = FileDownloader.getImpl().create(file.getAnswer3()).setPath(path3).setTag(p);
            BaseDownloadTask task4 = FileDownloader.getImpl().create(file.getQuestion1()).setPath(path4).setTag(p);
            BaseDownloadTask task5 = FileDownloader.getImpl().create(file.getQuestion2()).setPath(path5).setTag(p);
            BaseDownloadTask task6 = FileDownloader.getImpl().create(file.getQuestion3()).setPath(path6).setTag(p);
            BaseDownloadTask task7 = FileDownloader.getImpl().create(file.getQuestion4()).setPath(path7).setTag(p);
            BaseDownloadTask task8 = FileDownloader.getImpl().create(file.getQuestion5()).setPath(path8).setTag(p);
            BaseDownloadTask task9 = FileDownloader.getImpl().create(file.getPartBvideo()).setPath(path9).setTag(p);
            BaseDownloadTask task10 = FileDownloader.getImpl().create(file.getPartCvoice()).setPath(path10).setTag(p);
            BaseDownloadTask task11 = FileDownloader.getImpl().create(file.getPartAvideo()).setPath(path11).setTag(p);
            BaseDownloadTask task12 = FileDownloader.getImpl().create(file.getPartAvideoXy()).setPath(path12).setTag(p);


            downloadID.add(task1.getId());
            downloadID.add(task2.getId());
            downloadID.add(task3.getId());
            downloadID.add(task4.getId());
            downloadID.add(task5.getId());
            downloadID.add(task6.getId());
            downloadID.add(task7.getId());
            downloadID.add(task8.getId());
            downloadID.add(task9.getId());
            downloadID.add(task10.getId());
            downloadID.add(task11.getId());
            downloadID.add(task12.getId());
            // Appended in item order, so listId.get(p) belongs to item p.
            listId.add(downloadID);
        }
    }

    /**
     * Builds infos from the "text" list, then either loads saved state from partpInfo or seeds one
     * zeroed row per item on first run.
     */
    private void requestData() throws Exception {
        infos = new ArrayList<>();
        selectedList = new ArrayList<>();
        counts = new ArrayList<>();
        dbB = helperB.getWritableDatabase();
        ArrayList<StringInfo> stringInfos= (ArrayList<StringInfo>) app.getPreviousMap().get("text");
        for (int i = 0; i < stringInfos.size(); i++) {
            StringInfo info = new StringInfo();
            // Type 0 marks these items as belonging to this list.
            info.setType(0);
            info.setName(stringInfos.get(i).getName());
            info.setCreateDate(stringInfos.get(i).getCreateDate());
            info.setImage(stringInfos.get(i).getImage());
            info.setId(stringInfos.get(i).getId());
            infos.add(info);
        }
        // Only the row count matters here; it chooses between restoring saved rows and inserting
        // fresh ones.
        Cursor c = dbB.rawQuery("select * from partpInfo", null);
        int number = c.getCount();
        if (number != 0) {
            Cursor cursor = dbB.rawQuery("select distinct * from partpInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    int position = cursor.getPosition();
                    String state = cursor.getString(2);
                    String progre = cursor.getString(3);
                    String flag = cursor.getString(4);
                    // Restores counts in row order from the flag column, so counts.get(k) is the
                    // completed-file count for row k.
                    counts.add(position, Integer.valueOf(flag));
                    infos.get(position).setState(Integer.parseInt(state));
                    infos.get(position).setProgress(progre);
                }
            }
            cursor.close();
        } else
            for (int i = 0; i < infos.size(); i++) {
                counts.add(0);
                if (number == 0) {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("status", 0);
                    values.put("progress", 0);
                    values.put("flag", 0);
                    dbB.insert("partpInfo", null, values);
                }
            }
        c.close();
        dbB.close();
        // Starts in normal (non-checkbox) mode; the list view field may still be unset here and is
        // attached to this adapter in initViews.
        adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 0, this);
        adapter.setCheckedAllListener(this);
    }

    /**
     * Rebuilds the adapter with checkbox mode on for what == 1 and off for what == 0; other values
     * are ignored.
     */
    private void showAllChecked(Message msg) {
        if (msg.what == 1) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, true, 0, this);
            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);
        } else if (msg.what == 0) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 0, this);
            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_moreImgB:
                // Enters selection mode: shows the select-all row and expands the download button.
                showAllChecked(true);
                break;
            case R.id.tv_allDownloadB:
                showAllChecked(false);
                break;
            case R.id.btn_downloadSelectedB:
                // Downloads the checked items, leaves selection mode, then resets every item's
                // displayed progress to "0".
                CheckedCount();
                showAllChecked(false);
                for (int i = 0; i < infos.size(); i++) {
                    infos.get(i).setProgress("0");
                }
                break;
        }
    }

    /**
     * Switches header views and the button animation right away, then posts to handler so the
     * adapter rebuild runs on a later loop pass. Leaving selection mode also unchecks select-all.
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
            cb_selectAllPartB.setChecked(false);
        }
    }

    /**
     * 0 shows the selection controls and expands the button; 1 restores the count header and
     * collapses the button; other values do nothing.
     */
    private void setViewsState(int hidden) {
        if (hidden == 0) {
            ib_moreImgPartB.setVisibility(View.GONE);
            tv_countPartB.setVisibility(View.GONE);
            tv_allDownloadPartB.setVisibility(View.VISIBLE);
            ll_selectAllPartB.setVisibility(View.VISIBLE);
            showDownloadView();
        } else if (hidden == 1) {
            ib_moreImgPartB.setVisibility(View.VISIBLE);
            tv_countPartB.setVisibility(View.VISIBLE);
            tv_allDownloadPartB.setVisibility(View.GONE);
            ll_selectAllPartB.setVisibility(View.GONE);
            hideDownloadView();
        }
    }

    /**
     * Binds views, sets listeners and starts the polling loop; relies on infos and adapter from
     * requestData.
     */
    private void initViews(View view) throws Exception {
        lv_partB = (ListView) view.findViewById(R.id.lv_partB);
        tv_countPartB = (TextView) view.findViewById(R.id.tv_countPartB);
        tv_allDownloadPartB = (TextView) view.findViewById(R.id.tv_allDownloadB);
        ll_selectAllPartB = (LinearLayout) view.findViewById(R.id.ll_selectAllPartB);
        cb_selectAllPartB = (CheckBox) view.findViewById(R.id.cb_selectAllB);
        ib_moreImgPartB = (ImageView) view.findViewById(R.id.ib_moreImgB);
        btn_downloadSelectedPartB = (Button) view.findViewById(R.id.btn_downloadSelectedB);

        // The button stays visible but with zero height, so it takes no space until
        // showDownloadView animates it open.
        btn_downloadSelectedPartB.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartB.getLayoutParams();
        params.height = 0;

        // Header text showing how many items the list holds.
        tv_countPartB.setText("共有" + (infos.size()) + "道题");
        lv_partB.setAdapter(adapter);
        updateHandler.postDelayed(runnable, TIME);
        //事件监听
        ib_moreImgPartB.setOnClickListener(this);
        btn_downloadSelectedPartB.setOnClickListener(this);
        tv_allDownloadPartB.setOnClickListener(this);
        // Opening an item needs all its files downloaded; the file names (last URL segments) are
        // passed on so the next screen can locate them.
        lv_partB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<FileInfo> files= (ArrayList<FileInfo>) app.getPreviousMap().get("file");
                FileInfo info = files.get(position);
                String PartAvideo = info.getPartAvideo().substring(info.getPartAvideo().lastIndexOf("/") + 1);
                String PartAvideoXy = info.getPartAvideoXy().substring(info.getPartAvideoXy().lastIndexOf("/") + 1);
                String PartBvideo = info.getPartBvideo().substring(info.getPartBvideo().lastIndexOf("/") + 1);
                String Answer1 = info.getAnswer1().substring(info.getAnswer1().lastIndexOf("/") + 1);
                String Answer2 = info.getAnswer2().substring(info.getAnswer2().lastIndexOf("/") + 1);
                String Answer3 = info.getAnswer3().substring(info.getAnswer3().lastIndexOf("/") + 1);
                String Question1 = info.getQuestion1().substring(info.getQuestion1().lastIndexOf("/") + 1);
                String Question2 = info.getQuestion2().substring(info.getQuestion2().lastIndexOf("/") + 1);
                String Question3 = info.getQuestion3().substring(info.getQuestion3().lastIndexOf("/") + 1);
                String Question4 = info.getQuestion4().substring(info.getQuestion4().lastIndexOf("/") + 1);
                String Question5 = info.getQuestion5().substring(info.getQuestion5().lastIndexOf("/") + 1);
                String PartCvoice = info.getPartCvoice().substring(info.getPartCvoice().lastIndexOf("/") + 1);
                // CheckState must report 2 for this position before the item can be opened; any
                // other value shows a toast asking to finish the download.
                CheckState state = new CheckState(app, 0);
                int type = state.checkState(position);
                if (type != 2) {
                    ToastUtil.show(getActivity(), "请下载完成再进行测试！");
                } else {
                    Intent intent;
                    // The target screen depends on the host: a host named TestActivity opens
                    // StartTestActivity, any other opens PlayPreviousActivity.
                    if (getActivity().getClass().getSimpleName().equals("TestActivity")) {
                        intent = new Intent(getContext(), StartTestActivity.class);
                    } else {
                        intent = new Intent(getContext(), PlayPreviousActivity.class);
                    }
                    intent.putExtra("type", 0);
                    intent.putExtra("position", position);
                    intent.putExtra("Answer1", Answer1);
                    intent.putExtra("Answer2", Answer2);
                    intent.putExtra("Answer3", Answer3);
                    intent.putExtra("PartAvideo", PartAvideo);
                    intent.putExtra("PartAvideoXy", PartAvideoXy);
                    intent.putExtra("PartBvideo", PartBvideo);
                    intent.putExtra("Question1", Question1);
                    intent.putExtra("Question2", Question2);
                    intent.putExtra("Question3", Question3);
                    intent.putExtra("Question4", Question4);
                    intent.putExtra("Question5", Question5);
                    intent.putExtra("PartCvoice", PartCvoice);
                    startActivity(intent);
                }
            }
        });
        // Applies the checkbox state to every position 0 to size-1 and hands the map to the
        // adapter before refreshing.
        cb_selectAllPartB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cb_selectAllPartB.isChecked()) {
                    flag = true;
                } else
                    flag = false;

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
     * Collapses the button from height to 0 over 100 ms. Posting defers the start to a later loop
     * pass; if the button is already 0 high, the animation is cancelled at once.
     */
    private void hideDownloadView() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                va = ValueAnimator.ofInt(height, 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int h = (Integer) animation.getAnimatedValue();
                        btn_downloadSelectedPartB.getLayoutParams().height = h;
                        btn_downloadSelectedPartB.requestLayout();
                    }
                });
                va.setDuration(100);
                va.start();
                // Skips the animation when the button is already collapsed.
                if (btn_downloadSelectedPartB.getHeight() == 0) {
                    btn_downloadSelectedPartB.getLayoutParams().height = 0;
                    va.cancel();
                }
            }
        });
    }

    /**
     * Expands the button from 0 to height over 100 ms, cancelling at once if it already has that
     * height.
     */
    private void showDownloadView() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                va = ValueAnimator.ofInt(0, height);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int h = (Integer) animation.getAnimatedValue();
                        btn_downloadSelectedPartB.getLayoutParams().height = h;
                        btn_downloadSelectedPartB.requestLayout();
                    }
                });
                va.setDuration(100);
                va.start();
                if (btn_downloadSelectedPartB.getHeight() == height) {
                    btn_downloadSelectedPartB.getLayoutParams().height = height;
                    va.cancel();
                }
            }
        });
    }

    /**
     * Collects checked positions from the adapter and passes them to the network check.
     */
    private void CheckedCount() {
        selectedList = new ArrayList<>();
        SparseBooleanArray arrayList = adapter.getIsSelected();
        // Reads keys 0 through size-1, so the selection map is expected to hold consecutive keys
        // starting at 0.
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i)) {
                selectedList.add(i);
            }
        }
        checkIntentAskDownload(selectedList);
    }

    /**
     * Asks before downloading over a non-Wi-Fi connection.
     */
    private void showAskUserIsDownload() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        final TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        final Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        final Button bt_positive = (Button) view.findViewById(R.id.btn_positive);

        tv_title.setText("非WIFI状态是否继续下载？");
        // bt_positive carries the decline label and clears the selection; bt_negative carries the
        // accept label and starts the download.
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
     * Requires mounted external storage, then network. Wi-Fi downloads at once; a connection for
     * which is3rd is true asks first. A connection that is neither does nothing, and no network
     * shows the not_net toast.
     */
    private void checkIntentAskDownload(ArrayList<Integer> selectedList) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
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
     * For each selected position, moves a status-0 row to 1, marks the item as downloading in
     * memory, resets its completed count, and starts its twelve files.
     */
    private void downloadSelected(ArrayList<Integer> selectedList) {
        ArrayList<FileInfo> fileInfos= (ArrayList<FileInfo>) app.getPreviousMap().get("file");
        for (int i = 0; i < selectedList.size(); i++) {
            urls = new ArrayList<>();
            dbB = helperB.getReadableDatabase();
            Cursor cursor = dbB.rawQuery("select distinct * from partpInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    // Matches rows on the position column (column 1) and only promotes rows still
                    // at status 0; rows at 1 or 2 are left unchanged.
                    if (cursor.getString(2).equals("0") && cursor.getString(1).equals(String.valueOf(selectedList.get(i)))) {
                        ContentValues values = new ContentValues();
                        values.put("status", 1);
                        dbB.update("partpInfo", values, "position=?", new String[]{String.valueOf(selectedList.get(i)) + ""});
                    }
                }
            }
            final int pos = i;
            int position = selectedList.get(i);
            FileInfo url = fileInfos.get(position);
            infos.get(position).setState(1);
            // Resets the completed-file count, so completed() counts this run's twelve finishes
            // from 0 up to 12.
            counts.set(position, 0);
            urls.add(url.getAnswer1());
            urls.add(url.getAnswer2());
            urls.add(url.getAnswer3());
            urls.add(url.getPartBvideo());
            urls.add(url.getPartCvoice());
            urls.add(url.getPartAvideo());
            urls.add(url.getPartAvideoXy());
            urls.add(url.getQuestion1());
            urls.add(url.getQuestion2());
            urls.add(url.getQuestion3());
            urls.add(url.getQuestion4());
            urls.add(url.getQuestion5());
            // The URL order differs from setDownloadId, but each file keeps the same URL and path
            // pair.
            startDownload(urls, selectedList.get(pos), false);
            cursor.close();
        }
    }

    /**
     * With pauseCurrent false it broadcasts UPDATE_PROGRESS through mHandler and starts all the
     * files in parallel with one shared listener; with pauseCurrent true it only pauses tasks with
     * those ids and starts nothing.
     */
    private void startDownload(ArrayList<String> urls, int pos, boolean pauseCurrent) {
        if (!pauseCurrent) {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
        List<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String path = Constants.FILE_PATH + "/" + infos.get(pos).getName() + "/" + urls.get(i).substring(urls.get(i).lastIndexOf("/") + 1);
            BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(i)).setPath(path).setTag(pos);
            tasks.add(task);
            // Pausing by id works here because each task's path follows the same rule used when it
            // was first created.
            if (pauseCurrent) {
                FileDownloader.getImpl().pause(task.getId());
            }
        }
        if (!pauseCurrent) {
            FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
            queueSet.disableCallbackProgressTimes();
            // Each task is retried once on failure before error() is called.
            queueSet.setAutoRetryTimes(1);
            queueSet.downloadTogether(tasks).start();
        }
    }

    /**
     * Broadcasts a bare UPDATE_PROGRESS with no extras.
     */
    private void sendData() {
        Intent intent = new Intent();
        intent.setAction("UPDATE_PROGRESS");
        broadcastManagerB.sendBroadcast(intent);
    }

    /**
     * Listens only for "startDownloadAll".
     */
    private void receiveDownloadInfo() {
        broadcastManagerB = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("startDownloadAll");
        broadcastManagerB.registerReceiver(mDownLoadInfoReceiverB, intentFilter);
    }

    /**
     * Hands the pause-or-resume decision to mHandler under code 404.
     */
    BroadcastReceiver mDownLoadInfoReceiverB = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPause = intent.getBooleanExtra("startORpause", false);
            Message msg = new Message();
            msg.what = 404;
            mHandler.sendMessage(msg);

        }
    };
    /**
     * Codes 0, 1 and 2 each send the bare UPDATE_PROGRESS broadcast. Code 404 pauses or resumes
     * all items according to isPause.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    sendData();
                    break;
                case 1:
                    sendData();
                    break;
                case 2:
                    sendData();
                    break;
                case 404:
                    dbB = helperB.getWritableDatabase();
                    Cursor cursor = dbB.rawQuery("select distinct * from partpInfo", null);
                    // Pause all: stops every FileDownloader task, then moves each row at status 1
                    // to status 2 so a later resume will pick it up.
                    if (isPause) {
                        FileDownloader.getImpl().pauseAll();
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                int ps = cursor.getPosition();
                                if (cursor.getString(2).equals("1")) {
                                    ContentValues value = new ContentValues();
                                    value.put("status", 2);
                                    dbB.update("partpInfo", value, "position=?", new String[]{ps + ""});
                                }
                            }
                        }
                    } else {
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                String position = cursor.getString(1);
                                String state = cursor.getString(2);
                                // Resume: each row at status 1 or 2 is restarted on its own
                                // through downloadSelected with a fresh one-element list.
                                if (state.equals("2") || state.equals("1")) {
                                    selectedList = new ArrayList<>();
                                    selectedList.add(Integer.valueOf(position));
                                    downloadSelected(selectedList);
                                    continue;
                                }
                            }
                        }
                    }
                    cursor.close();
                    dbB.close();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        broadcastManagerB.unregisterReceiver(mDownLoadInfoReceiverB);
        super.onDestroy();
    }

    /**
     * Called by the adapter with its selection map; keeps the select-all checkbox in step with the
     * individual rows.
     */
    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        int a=checkAll.indexOfValue(false);
        int b=checkAll.indexOfValue(true);
        System.out.println(a+"----"+b);
        // No true entry (including an empty map, where indexOfValue returns -1): select-all is
        // unchecked.
        if (checkAll.indexOfValue(true)<0){
            if (cb_selectAllPartB.isChecked()){
                flag=false;
                cb_selectAllPartB.setChecked(false);
            }
        }else if (checkAll.indexOfValue(false)<0){
            if (!cb_selectAllPartB.isChecked()){
                flag=false;
                cb_selectAllPartB.setChecked(true);
            }
        }else if (checkAll.indexOfValue(false)>=0&&checkAll.indexOfValue(true)>=0){
            if (cb_selectAllPartB.isChecked()){
                flag=true;
                cb_selectAllPartB.setChecked(false);
            }
        }
    }

    /**
     * Handles a row's download button; the view tag carries the position as a String, and the
     * action depends on the item's state (0 start, 1 pause, 2 resume). State 3 has no case and
     * only opens and closes the database.
     */
    @Override
    public void click(View v) {
        int position = Integer.parseInt((String) v.getTag());
        int status = infos.get(position).getState();
        dbB = helperB.getWritableDatabase();
        switch (status) {
            // Start: runs the storage and network checks for this item alone, then broadcasts
            // through mHandler code 0.
            case 0:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    checkIntentAskDownload(selectedList);
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Pause: stops all twelve task ids kept for this position, then stores state 2 and the
            // current progress so polling and the listener's progress check see it as paused.
            case 1:
                try {
                    // Relies on setDownloadId having run, so listId has an entry for every
                    // position.
                    downloadID = listId.get(position);
                    for (int i = 0; i < downloadID.size(); i++) {
                        FileDownloader.getImpl().pause(downloadID.get(i));
                    }
                    infos.get(position).setState(2);
                    ContentValues values = new ContentValues();
                    values.put("status", 2);//0初始状态，1下载中，2暂停，3下载完成
                    values.put("progress",infos.get(position).getProgress());
                    dbB.update("partpInfo", values, "position=?", new String[]{position+""});
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Resume: queues the item again through the network checks, then stores state 1 and
            // its progress whether or not those checks started the download.
            case 2:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    checkIntentAskDownload(selectedList);
                    infos.get(position).setState(1);
                    ContentValues values = new ContentValues();
                    values.put("status", 1);//0初始状态，1下载中，2暂停，3下载完成
                    values.put("progress", infos.get(position).getProgress());
                    dbB.update("partpInfo", values, "position=?", new String[]{position+""});
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Closes the handle opened at the top of click on every path, including state 3.
        dbB.close();
    }
}
