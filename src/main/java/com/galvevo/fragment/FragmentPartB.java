/*
 * Shows the Part B question items in a list and manages downloading the nine remote files each
 * item needs, keeping per-item download state in the SQLite table partbInfo. onCreate builds the
 * items from the App's "text" entries and loads or seeds one table row per item, and onCreateView
 * computes each item's nine FileDownloader ids and wires the views. Downloads start from a row
 * button, from a multi-select mode or from a local "startDownloadAll" broadcast, and each item's
 * nine files run as one parallel queue. The download listener counts finished files into the
 * table, while an 800 ms timer copies stored progress back into the items and refreshes the
 * adapter. Table rows are matched to items by cursor position, so row order and item order are
 * treated as the same.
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
import com.galvevo.activity.PlayProceBActivity;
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
 * Description : 分B提问模块
 */
public class FragmentPartB extends Fragment implements View.OnClickListener, FragmentsAdapter.CheckAllListener, FragmentsAdapter.Callback {

    private ListView lv_partB;
    private TextView tv_countPartB;//分类多少道题的提示
    private TextView tv_allDownloadPartB;//全部下载按钮
    private LinearLayout ll_selectAllPartB;//全选布局
    private CheckBox cb_selectAllPartB;//全选选择框
    private ImageView ib_moreImgPartB;//跟多选项―》the image can change to others
    private Button btn_downloadSelectedPartB;
    /**
     * Mirrors the select-all box in its click listener, where it decides whether every position is
     * checked or unchecked; checkAll also writes it.
     */
    private boolean flag = false;
    /**
     * Set from the "startORpause" extra of a startDownloadAll broadcast and read by mHandler to
     * choose between pausing everything and resuming rows in status 1 or 2.
     */
    private boolean isPause = false;
    /**
     * Target height in pixels of the download-selected button when it is shown.
     */
    private int height;
    /**
     * Milliseconds between timer ticks, used as the postDelayed delay for runnable.
     */
    private long TIME = 800;//设置更新的时间间隔
    private App app;//全局变量

    /**
     * Replaced by a new instance each time selection mode is toggled, so click and checkAll
     * handling work on whichever instance is currently set on the list.
     */
    private FragmentsAdapter adapter;

    /**
     * Order matters: the receiver is registered first, helperB and app are set before requestData
     * uses them, and height is ready before any button animation. requestData runs before
     * onCreateView, so infos and adapter exist when initViews reads them; an exception there is
     * only printed and later steps run on partial data.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiveDownloadInfo();
        helperB = new SqlDBHelper(getActivity());
        app = (App) getActivity().getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division of the screen height by 14, e.g. a 1920-pixel-high display gives 137.
        height = dm.heightPixels / 14;
        isCheckeds = new SparseBooleanArray();
        try {
            //获取数据的操作
            requestData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Description:开启定时更新的handler开关
     */
    @Override
    public void onResume() {
        super.onResume();
        //最后一个参数是延迟化的时间
        updateHandler.postDelayed(runnable, TIME);//开始实现定时更新
    }

    /**
     * Description:关闭定时更新的handler的开关
     */
    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of runnable, including one queued by initViews.
        updateHandler.removeCallbacks(runnable);//停止更新
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_part_b, null);
            //设置每个文件的ID
            setDownloadId();
            // setDownloadId has just filled listId from infos, which requestData built in
            // onCreate, and initViews needs infos and adapter as well. If inflation or setup
            // throws, the exception is printed and a null or partly wired view is returned.
            initViews(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Description:设置所有文件的ID
     */
    private void setDownloadId() {
        // Items and files are paired by index, item i using entry i of the "file" list, so that
        // list needs at least infos.size() entries.
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getAllMap().get("file");
        listId = new ArrayList<>();
        for (int i = 0; i < infos.size(); i++) {
            final int p = i;
            // A fresh list per item; listId keeps one list of nine ids per item, indexed like
            // infos, and the field ends up holding the last item's list.
            downloadID = new ArrayList<>();
            FileInfo file = fileInfos.get(p);
            // Each local path is FILE_PATH, then the item's name as a folder, then the URL's last
            // segment: a URL ending in /media/q1 is saved as FILE_PATH/<item name>/q1.
            // startDownload builds paths the same way.
            String path1 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer1().substring(file.getAnswer1().lastIndexOf("/") + 1);
            String path2 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer2().substring(file.getAnswer2().lastIndexOf("/") + 1);
            String path3 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getAnswer3().substring(file.getAnswer3().lastIndexOf("/") + 1);
            String path4 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion1().substring(file.getQuestion1().lastIndexOf("/") + 1);
            String path5 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion2().substring(file.getQuestion2().lastIndexOf("/") + 1);
            String path6 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion3().substring(file.getQuestion3().lastIndexOf("/") + 1);
            String path7 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion4().substring(file.getQuestion4().lastIndexOf("/") + 1);
            String path8 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getQuestion5().substring(file.getQuestion5().lastIndexOf("/") + 1);
            String path9 = Constants.FILE_PATH + "/" + infos.get(i).getName() + "/" + file.getPartBvideo().substring(file.getPartBvideo().lastIndexOf("/") + 1);
            // These tasks are built only to read their ids and are never started here.
            // FileDownloader derives a task id from its URL and path, so these ids match the tasks
            // startDownload later creates for the same files and can be used to pause them.
            BaseDownloadTask task1 = FileDownloader.getImpl().create(file.getAnswer1()).setPath(path1).setTag(p);
            BaseDownloadTask task2 = FileDownloader.getImpl().create(file.getAnswer2()).setPath(path2).setTag(p);
            BaseDownloadTask task3 = FileDownloader.getImpl().create(file.getAnswer3()).setPath(path3).setTag(p);
            BaseDownloadTask task4 = FileDownloader.getImpl().create(file.getQuestion1()).setPath(path4).setTag(p);
            BaseDownloadTask task5 = FileDownloader.getImpl().create(file.getQuestion2()).setPath(path5).setTag(p);
            BaseDownloadTask task6 = FileDownloader.getImpl().create(file.getQuestion3()).setPath(path6).setTag(p);
            BaseDownloadTask task7 = FileDownloader.getImpl().create(file.getQuestion4()).setPath(path7).setTag(p);
            BaseDownloadTask task8 = FileDownloader.getImpl().create(file.getQuestion5()).setPath(path8).setTag(p);
            BaseDownloadTask task9 = FileDownloader.getImpl().create(file.getPartBvideo()).setPath(path9).setTag(p);
            // Ids are stored as answer 1 to 3, question 1 to 5, then video; pausing loops over all
            // nine, so only the set matters, not the order.
            downloadID.add(task1.getId());
            downloadID.add(task2.getId());
            downloadID.add(task3.getId());
            downloadID.add(task4.getId());
            downloadID.add(task5.getId());
            downloadID.add(task6.getId());
            downloadID.add(task7.getId());
            downloadID.add(task8.getId());
            downloadID.add(task9.getId());
            listId.add(downloadID);
        }
    }


    /**
     * Scratch reference: setDownloadId builds one per item, and click points it at listId's entry
     * before pausing.
     */
    ArrayList<Integer> downloadID;//一个item包含九个下载文件
    /**
     * Raw list holding one nine-id list per item, indexed by item position.
     */
    ArrayList<ArrayList> listId;//所有的FileDownloader中的文件任务的ID

    private void requestData() throws Exception {
        infos = new ArrayList<>();
        selectedList = new ArrayList<>();
        counts = new ArrayList<>();
        dbB = helperB.getWritableDatabase();
        ArrayList<StringInfo> stringInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        for (int i = 0; i < stringInfos.size(); i++) {
            // New StringInfo objects tagged type 2 are built, so state and progress updates change
            // these copies, not the entries in the App map.
            StringInfo info = new StringInfo();
            info.setType(2);
            info.setName(stringInfos.get(i).getName());
            info.setCreateDate(stringInfos.get(i).getCreateDate());
            info.setImage(stringInfos.get(i).getImage());
            info.setId(stringInfos.get(i).getId());
            infos.add(info);
        }
        // An empty table means first run: one row per item is seeded with status, progress and
        // file count all zero. Otherwise row n of the distinct query is applied to item n; a table
        // with more rows than items throws, and onCreate catches it.
        Cursor c = dbB.rawQuery("select * from partbInfo", null);
        int number = c.getCount();
        if (number != 0) {
            Cursor cursor = dbB.rawQuery("select distinct * from partbInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    int position = cursor.getPosition();
                    // The code reads column 2 as status, 3 as progress and 4 as the finished-file
                    // count that completed() writes under flag.
                    String state = cursor.getString(2);
                    String progre = cursor.getString(3);
                    String flag = cursor.getString(4);
                    // counts is seeded from the stored count, so completed() carries on counting
                    // from it after a restart.
                    counts.add(position, Integer.valueOf(flag));
                    infos.get(position).setState(Integer.parseInt(state));
                    infos.get(position).setProgress(progre);
                }
            }
            cursor.close();
        } else {
            for (int i = 0; i < infos.size(); i++) {
                counts.add(0);
                if (number == 0) {
                    // Status 0 is the not-started state that click and downloadSelected branch on.
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    values.put("status", 0);
                    values.put("progress", 0);
                    values.put("flag", 0);
                    dbB.insert("partbInfo", null, values);
                }
            }
        }
        c.close();
        // The database is closed here; later methods reopen it through the shared dbB field.
        dbB.close();

        // Same arguments as message 0 in showAllChecked, so the list starts in the mode that
        // message 1 switches away from; initViews sets this adapter on the list.
        adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 2, this);
        adapter.setCheckedAllListener(this);
    }


    /**
     * Description:显示每个item的checkbox，带动画的
     */
    private SparseBooleanArray isCheckeds;
    /**
     * Handler() binds to the looper of the thread creating the fragment, the main thread here, so
     * the adapter swap runs on a later pass of the UI loop rather than inside the click.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showAllChecked(msg);
        }
    };

    /**
     * Description:根据消息切换列表是否显示选择框
     */
    private void showAllChecked(Message msg) {
        // Message 1 installs an adapter built with true as its fourth argument and message 0 one
        // built with false; other values are ignored. Each swap creates a new adapter, so the
        // checkAll listener has to be registered again on it.
        if (msg.what == 1) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, true, 2, this);
            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);
        } else if (msg.what == 0) {
            adapter = new FragmentsAdapter(getActivity(), infos, lv_partB, false, 2, this);
            adapter.setCheckedAllListener(this);
            lv_partB.setAdapter(adapter);
        }
    }


    @Override
    public void onClick(View v) {
        // The more icon enters selection mode; the download-selected button queues checked rows
        // and leaves the mode; the all-download text only leaves the mode.
        switch (v.getId()) {
            case R.id.ib_moreImgB:
                showAllChecked(true);
                break;
            case R.id.btn_downloadSelectedB:
                // CheckedCount reads the selection from the current adapter before
                // showAllChecked(false) queues the switch to a new one.
                CheckedCount();
                showAllChecked(false);
                // Every item's in-memory progress becomes "0", selected or not; the timer
                // overwrites it from the table within TIME milliseconds.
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
     * Description:切换布局显示
     */
    private void showAllChecked(boolean flag) {
        // true enters selection mode; false leaves it and also unchecks the select-all box.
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
     * Description:设置布局的
     */
    private void setViewsState(int hidden) {
        // 0 hides the count text and more icon, shows the all-download text and select-all row and
        // slides the button in; 1 reverses this; any other value changes nothing.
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
     * Holds the most recent height animation; each show or hide replaces it without stopping an
     * earlier one.
     */
    private ValueAnimator va;


    /**
     * Description:初始化布局
     */
    private void initViews(View view) throws Exception {
        lv_partB = (ListView) view.findViewById(R.id.lv_partB);
        tv_countPartB = (TextView) view.findViewById(R.id.tv_countPartB);
        tv_allDownloadPartB = (TextView) view.findViewById(R.id.tv_allDownloadB);
        ll_selectAllPartB = (LinearLayout) view.findViewById(R.id.ll_selectAllPartB);
        cb_selectAllPartB = (CheckBox) view.findViewById(R.id.cb_selectAllB);
        ib_moreImgPartB = (ImageView) view.findViewById(R.id.ib_moreImgB);
        btn_downloadSelectedPartB = (Button) view.findViewById(R.id.btn_downloadSelectedB);
        // The button is made visible but its layout height set to 0 below, so it takes no space
        // until showDownloadView animates it up to height.
        btn_downloadSelectedPartB.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartB.getLayoutParams();
        params.height = 0;
        // Shows the item count, e.g. 12 items give 共有12道题.
        tv_countPartB.setText("共有" + infos.size() + "道题");
        lv_partB.setAdapter(adapter);
        // Starts the timer as soon as views exist; onResume posts the same runnable as well.
        updateHandler.postDelayed(runnable, TIME);//开始实现定时更新
        //添加点击事件
        ib_moreImgPartB.setOnClickListener(this);
        btn_downloadSelectedPartB.setOnClickListener(this);
        tv_allDownloadPartB.setOnClickListener(this);
        lv_partB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked list position is used directly as the index into the App's "file"
                // list, matching how setDownloadId pairs items with files.
                ArrayList<FileInfo> files = (ArrayList<FileInfo>) app.getAllMap().get("file");
                final FileInfo fileInfo = files.get(position);
                // Only the last URL segment of each file is passed on, the name the file was saved
                // under inside the item's folder.
                String PartBvideo = fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);
                String Answer1 = fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
                String Answer2 = fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
                String Answer3 = fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
                String Question1 = fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
                String Question2 = fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
                String Question3 = fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
                String Question4 = fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
                String Question5 = fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
                // Only a checkState result of 2 for this position opens the player; any other
                // value shows a toast asking to finish the download first.
                CheckState state = new CheckState(app, 2);
                int value = state.checkState(position);
                if (value != 2) {
                    ToastUtil.show(getActivity(), "请下载完成再进行测试！");
                } else {
                    // The player receives the position, type 2 and the nine file names as extras.
                    Intent intent = new Intent(getContext(), PlayProceBActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("type", 2);
                    intent.putExtra("PartBvideo", PartBvideo);
                    intent.putExtra("Answer1", Answer1);
                    intent.putExtra("Answer2", Answer2);
                    intent.putExtra("Answer3", Answer3);
                    intent.putExtra("Question1", Question1);
                    intent.putExtra("Question2", Question2);
                    intent.putExtra("Question3", Question3);
                    intent.putExtra("Question4", Question4);
                    intent.putExtra("Question5", Question5);
                    startActivity(intent);
                }
            }
        });
        // Writes the same value for every position into isCheckeds, hands it to the adapter and
        // then refreshes all rows once.
        cb_selectAllPartB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_selectAllPartB.isChecked()) {
                    flag = true;
                } else {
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
     * Description:带动画地隐藏下载按钮
     */
    private void hideDownloadView() {
        // Handler() binds to the calling thread's looper, so the animation starts after the
        // current message finishes.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Animates the button's layout height from height down to 0 over 100 ms,
                // requesting a new layout on every frame.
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
                // If the button already measures 0 right after start, the animation is cancelled
                // and the height pinned at 0.
                if (btn_downloadSelectedPartB.getHeight() == 0) {
                    btn_downloadSelectedPartB.getLayoutParams().height = 0;
                    va.cancel();
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Description:带动画地显示下载按钮
     */
    private void showDownloadView() {
        // Mirrors hideDownloadView, growing the button from 0 up to height.
        final Handler handler = new Handler();
        Runnable runnable = new Runnable() {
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
                // If the button already measures height, for example on entering the mode while
                // shown, the animation is cancelled and the height pinned there.
                if (btn_downloadSelectedPartB.getHeight() == height) {
                    btn_downloadSelectedPartB.getLayoutParams().height = height;
                    va.cancel();
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * One entry per item, indexed by list position; holds the state and progress the adapter
     * shows, and every position in this class indexes it.
     */
    private ArrayList<StringInfo> infos;
    /**
     * Positions to download; kept in a field because the mobile-network dialog reads it later when
     * the user confirms, and several paths replace it.
     */
    private ArrayList<Integer> selectedList;
    /**
     * The nine URLs of the item being started, rebuilt for each selected position.
     */
    private ArrayList<String> urls;
    private SqlDBHelper helperB;
    /**
     * Shared handle that most methods touching partbInfo reassign, including the timer and the
     * download callbacks.
     */
    private SQLiteDatabase dbB;
    /**
     * Finished-file count per item, indexed like infos, seeded from the table and raised by
     * completed().
     */
    private ArrayList<Integer> counts;
    /**
     * Used both to receive startDownloadAll and to send UPDATE_PROGRESS.
     */
    private LocalBroadcastManager broadcastManagerB;

    //用执行选中的逻辑和显示对话框询问是否下载
    private void CheckedCount() {
        // Treats keys 0 to size()-1 of the adapter's selection array as positions and keeps those
        // set to true; SparseBooleanArray.get returns false for a missing key, so such positions
        // are skipped.
        selectedList = new ArrayList<>();
        SparseBooleanArray arrayList = adapter.getIsSelected();
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i)) {
                selectedList.add(i);
            }
        }
        // Selected positions go through the same storage and network checks as a single row start.
        checkIntentAskDownload(selectedList);
    }

    /**
     * Description:询问用户是否选择下载
     */
    private void showAskUserIsDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        tv_title.setText("非WIFI状态是否继续下载？");
        // The positive button is labelled 否 (no) and cancels; the negative button is labelled 是
        // (yes) and starts the download.
        bt_positive.setText("否");
        bt_negative.setText("是");
        bt_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared list drops the pending selection, so nothing is queued.
                selectedList.clear();
                alertDialog.dismiss();
            }
        });
        bt_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.show(getActivity(), "已加入下载队列");
                // Downloads the selectedList field, which still holds what CheckedCount or click
                // stored before the dialog opened.
                downloadSelected(selectedList);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Description:判断WIFI的状态
     */
    private void checkIntentAskDownload(ArrayList<Integer> selectedList) {
        // Storage is checked first, then connectivity. On Wi-Fi the download starts at once; when
        // CheckIntent.is3rd is true the user is asked first; if the network is up but neither
        // check matches, nothing happens. With no network only a toast appears.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.show(getActivity(), "SD卡不可用，请插入SD卡");
        } else {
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
    }

    private void downloadSelected(ArrayList<Integer> selectedList) {
        // For each selected position the item is marked started in memory and in the table, and
        // its nine URLs are handed to startDownload as one queue tagged with that position.
        ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) app.getAllMap().get("file");
        for (int i = 0; i < selectedList.size(); i++) {
            urls = new ArrayList<>();
            dbB = helperB.getReadableDatabase();
            // For every stored row still at status 0, the selected position's row, not the scanned
            // one, is set to status 1.
            Cursor cursor = dbB.rawQuery("select distinct * from partbInfo", null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    String state = cursor.getString(2);
                    if (state.equals("0")) {
                        ContentValues values = new ContentValues();
                        values.put("status", 1);
                        dbB.update("partbInfo", values, "position=?", new String[]{"" + String.valueOf(selectedList.get(i))});
                    }
                }
            }
            int pos = i;
            int position = selectedList.get(i);
            final FileInfo url = fileInfos.get(position);
            // State 1 in memory lets the row button pause the item next, and lets click's case 2
            // see that the download started.
            infos.get(position).setState(1);
            ContentValues started = new ContentValues();
            started.put("status", 1);
            dbB.update("partbInfo", started, "position=?", new String[]{"" + position});
            // URL order here is answer 1 to 3, video, question 1 to 5; startDownload only builds
            // tasks from it, so the order does not change any id.
            urls.add(url.getAnswer1());
            urls.add(url.getAnswer2());
            urls.add(url.getAnswer3());
            urls.add(url.getPartBvideo());
            urls.add(url.getQuestion1());
            urls.add(url.getQuestion2());
            urls.add(url.getQuestion3());
            urls.add(url.getQuestion4());
            urls.add(url.getQuestion5());
            // false means queue and start these tasks rather than pause them; pos equals i, so
            // this is the same position as above.
            startDownload(urls, selectedList.get(pos), false);
            cursor.close();
        }
    }

    /**
     * Description:定时更新的
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Message 0 refreshes the adapter and other values are ignored; the timer sends one
            // message per table row, so a tick can refresh several times.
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
     * Description:具体的更新下载进度条动作
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                // Rescheduling comes first, so a failed query in this tick does not stop the loop;
                // only removeCallbacks in onPause ends it.
                updateHandler.postDelayed(this, TIME);
                dbB = helperB.getReadableDatabase();
                Cursor cursor = dbB.rawQuery("select distinct * from partbInfo", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        // Rows are matched to items by cursor position, as in requestData.
                        int position = cursor.getPosition();
                        String progress = cursor.getString(3);
                        // A stored 100 is shown as 99, so a row that completed() wrote as finished
                        // displays 99 after the next tick.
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
     * Description:FileDownload0的队列下载功能，同时提供监听下载
     */
    final FileDownloadListener downloadListener = new FileDownloadListener() {
        // Only progress and completed act; the other callbacks are left empty.
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Finds the row whose cursor position equals the task's tag and reads its status.
            // Anything other than "1" pauses the task, so a pause stored in the table stops tasks
            // that are still reporting; if no row matches, state stays "0" and the task is paused
            // too.
            int position;
            String state = "0";
            dbB = helperB.getWritableDatabase();
            Cursor cursor = dbB.rawQuery("select distinct * from partbInfo", null);
            while (cursor.moveToNext()) {
                position = cursor.getPosition();
                if (position == (Integer) task.getTag()) {
                    state = cursor.getString(2);
                    int prog = Integer.parseInt(cursor.getString(3));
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

        // Counts one more finished file for the task's row. At 9 the row is stored as done (status
        // 3, progress 100); later completions stay at 9.
        @Override
        protected void completed(BaseDownloadTask task) {
            dbB = helperB.getWritableDatabase();
            // The tag is the item position that startDownload set on every task in the queue.
            int position = (Integer) task.getTag();
            int count = counts.get(position);
            count += 1;
            if (count >= 9) {
                count = 9;
                ContentValues values = new ContentValues();
                values.put("status", 3);
                values.put("progress", 100);
                values.put("flag", count);
                dbB.update("partbInfo", values, "position=?", new String[]{"" + position});
            }
            // remove(int) removes by index, so together with add at the same index this position's
            // count is replaced and no other entry shifts.
            counts.remove(position);
            counts.add(position, count);
            // Progress is the share of 9 finished files, truncated: 3 files give 33, and 9 give
            // 100.
            int p = (int) (count * 1.0 / 9 * 100);
            infos.get(position).setProgress(p + "");
            // Below nine files the row stays at status 1 with the partial share, e.g. 5 files
            // store progress 55 and flag 5.
            if (count < 9) {
                ContentValues values = new ContentValues();
                values.put("status", 1);
                values.put("progress", p);
                values.put("flag", count);
                dbB.update("partbInfo", values, "position=?", new String[]{"" + position});
            }
            // A local UPDATE_PROGRESS broadcast reports part type 2, the position, the item name,
            // the file count and the percentage.
            String name = infos.get(position).getName();
            Intent intent = new Intent();
            intent.setAction("UPDATE_PROGRESS");
            intent.putExtra("partType", 2);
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

    /**
     * Description:开始下载
     */
    private void startDownload(ArrayList<String> urls, int pos, boolean pauseCurrent) {
        // mHandler acts only on 404, so this message 1 has no effect there.
        if (!pauseCurrent) {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            // Same path rule as setDownloadId, so these tasks carry the ids stored in listId.
            String path = Constants.FILE_PATH + "/" + infos.get(pos).getName() + "/" + urls.get(i).substring(urls.get(i).lastIndexOf("/") + 1);
            BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(i)).setPath(path).setTag(pos);
            tasks.add(task);
            // With pauseCurrent true the tasks serve only to pause downloads running under those
            // ids, and none of them is started.
            if (pauseCurrent) {
                FileDownloader.getImpl().pause(task.getId());
            }
        }

        if (!pauseCurrent) {
            // The queue reports to downloadListener, whose completed() finds the item through the
            // tag set above.
            final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
            queueSet.disableCallbackProgressTimes(); // 由于是队列任务, 这里是我们假设了现在不需要每个任务都回调`FileDownloadListener#progress`, 我们只关系每个任务是否完成, 所以这里这样设置可以很有效的减少ipc.
            queueSet.setAutoRetryTimes(1); // 所有任务在下载失败的时候都自动重试一次
            queueSet.downloadTogether(tasks).start(); // 并行执行该任务队列
        }
    }

    /**
     * Sends UPDATE_PROGRESS with no extras, unlike the broadcast in completed().
     */
    private void sendData() {
        Intent intent = new Intent();
        intent.setAction("UPDATE_PROGRESS");
        broadcastManagerB.sendBroadcast(intent);
    }

    /**
     * Registered in onCreate and removed in onDestroy, so the fragment receives startDownloadAll
     * for its whole life, including while paused.
     */
    private void receiveDownloadInfo() {
        broadcastManagerB = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("startDownloadAll");
        broadcastManagerB.registerReceiver(mDownLoadInfoReceiverB, intentFilter);
    }

    //广播接收者
    BroadcastReceiver mDownLoadInfoReceiverB = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing startORpause extra counts as false, which means resume; the database work
            // is handed to mHandler rather than done in onReceive.
            isPause = intent.getBooleanExtra("startORpause", false);
            Message msg = new Message();
            msg.what = 404;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Description:处理全部开始或全部暂停下载的消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 404:
                    int position;
                    dbB = helperB.getWritableDatabase();
                    Cursor cursor = dbB.rawQuery("select distinct * from partbInfo", null);
                    // pauseAll stops every FileDownloader task in the process, not only Part B's;
                    // rows in status 1 or 2 are then set to 2, located by cursor position.
                    if (isPause) {
                        FileDownloader.getImpl().pauseAll();
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                position = cursor.getPosition();
                                String state = cursor.getString(2);
                                if (state.equals("1") || state.equals("2")) {
                                    ContentValues value = new ContentValues();
                                    value.put("status", 2);
                                    dbB.update("partbInfo", value, "position=?", new String[]{"" + position});
                                }
                            }
                        }
                    } else {
                        // Resuming reads the position from column 1 and restarts each row in
                        // status 1 or 2 through downloadSelected directly, so the storage and
                        // network checks are skipped.
                        if (cursor.getCount() != 0) {
                            while (cursor.moveToNext()) {
                                String pos = cursor.getString(1);//获得数据的位置
                                String state = cursor.getString(2);
                                if (state.equals("2") || state.equals("1")) {
                                    selectedList = new ArrayList<>();
                                    selectedList.add(Integer.valueOf(pos));
                                    downloadSelected(selectedList);
                                }
                            }
                        }
                    }
                    cursor.close();
                    dbB.close();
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
        super.onDestroy();
        // Matches the registration made in receiveDownloadInfo from onCreate.
        broadcastManagerB.unregisterReceiver(mDownLoadInfoReceiverB);
    }

    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        int a = checkAll.indexOfValue(false);
        int b = checkAll.indexOfValue(true);
        System.out.println(a + "----" + b);
        // indexOfValue returns -1 when no entry holds that value. No true values, including an
        // empty array, unchecks select-all; no false values checks it; a mix unchecks it. Each
        // change is made only when the box shows the other state.
        if (checkAll.indexOfValue(true) < 0) {
            if (cb_selectAllPartB.isChecked()) {
                flag = false;
                cb_selectAllPartB.setChecked(flag);
            }
        } else if (checkAll.indexOfValue(false) < 0) {
            if (!cb_selectAllPartB.isChecked()) {
                flag = false;
                cb_selectAllPartB.setChecked(true);
            }
        } else if (checkAll.indexOfValue(false) >= 0 && checkAll.indexOfValue(true) >= 0) {
            if (cb_selectAllPartB.isChecked()) {
                flag = true;
                cb_selectAllPartB.setChecked(false);
            }
        }
    }

    @Override
    public void click(View v) {
        // The view's tag holds the position as a String; a tag that is not a numeric string throws
        // here, outside the try blocks.
        int position = Integer.parseInt((String) v.getTag());
        int status = infos.get(position).getState();
        dbB = helperB.getWritableDatabase();
        // Status 3 or any other value matches no case, so only the database is opened and closed.
        switch (status) {
            // Starts a new download after the storage and network checks; the row is marked as
            // state 1 once the download starts.
            case 0:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    checkIntentAskDownload(selectedList);
                    adapter.notifyDataSetChanged();
                    // mHandler acts only on 404, so the messages 0, 1 and 2 sent from this method
                    // have no effect there.
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A running item is paused through each of its nine ids from listId, then stored as
            // status 2 with its current in-memory progress.
            case 1:
                try {
                    downloadID = listId.get(position);
                    for (int i = 0; i < downloadID.size(); i++) {
                        FileDownloader.getImpl().pause(downloadID.get(i));
                    }
                    infos.get(position).setState(2);
                    ContentValues values = new ContentValues();
                    values.put("status", 2);
                    values.put("progress", infos.get(position).getProgress());
                    dbB.update("partbInfo", values, "position=?", new String[]{"" + position});
                    adapter.notifyDataSetChanged();
                    Message msg1 = new Message();
                    msg1.what = 2;
                    mHandler.sendMessage(msg1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Resumes a paused row with the same checks as a new download, then, if it started,
            // stores status 1 with the current progress.
            case 2:
                try {
                    selectedList = new ArrayList<>();
                    selectedList.add(position);
                    checkIntentAskDownload(selectedList);
                    // On Wi-Fi downloadSelected has already set state 1, so the row is rewritten
                    // here; while the mobile-network dialog is open the state is still 2 and the
                    // write is left to downloadSelected once the user confirms.
                    if (infos.get(position).getState() == 1) {
                        ContentValues values = new ContentValues();
                        values.put("status", 1);
                        values.put("progress", infos.get(position).getProgress());
                        dbB.update("partbInfo", values, "position=?", new String[]{"" + position});
                    }
                    adapter.notifyDataSetChanged();
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Closes the shared handle opened at the top of this method.
        dbB.close();
    }
}
