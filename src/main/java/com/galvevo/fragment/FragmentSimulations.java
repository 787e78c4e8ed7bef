/*
 * Shows the list of simulation test items (type 4), downloads the 12 media files behind each item,
 * and tracks each item's download state in the SQLite table partsInfo. Rows are matched to list
 * items by position: column 1 is the position, 2 the status (0 idle, 1 downloading, 2 paused, 3
 * finished), 3 the progress percent and 4 the count of finished files. onCreate loads items and
 * rows before onCreateView binds views, and a runnable polls the table every 800 ms to refresh
 * progress. Row buttons, the select-all mode and a local "startDownloadAll" broadcast all start or
 * pause FileDownloader queues, and completion callbacks write the counts back and broadcast
 * "UPDATE_PROGRESS".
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
 * Serves as its own adapter listener: checkAll keeps the select-all box in step with the row
 * checkboxes, and click handles each row's start, pause or resume button.
 */
public class FragmentSimulations extends Fragment implements View.OnClickListener,FragmentsAdapter.CheckAllListener,FragmentsAdapter.Callback{
    private ListView lv_partB;
    private TextView tv_countPartB, tv_allDownloadPartB;
    private LinearLayout ll_selectAllPartB;
    private CheckBox cb_selectAllPartB;
    private ImageView ib_moreImgPartB;
    private Button btn_downloadSelectedPartB;
    /**
     * Row models; index i here is also index i in the simulation map's "file" list and the i-th
     * row read from partsInfo.
     */
    private ArrayList<StringInfo> infos;
    /**
     * Replaced by a new instance whenever selection mode is toggled, so listeners must be set
     * again on each new adapter.
     */
    private FragmentsAdapter adapter;
    /**
     * Shared handle that several methods open, query and close in turn on the main thread.
     */
    private SQLiteDatabase dbB;
    private SqlDBHelper helperB;
    /**
     * Mirrors the select-all checkbox; its click listener sets it from isChecked before filling
     * isCheckeds.
     */
    private boolean flag = false;
    /**
     * Position-to-checked map handed to the adapter's static selection when select-all is clicked.
     */
    private SparseBooleanArray isCheckeds;
    private ValueAnimator va;
    /**
     * Full height of the collapsible download button, one fourteenth of the screen height, e.g.
     * 1920 px gives 137.
     */
    private int height;
    private LocalBroadcastManager broadcastManagerB;
    /**
     * Positions queued for download; replaced with a fresh list by every entry point before use.
     */
    private ArrayList<Integer> selectedList;
    private ArrayList<String> urls;
    private boolean isPause = false;
    private App app;
    /**
     * Finished-file count per position, 0 to 12; it mirrors the flag column and decides completion
     * in the download listener.
     */
    private ArrayList<Integer> counts;
    /**
     * Polling interval in milliseconds for the progress refresh runnable.
     */
    private long TIME = 800;

    /**
     * Per position, the ids of the item's 12 download tasks, built by setDownloadId and used to
     * pause them from the row button.
     */
    ArrayList<ArrayList> listId;
    ArrayList<Integer> downloadID;

    //循环读取数据库
    private Handler updateHandler = new Handler() {
        // Message 0 only redraws the list; the polling runnable is also posted on this handler so
        // both share its queue.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Copies the progress column of every partsInfo row into the matching item, then asks the
     * handler to redraw.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Re-posted before the query so polling goes on even if the query throws and the
                // catch block runs.
                updateHandler.postDelayed(this, TIME);
                dbB = helperB.getReadableDatabase();
                Cursor cursor = dbB.rawQuery("select distinct * from partsInfo", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        // The cursor position is used as the item index, so row order in partsInfo
                        // must follow item order.
                        int position = cursor.getPosition();
                        String progress = cursor.getString(3);
                        // A stored 100 is shown as 99 in the list while polling; the finished
                        // state itself comes from the status value.
                        if (progress.equals("100")) {
                            progress = "99";
                        }

                        infos.get(position).setProgress(progress);
                        Message msg = new Message();
                        msg.what = 0;
                        // One redraw message is queued per row, so a table of 10 rows queues 10
                        // refreshes per poll.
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: the receiver is registered first, and requestData must fill infos
        // and build the adapter before onCreateView, whose setDownloadId and initViews read both.
        super.onCreate(savedInstanceState);
        receiveDownloadInfo();
        helperB = new SqlDBHelper(getActivity());
        app= (App) getActivity().getApplicationContext();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        height = dm.heightPixels / 14;

        isCheckeds = new SparseBooleanArray();
        try {
            requestData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews also posts this runnable, so two copies can be queued; removeCallbacks in
        // onPause removes every queued copy.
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
        // Any failure while inflating or binding is printed and the fragment may then return null
        // as its view.
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_part_b, null);
            setDownloadId();
            initViews(view);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds, without starting anything, the same 12 tasks per item that startDownload builds,
     * keeping only their ids so that a row's running files can be paused by id.
     */
    private void setDownloadId(){
        int i;
        // The "file" list must have at least as many entries as infos, or get(p) throws.
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getSimulationMap().get("file");
        listId = new ArrayList<>();
        for(i = 0;i < infos.size();i++)
        {
            final int p = i;
            downloadID = new ArrayList<>();
                FileInfo file = fileInfos.get(p);
                // Each target path is FILE_PATH, the item name, then the URL's last segment: name
                // "T1" and url ".../media/q1.mp3" give FILE_PATH/T1/q1.mp3; a URL without a slash
                // keeps its whole text, since lastIndexOf gives -1 and the substring starts at 0.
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

                // create only prepares a task and setTag stores the item position; no download
                // begins here.
                final BaseDownloadTask task1 = FileDownloader.getImpl().create(file.getAnswer1())
                        .setPath(path1)
                        .setTag(p);
                final BaseDownloadTask task2 = FileDownloader.getImpl().create(file.getAnswer2())
                        .setPath(path2)
                        .setTag(p);
                final BaseDownloadTask task3 = FileDownloader.getImpl().create(file.getAnswer3())
                        .setPath(path3)
                        .setTag(p);
                final BaseDownloadTask task4 = FileDownloader.getImpl().create(file.getQuestion1())
                        .setPath(path4)
                        .setTag(p);
                final BaseDownloadTask task5 = FileDownloader.getImpl().create(file.getQuestion2())
                        .setPath(path5)
                        .setTag(p);
                final BaseDownloadTask task6 = FileDownloader.getImpl().create(file.getQuestion3())
                        .setPath(path6)
                        .setTag(p);
                final BaseDownloadTask task7 = FileDownloader.getImpl().create(file.getQuestion4())
                        .setPath(path7)
                        .setTag(p);
                final BaseDownloadTask task8 = FileDownloader.getImpl().create(file.getQuestion5())
                        .setPath(path8)
                        .setTag(p);
                final BaseDownloadTask task9 = FileDownloader.getImpl().create(file.getPartBvideo())
                        .setPath(path9)
                        .setTag(p);
                final BaseDownloadTask task10 = FileDownloader.getImpl().create(file.getPartCvoice())
                        .setPath(path10)
                        .setTag(p);
                final BaseDownloadTask task11 = FileDownloader.getImpl().create(file.getPartAvideo())
                        .setPath(path11)
                        .setTag(p);
                final BaseDownloadTask task12 = FileDownloader.getImpl().create(file.getPartAvideoXy())
                        .setPath(path12)
                        .setTag(p);

                // Id order differs from the URL order in downloadSelected, which is harmless
                // because the row button pauses the list as a whole.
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
                // One inner list is added per item, so listId.get(position) lines up with infos.
                listId.add(downloadID);

            }
    }

    /**
     * Copies the "text" entries into new type-4 items, then either restores each item's state from
     * partsInfo or seeds one zero row per item, and finally builds the adapter in normal,
     * non-selecting mode.
     */
    private void requestData() throws Exception {

        infos = new ArrayList<>();
        selectedList = new ArrayList<>();
        counts = new ArrayList<>();
        dbB = helperB.getWritableDatabase();

        ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getSimulationMap().get("text");


        for (int i = 0; i < stringInfos.size(); i++) {
            StringInfo info = new StringInfo();
            info.setType(4);
            info.setName(stringInfos.get(i).getName());
            info.setCreateDate(stringInfos.get(i).getCreateDate());
            info.setImage(stringInfos.get(i).getImage());
            info.setId(stringInfos.get(i).getId());

            infos.add(info);

        }

        // An empty table means first use, so rows are seeded instead of read.
        Cursor c = dbB.rawQuery("select * from partsInfo", null);
        int number = c.getCount();

        if (number != 0) {
            Cursor cursor = dbB.rawQuery("select distinct * from partsInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    int position = cursor.getPosition();
                    String state = cursor.getString(2);
                    String progre = cursor.getString(3);
                    String flag = cursor.getString(4);
                    // Rows arrive in cursor order, so adding at the cursor position appends and
                    // keeps counts aligned with infos.
                    counts.add(position, Integer.valueOf(flag));
                    infos.get(position).setState(Integer.parseInt(state));
                    infos.get(position).setProgress(progre);

                }
            }

            cursor.close();
        } else {
            // Seeding writes position i with status, progress and flag 0 and gives counts a
            // matching 0.
            for (int i = 0; i < infos.size(); i++) {
                counts.add(0);
                if (number == 0) {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("status", 0);
                    values.put("progress", 0);
                    values.put("flag", 0);
                    dbB.insert("partsInfo", null, values);
                }
            }

        }

        c.close();
        dbB.close();
        // false selects normal mode here; showAllChecked passes true when the list enters
        // selection mode.
        adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 4,this);

        adapter.setCheckedAllListener(this);
    }

    /**
     * Rebuilds the adapter for the mode in the message, 1 for selection and 0 for normal, and sets
     * it on the list.
     */
    private void showAllChecked(Message msg) {
        if (msg.what == 1) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, true, 4,this);
            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);

        } else if (msg.what == 0) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 4,this);

            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);

        }
    }

    /**
     * Lets showAllChecked(boolean) finish its view changes before the adapter swap runs on a later
     * pass of the loop.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            showAllChecked(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_moreImgB:
                showAllChecked(true);
                break;

            case R.id.btn_downloadSelectedB:
                // The selection is read first, because showAllChecked(false) swaps in a new
                // normal-mode adapter and clears the select-all box.
                CheckedCount();
                showAllChecked(false);

                // Every item's shown progress drops to 0, not only the selected ones; the next
                // poll rewrites it from the table.
                for (int i = 0; i < infos.size(); i++) {
                    infos.get(i).setProgress("0");


                }
                break;

            case R.id.tv_allDownloadB:
                showAllChecked(false);
                break;

        }
    }

    /**
     * true enters selection mode with the download button shown, false leaves it, hides the button
     * and unticks select-all.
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
     * 0 shows the selection controls and expands the button; 1 restores the count label and menu
     * icon and collapses the button.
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

    private void initViews(View view) throws Exception {
        lv_partB = (ListView) view.findViewById(R.id.lv_partB);
        tv_countPartB = (TextView) view.findViewById(R.id.tv_countPartB);
        tv_allDownloadPartB = (TextView) view.findViewById(R.id.tv_allDownloadB);
        ll_selectAllPartB = (LinearLayout) view.findViewById(R.id.ll_selectAllPartB);
        cb_selectAllPartB = (CheckBox) view.findViewById(R.id.cb_selectAllB);
        ib_moreImgPartB = (ImageView) view.findViewById(R.id.ib_moreImgB);
        btn_downloadSelectedPartB = (Button) view.findViewById(R.id.btn_downloadSelectedB);

        // The button stays VISIBLE but starts at height 0, so show and hide work only by animating
        // its height.
        btn_downloadSelectedPartB.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartB.getLayoutParams();
        params.height = 0;
        // The label reads that there are infos.size() questions in all.
        tv_countPartB.setText("共有" + infos.size() + "道题");


        lv_partB.setAdapter(adapter);
        // Starts polling as soon as the list has its adapter, without waiting for onResume.
        updateHandler.postDelayed(runnable, TIME);

        ib_moreImgPartB.setOnClickListener(this);
        btn_downloadSelectedPartB.setOnClickListener(this);
        tv_allDownloadPartB.setOnClickListener(this);
        lv_partB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works on the clicked position; the item must be fully downloaded, meaning
                // CheckState returns 2, before a test starts, otherwise a toast asks the user to
                // finish the download.
                ArrayList<FileInfo> files = (ArrayList<FileInfo>) app.getSimulationMap().get("file");
                FileInfo info = files.get(position);

                // Only file names are passed on, using the same last-segment rule as the download
                // paths.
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
                CheckState state=new CheckState(app,4);
                int type=state.checkState(position);
                if(type!=2){
                    ToastUtil.show(getActivity(),"请下载完成再进行测试！");
                    return;
                }

                Intent intent;
                // The host is told apart by its simple class name: a host named TestActivity opens
                // StartTestActivity, and any other host opens PlayPreviousActivity.
                if(getActivity().getClass().getSimpleName().equals("TestActivity"))
                    intent = new Intent(getContext(), StartTestActivity.class);
                else
                    intent = new Intent(getContext(), PlayPreviousActivity.class);

                intent.putExtra("type", 4);
                intent.putExtra("position",position);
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

        });
        cb_selectAllPartB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so isChecked gives the new state that is
                // applied to every row.
                if (cb_selectAllPartB.isChecked())
                    flag = true;
                else flag = false;

                if (flag) {
                    for (int i = 0; i < infos.size(); i++) {
                        // Every position 0 to size-1 is written, so the adapter's selection covers
                        // the whole list.
                        isCheckeds.put(i, true);
                        FragmentsAdapter.setIsSelected(isCheckeds);
                    }

                } else {
                    for (int i = 0; i < infos.size(); i++) {
                        isCheckeds.put(i, false);
                        FragmentsAdapter.setIsSelected(isCheckeds);
                    }
                }
                adapter.notifyDataSetChanged();
            }

        });

    }

    /**
     * Collapses the download button from height to 0 over 100 ms; posting to a new Handler runs
     * this after the current message, once layout is done.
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
                // If the button already measures 0, its height is forced to 0 and the animation
                // stopped.
                if (btn_downloadSelectedPartB.getHeight() == 0) {
                    btn_downloadSelectedPartB.getLayoutParams().height = 0;
                    va.cancel();

                }
            }
        });

    }

    /**
     * Expands the download button from 0 to height over 100 ms; if it already measures height, the
     * animation is stopped.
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
     * Collects the positions ticked in the adapter's static selection, e.g. {0:true, 1:false,
     * 2:true} gives [0, 2], then runs the storage and network checks for them.
     */
    private void CheckedCount() {

        selectedList = new ArrayList<>();
        SparseBooleanArray arrayList = FragmentsAdapter.getIsSelected();

        for (int i = 0; i < arrayList.size(); i++) {
            // Reads by key 0 to size-1, so the keys are taken to run from 0 without gaps.
            if (arrayList.get(i)) {
                selectedList.add(i);
            }

        }
        checkIntentAskDownload(selectedList);
    }

    /**
     * Asks whether to download on mobile data; the button labelled "no" clears the queued
     * positions, and the one labelled "yes" starts them.
     */
    private void showAskUserIsDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
                ToastUtil.show(getActivity(),"已加入下载队列");
                downloadSelected(selectedList);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }
    /**
     * 检测Intent
     */
    private void checkIntentAskDownload(ArrayList<Integer> selectedList) {

        // Order of checks: external storage must be mounted, then a network must exist; Wi-Fi
        // starts at once, mobile data asks first, and any other connected network does nothing.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            ToastUtil.show(getActivity(), "SD卡不可用，请插入SD卡");


        } else if (CheckIntent.isNetworkAvailable(getActivity())) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate through receiveDownloadInfo.
        broadcastManagerB.unregisterReceiver(mDownLoadInfoReceiverB);
    }

    /**
     * For each selected position, marks its row as downloading in the table and in memory, resets
     * its finished count to 0 and queues its 12 URLs together.
     */
    private void downloadSelected(ArrayList<Integer> selectedList) {
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getSimulationMap().get("file");
        for (int i = 0; i < selectedList.size(); i++) {
            urls = new ArrayList<>();
            // The table is queried again for every selected position, so rows updated for earlier
            // positions are seen by later ones.
            dbB = helperB.getReadableDatabase();
            Cursor cursor = dbB.rawQuery("select distinct * from partsInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    // The selected row gets status 1 only when its own row still reads status 0.
                    if (cursor.getString(2).equals("0") && cursor.getString(1).equals(String.valueOf(selectedList.get(i)))) {
                        ContentValues values = new ContentValues();
                        values.put("status", 1);
                        dbB.update("partsInfo", values, "position=?", new String[]{"" + String.valueOf(selectedList.get(i))});
                    }
                }
            }
            final int pos = i;

            int position = selectedList.get(i);
            FileInfo url = fileInfos.get(position);
            infos.get(position).setState(1);
            // Counting restarts at 0 because completed adds one per finished task of this run, and
            // 12 callbacks mark the item finished.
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
            startDownload(urls, selectedList.get(pos), false);
            cursor.close();
        }
    }

    /**
     * With pauseCurrent false, notifies listeners, builds one task per URL tagged with the
     * position and starts them together; with true, it only pauses those task ids and starts
     * nothing.
     */
    private void startDownload(ArrayList<String> urls, int pos, boolean pauseCurrent) {
        if (!pauseCurrent) {
            Message msg = new Message();
            msg.what = 1;
            // Message 1 makes mHandler send a bare UPDATE_PROGRESS broadcast.
            mHandler.sendMessage(msg);
        }
        List<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String path = Constants.FILE_PATH + "/" + infos.get(pos).getName() + "/" + urls.get(i).substring(urls.get(i).lastIndexOf("/") + 1);
            final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(i))
                    .setPath(path)
                    .setTag(pos);
            tasks.add(task);
            if (pauseCurrent)
                FileDownloader.getImpl().pause(task.getId());
        }
        if (!pauseCurrent) {
            final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
            queueSet.disableCallbackProgressTimes();
            // A failed task is retried once before the listener's error callback runs.
            queueSet.setAutoRetryTimes(1);

            queueSet.downloadTogether(tasks).start();
        }
    }

    /**
     * Every callback gets the task whose tag holds the item position set in startDownload.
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
            // Pauses the task as soon as its row no longer reads status 1, so a pause written to
            // the table stops running transfers.
            String state = "0";
            dbB = helperB.getWritableDatabase();
            Cursor cursor = dbB.rawQuery("select distinct * from partsInfo", null);
            while (cursor.moveToNext()) {

                // The row is found by cursor position, which again assumes table rows follow item
                // order.
                if (cursor.getPosition() == (int) task.getTag()) {
                    state = cursor.getString(2);
                    int progress = Integer.parseInt(cursor.getString(3));

                }
            }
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

        // Adds one finished file to the item's count; at 12 the item turns to state 3 with
        // progress 100, otherwise the row stays at status 1 with the partial percent.
        @Override
        protected void completed(BaseDownloadTask task) {
            dbB = helperB.getWritableDatabase();
            int position = (int) task.getTag();
            int count = counts.get(position);
            // The count is capped at 12, so extra completions cannot push it past 12.
            if (++count >= 12) {
                count = 12;
                infos.get(position).setState(3);
                ContentValues values = new ContentValues();
                values.put("status", 3);
                values.put("progress", 100);
                values.put("flag", count);
                dbB.update("partsInfo", values, "position=?", new String[]{"" + position});
            }
            // Removing by index and adding at the same index replaces the entry, keeping counts
            // the same length.
            counts.remove(position);
            counts.add(position, count);
            // Truncates to a whole percent: 5 files give 5 / 12 * 100 = 41.66, stored as 41.
            int p = (int) (count * 1.0 / 12 * 100);
            infos.get(position).setProgress(p + "");
            if (count < 12) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                values.put("progress", p);
                values.put("flag", count);

                dbB.update("partsInfo", values, "position=?", new String[]{"" + position});
            }

            String name = infos.get(position).getName();
            Intent intent = new Intent();
            intent.setAction("UPDATE_PROGRESS");
            intent.putExtra("partType", 4);
            intent.putExtra("position", position);
            intent.putExtra("name", name);
            intent.putExtra("count", count);
            intent.putExtra("progress", p);

            // Listeners get the type, position, name, count and percent of the item that just
            // advanced.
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

    /**
     * Broadcasts UPDATE_PROGRESS with no extras, only as a change signal.
     */
    private void sendData() {
        Intent intent = new Intent();
        intent.setAction("UPDATE_PROGRESS");
        broadcastManagerB.sendBroadcast(intent);
    }

    /**
     * Listens for "startDownloadAll" on the local broadcast manager; must run before the first
     * broadcast and be undone in onDestroy.
     */
    private void receiveDownloadInfo() {
        broadcastManagerB = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("startDownloadAll");
        broadcastManagerB.registerReceiver(mDownLoadInfoReceiverB, intentFilter);

    }

    BroadcastReceiver mDownLoadInfoReceiverB = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, which means resume.
            isPause = intent.getBooleanExtra("startORpause", false);
            Message msg = new Message();
            // The table work is handed to mHandler as message 404 instead of running inside
            // onReceive.
            msg.what = 404;
            mHandler.sendMessage(msg);

        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 404 pauses or resumes every item, and messages 0, 1 and 2 all send the bare progress
            // broadcast.
            switch (msg.what) {
                case 404:
                    dbB = helperB.getWritableDatabase();
                    Cursor cursor = dbB.rawQuery("select distinct * from partsInfo", null);
                    if (isPause) {
                        // Pausing stops every FileDownloader task and then moves each row at
                        // status 1 to status 2, so polled rows read as paused.
                        FileDownloader.getImpl().pauseAll();
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {

                                // The cursor position is used as the stored position when writing
                                // status 2.
                                int ps = cursor.getPosition();
                                String state = cursor.getString(2);

                                if (state.equals("1")) {
                                    ContentValues value=new ContentValues();
                                    value.put("status",2);

                                    dbB.update("partsInfo",value,"position=?",new String[]{""+ps});

                                }

                            }
                        }

                    } else {
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                // Resuming restarts each row at status 1 or 2 on its own, using
                                // the position column; downloadSelected resets its count and
                                // requeues all 12 URLs.
                                String position = cursor.getString(1);
                                String state = cursor.getString(2);
                                if (state.equals("2") || state.equals("1")) {
                                    selectedList = new ArrayList<>();
                                    selectedList.add(Integer.valueOf(position));
                                    downloadSelected(selectedList);

                                }

                            }
                        }
                    }

                    cursor.close();
                    dbB.close();
                    break;
                case 0:
                    sendData();
                    break;
                case 1:
                    sendData();
                    break;
                case 2:
                    sendData();
                    break;

            }
        }
    };

    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        // An empty selection has no true value, so it falls into the first branch and unticks the
        // box.
        int a = checkAll.indexOfValue(false);
        int b =checkAll.indexOfValue(true);
        System.out.println(a+"----"+b);
        // setChecked fires no OnClickListener, so changing the box here does not rewrite
        // isCheckeds.
        if (checkAll.indexOfValue(true) < 0) {
            if (cb_selectAllPartB.isChecked()) {
                flag = false;
                cb_selectAllPartB.setChecked(false);
            }

        } else if (checkAll.indexOfValue(false) < 0) {
            if (!cb_selectAllPartB.isChecked()) {
                flag = false;
                cb_selectAllPartB.setChecked(true);
            }
        } else if (checkAll.indexOfValue(false) >= 0 && checkAll.indexOfValue(true) >= 0) {

            // A mixed selection unticks the box so select-all only shows when every row is ticked.
            if (cb_selectAllPartB.isChecked()) {

                flag = true;
                cb_selectAllPartB.setChecked(false);

            }
        }

    }

    @Override
    public void click(View v) {
        // The row button's tag holds the position as a string.
        int position = Integer.parseInt((String) v.getTag());
        int status = infos.get(position).getState();
        dbB = helperB.getWritableDatabase();
        // Status decides the button action: 0 starts a download, 1 pauses all 12 tasks of the
        // item, and 2 resumes it. A start is marked in memory only once a download starts.
        switch (status) {
            case 0:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    // The start goes through the same storage and network checks as a batch
                    // download; message 0 then broadcasts the change.
                    checkIntentAskDownload(selectedList);
                    adapter.notifyDataSetChanged();
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 1:
               try {
                   // Uses the ids setDownloadId made for this position, so the same 12 URL and
                   // path pairs are paused.
                   downloadID = listId.get(position);
                   for (int i = 0; i < downloadID.size(); i++) {
                       FileDownloader.getImpl().pause(downloadID.get(i));
                   }
                   infos.get(position).setState(2);
                   ContentValues values = new ContentValues();
                   values.put("status", 2);
                   // The progress shown now is saved with status 2, so a later poll does not move
                   // the row backwards.
                   values.put("progress", infos.get(position).getProgress());
                   dbB.update("partsInfo", values, "position=?", new String[]{"" + position});
                   adapter.notifyDataSetChanged();
                   Message msg1 = new Message();
                   msg1.what = 2;
                   mHandler.sendMessage(msg1);
               }catch (Exception e){
                   e.printStackTrace();
               }
                break;
            case 2:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    checkIntentAskDownload(selectedList);
                    // The row is set to 1 right after the checks, even while the mobile-data
                    // dialog is still waiting for an answer.
                    infos.get(position).setState(1);
                    ContentValues values1 = new ContentValues();
                    values1.put("status", 1);
                    values1.put("progress", infos.get(position).getProgress());
                    dbB.update("partsInfo", values1, "position=?", new String[]{"" + position});
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;


        }
        // Closes the handle opened above for every status, including those the switch does not
        // handle.
        dbB.close();
    }
}
