/*
 * Shows the downloads still in progress as a list and lets the user pause, resume or delete one
 * row or all rows. It loads rows from the fragment arguments and listens for progress broadcasts.
 * Each action keeps three things in step: the infos list behind the adapter, the kaoti_state value
 * or row in the downloaded table, and the FileDownloader tasks or DownloadService. Pausing writes
 * state 0 and pauses each URL's task by the id built from its URL and target path. Resuming writes
 * state 1 and sends a start command to DownloadService. The receiver is registered on the activity
 * in onCreate and must be unregistered in onDestroy.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.adapter.DownloadingAdapterCopy;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.DeInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.DownloadService;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the adapter Callback so each row's button reaches click, and View.OnClickListener for
 * the two bottom-bar texts.
 */
public class FragmentDownloadingCopy extends Fragment implements View.OnClickListener, DownloadingAdapterCopy.Callback {

    /**
     * Rows still downloading. It is set from the "data" argument, replaced by refreshData, and
     * handed to each new adapter, which is notified after every change.
     */
    private ArrayList<DeInfo> infos = null;

    private ListView lv_downloading;
    private ImageView iv_pausrDownloading;
    private LinearLayout ll_downloadPartB;
    private TextView tv_pauseDownloadAll;
    private LinearLayout ll_bgTips;

    private SqlDBHelper helper;
    /**
     * Each database method reopens this and closes it before returning, so nothing holds it open
     * between calls.
     */
    private SQLiteDatabase db;
    /**
     * Decides what the pause/start text does: true pauses everything, false starts everything. It
     * is set from the service count in setDownloadingAdapter and flipped by the clicks.
     */
    private boolean isDownloading = false; //判断是全部下载还是 全部停止
    private DownloadingAdapterCopy adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = Constants.createSqlHelperAndRequestPower(getActivity());
        // Registered on the activity, not the fragment view, so progress is received for the
        // fragment's whole life; onDestroy holds the matching unregister.
        registBroadCastReceiver();
        // A missing "data" argument leaves infos null, and setDownloadingAdapter then shows the
        // empty tips.
        infos = (ArrayList<DeInfo>) getArguments().getSerializable("data");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloading,null);
        // Any failure while binding views is only printed, and the inflated view is still
        // returned, possibly without an adapter.
        try {
            initViews(view);
            setDownloadingAdapter();
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }

    private void setDownloadingAdapter() {
        // A null or empty list takes the else branch, which stops the service and shows the tips
        // instead of the list.
        if (infos != null && infos.size() >0) {
            adapter = new DownloadingAdapterCopy(getActivity(), infos,lv_downloading, this);
            lv_downloading.setAdapter(adapter);
            lv_downloading.setVisibility(View.VISIBLE);
            ll_bgTips.setVisibility(View.GONE);
            ll_downloadPartB.setVisibility(View.VISIBLE);
            // A service count above zero is taken as downloads running, so the bar offers
            // pause-all; otherwise it offers start-all.
            if (DownloadService.downloadServiceCount > 0) {
                isDownloading = true;
                iv_pausrDownloading.setImageResource(R.drawable.pause_d);
                tv_pauseDownloadAll.setText("全部暂停");
            }else {
                isDownloading = false;
                iv_pausrDownloading.setImageResource(R.drawable.downloader_pause_all);
                tv_pauseDownloadAll.setText("全部开始");
            }
        }else {
            // With no rows left, DownloadService is stopped and the bottom bar hidden, leaving
            // only the tips.
            getActivity().stopService(new Intent(getActivity(), DownloadService.class));
            isDownloading = false;
            lv_downloading.setVisibility(View.GONE);
            ll_bgTips.setVisibility(View.VISIBLE);
            ll_downloadPartB.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    private void registBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galvevo.parta");
        intentFilter.addAction("com.galvevo.partb");
        intentFilter.addAction("com.galvevo.partc");
        intentFilter.addAction("com.galvevo.partp");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "progress" counts as 0.
            String progress_intent = String.valueOf(intent.getIntExtra("progress", 0));
            String part_intent = intent.getStringExtra("part");
            String name_intent = intent.getStringExtra("name");
            String [] urls_intent = intent.getStringArrayExtra("urls");

            // Rows are matched on both name and name plus part: name "N" with part "partA" only
            // updates a row whose type is "NpartA".
            String type = name_intent + part_intent;

            int len = infos.size();
            // Every matching row is updated until one reports completion.
            for (int i = 0; i < len && i<len ;i++){
                DeInfo info = infos.get(i);
                String kaotiType = info.getKaotiType();
                if (info.getKaotiName().equals(name_intent)&& type.equals(kaotiType)){ //两个条件同时满足时，更新数据
                    int progress = Integer.parseInt(progress_intent);
                    // Progress is capped, so a reported 105 is shown as 100.
                    if (progress > 100)progress =100;
                    info.setKaotiProgress(progress +"");
                    // A check result of 2 ends tracking of this row: the downloaded list is told
                    // to refresh, the row is removed and the list redrawn, and the method returns
                    // at once, so the loop never reads past the removal with the old length.
                    if (CheckState.checkState(urls_intent,name_intent) == 2){
                        reFreshDownloaded();
                        infos.remove(i);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (infos.size() == 0)setDownloadingAdapter();
                        return;
                    }
                   if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Tells the downloaded list, which listens elsewhere, to reload now that a row has finished
     * here.
     */
    private void reFreshDownloaded(){
        Intent intent = new Intent("com.galvevo.refreshDownloaded");
        getActivity().sendBroadcast(intent);
    }

    private void  initViews(View view){
        lv_downloading = view.findViewById(R.id.lv_downloading);
        iv_pausrDownloading = view.findViewById(R.id.iv_stopDownloadAll);
        ll_downloadPartB = view.findViewById(R.id.ll_downloadPartB);
        ll_bgTips = view.findViewById(R.id.ll_bgTips);
        // Tips and bottom bar stay hidden until setDownloadingAdapter picks which one to show.
        ll_bgTips.setVisibility(View.GONE);
        ll_downloadPartB.setVisibility(View.GONE);
        tv_pauseDownloadAll = view.findViewById(R.id.tv_pauseDownloading);
        TextView tv_cleaningAll = view.findViewById(R.id.tv_cleaningAll);
        tv_pauseDownloadAll.setOnClickListener(this);
        tv_cleaningAll.setOnClickListener(this);
    }

    /**
     * Asks before downloading off Wi-Fi. The positive button is labelled as the refusal and only
     * closes the dialog, while the negative button confirms. Confirming with a row resumes that
     * row from the popup; confirming with null resumes everything from the bottom bar.
     */
    @SuppressLint("SetTextI18n")
    private void showAskUserIsDownload(DeInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show,null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        tv_title.setText("非WIFI状态是否继续下载？");
        bt_positive.setText("否");
        bt_negative.setText("是");
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        bt_negative.setOnClickListener(v -> {
            if (info != null){
                restartDownload(info);
            }else {
                reStartAll();
            }
            alertDialog.dismiss();

        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Opens a screen-sized popup anchored at the bottom over the first child of the content view.
     * The album button deletes the row and the cancel button resumes it.
     */
    private void showPopwindow(DeInfo info){
        View parent = ((ViewGroup)getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View popView = View.inflate(getActivity(), R.layout.finish_project_popuwindow, null);
        Button btnCamera = popView.findViewById(R.id.btn_camera_pop_album);
        btnCamera.setTextColor(Color.parseColor("#ff5d68"));
        Button btnCancel = popView.findViewById(R.id.btn_camera_pop_cancel);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        final PopupWindow popWindow = new PopupWindow(popView, width, height);
        popWindow.setAnimationStyle(R.style.dialog_animation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(false);
        View.OnClickListener listener = v -> {
            switch (v.getId()) {
                case R.id.btn_camera_pop_album:
                    // Deleting removes the files, the table row and the row in infos.
                    infos.remove(info);
                    deleteFiles(info);
                    updateDeleteSql(info);
                    setDownloadingAdapter();
                    break;
                case R.id.btn_camera_pop_cancel:
                    // Resuming writes state 1 first, then rebuilds the adapter, then starts at
                    // once on Wi-Fi or asks first on another network.
                    pauseOrRestartUpdateSql(info.getKaotiType(), 1);
                    setDownloadingAdapter();
                    if (CheckIntent.isWifi(getActivity())){
                        restartDownload(info);
                    }else {
                        showAskUserIsDownload(info);
                    }
                    break;
            }
            popWindow.dismiss();
        };
        btnCamera.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        // The background is black at alpha 0x30, a light dimming of the screen behind.
        final ColorDrawable dw = new ColorDrawable(0x30000000);
        popWindow.setBackgroundDrawable(dw);
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The row is paused before the popup opens and stays in the list, where a popup left by the
     * back key leaves it paused; only confirming the delete takes it out.
     */
    @Override
    public void click(View v) {
        // The view tag must hold the row's Integer position, or the cast fails.
        int position = (int) v.getTag();
        DeInfo info = infos.get(position);
        String name = info.getKaotiName();
        String [] urls = info.getKaotiUrls();
        pauseOrRestartUpdateSql(info.getKaotiType(), 0);
        for (String url : urls){
            // FileDownloader derives the id from URL and path, so rebuilding it with the same path
            // reaches the running task without keeping a handle to it.
            int id = FileDownloader.getImpl().create(url).setPath(CheckState.getPlayfilePath(url, name)).getId();
            FileDownloader.getImpl().pause(id);
        }
        showPopwindow(info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cleaningAll:
                // Everything is paused before the dialog appears, and declining the clear resumes
                // it all.
                pauseAll();
                showAskUserIsDeleteAll();
                break;
            case R.id.tv_pauseDownloading:
                // Starting everything goes straight ahead on Wi-Fi, while other networks ask first
                // with a null row.
                if (!isDownloading) {  //未在下载时 点击全部继续下载
                    if (CheckIntent.isWifi(getActivity())) {
                        reStartAll();
                    }else {
                       showAskUserIsDownload(null);
                    }
                }else {
                    isDownloading = false;
                    iv_pausrDownloading.setImageResource(R.drawable.downloader_pause_all);
                    tv_pauseDownloadAll.setText("全部开始");
                    // The service is stopped before the per-task pauses and the table update.
                    getActivity().stopService(new Intent(getActivity(), DownloadService.class));
                    pauseAll();
                }
                break;
        }

    }

    /**
     * Pauses tasks and writes state 0 for every row, but leaves isDownloading and the button label
     * untouched, so callers set those.
     */
    private void pauseAll(){
        int size = infos.size();
        for (int i = 0; i < size; i++) {
            DeInfo info = infos.get(i);
            String name = info.getKaotiName();
            String[] urls = info.getKaotiUrls();
            pauseOrRestartUpdateSql(info.getKaotiType(), 0);
            for (String url : urls) {
                int id = FileDownloader.getImpl().create(url).setPath(CheckState.getPlayfilePath(url, name)).getId();
                FileDownloader.getImpl().pause(id);
            }
        }
    }


    /**
     * Marks each item as running in the table before asking the service to start it, and shows
     * the pause button.
     */
    private void reStartAll(){
        isDownloading = true;
        iv_pausrDownloading.setImageResource(R.drawable.pause_d);
        tv_pauseDownloadAll.setText("全部暂停");
        int size = infos.size();
        for (int i = 0; i < size; i++) {
            DeInfo info = infos.get(i);
            pauseOrRestartUpdateSql(info.getKaotiType(), 1);
            restartDownload(info);
        }
    }

    /**
     * State 0 marks paused and 1 running, for every row with that type. Appending "" turns a null
     * type into the literal "null", which then matches no normal row.
     */
    private void pauseOrRestartUpdateSql(String kaoti_type,int state){
        db = helper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("kaoti_state",state);
        db.update("downloaded",value,"kaoti_type=?",new String[]{kaoti_type + ""});
        db.close();
    }

    private void restartDownload(DeInfo info){   // 重新下载
     // The part is picked from the type's last character: "…A" gives "partA", "…B" "partB", "…C"
     // "partC", and "…q" "soq". Any other character sends a null part, and an empty type makes
     // substring throw.
     String type = info.getKaotiType().substring(info.getKaotiType().length() - 1 ,info.getKaotiType().length());
        String part = null;
        switch (type){
            case "A":
                part = "partA";
                break;
            case "B":
                part = "partB";
                break;
            case "C":
                part = "partC";
                break;
            case "q":
                part = "soq";
                break;
        }
        Intent reStartIntent = new Intent(getActivity(), DownloadService.class);
        reStartIntent.putExtra("part", part);
        reStartIntent.putExtra("command", "start");
        reStartIntent.putExtra("grade",info.getKaoti_grade());
        // The stored position must be a numeric string, or parseInt throws before the service is
        // started.
        reStartIntent.putExtra("position",Integer.parseInt(info.getKaoti_position()));
        reStartIntent.putExtra("name", info.getKaotiName());
        reStartIntent.putExtra("urls", info.getKaotiUrls());
        reStartIntent.putExtra("fileSizes", info.getAllSize());
        getActivity().startService(reStartIntent);
    }

    /**
     * Each URL has up to three files: the amr copy, the play file, and the play file's ".temp"
     * partial.
     */
    private void deleteFiles(DeInfo info) {  //删除文件
        String[] urls = info.getKaotiUrls();
        String name = info.getKaotiName();
        for (String url : urls) {
            DeleteFolder(CheckState.amrPath(url,name), CheckState.getPlayfilePath(url,name), CheckState.getPlayfilePath(url,name) + ".temp");
        }
    }

    private void updateDeleteSql(DeInfo info) {  //删除数据库
        String kaoti_type = info.getKaotiType();
        db = helper.getWritableDatabase();
        String DELETE_INFO = "Delete From downloaded Where kaoti_type=?";
        db.execSQL(DELETE_INFO, new String[]{kaoti_type});
        db.close();
    }

    /**
     * Only existing regular files are deleted. Directories and missing paths are skipped, and the
     * delete result is not checked.
     */
    private void DeleteFolder(String... filePath) {
        for (String aFilePath : filePath) {
            File file = new File(aFilePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }
    }

    private void showAskUserIsDeleteAll() {  // 清空做提醒

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(),R.layout.dialog_show,null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        tv_title.setText("是否清空当前下载中条目？");
        bt_positive.setText("否");
        bt_negative.setText("是");
        // Declining resumes all rows, undoing the pauseAll that ran before the dialog opened.
        bt_positive.setOnClickListener(v -> {
            reStartAll();
            isDownloading = true;
            alertDialog.dismiss();
        });

        // Confirming deletes every row and its files, then refreshData rebuilds the list from what
        // remains in the table.
        bt_negative.setOnClickListener(v -> {
            int len = infos.size();
            for (int i = 0 ; i < len ; i ++){
                DeInfo info = infos.get(i);
                updateDeleteSql(info);
                deleteFiles(info);
            }
            isDownloading = false;
            alertDialog.dismiss();
            refreshData();
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Rebuilds infos from the downloaded table instead of editing the old list, so rows removed
     * above drop out and any others still stored come back.
     */
    private void refreshData(){
        infos = new ArrayList<>();
        db = helper.getWritableDatabase();
        // Columns are read by position from 1 to 12, and column 0 is unused, so the table's column
        // order must match these indexes.
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        try {
        if (cursor.getCount() != 0){
            while (cursor.moveToNext()){
                DeInfo deInfo = new DeInfo();
                String id = cursor.getString(1);
                String name = cursor.getString(2);
                String type = cursor.getString(3);
                String image = cursor.getString(4);
                String flag = cursor.getString(5);
                // Stored lists end with a separator that is cut off before splitting: "u1,u2,"
                // becomes "u1,u2" and then two URLs. An empty value makes substring throw.
                String url = cursor.getString(6).substring(0,cursor.getString(6).length() - 1);
                String date = cursor.getString(7);
                String[] size = cursor.getString(8).substring(0,cursor.getString(8).length() - 1).split(",");
                String stateToken = cursor.getString(9);
                String kaotiJson = cursor.getString(10);
                String kaoti_position = cursor.getString(11);
                String kaoti_grade = cursor.getString(12);

                String[] urls = url.split(",");

                deInfo.setKaotiId(id);
                deInfo.setKaotiName(name);
                deInfo.setKaotiType(type);
                deInfo.setKaitiImage(image);
                deInfo.setKaotiFlag(flag);
                deInfo.setKaotiUrls(urls);
                deInfo.setKaotiDate(date);
                // Progress is not read from the table, so it restarts at "0" until the next
                // broadcast arrives.
                deInfo.setKaotiProgress("0");
                deInfo.setAllSize(size);
                deInfo.setKaotiState(stateToken);
                deInfo.setKaotiJson(kaotiJson);
                deInfo.setKaoti_position(kaoti_position);
                deInfo.setKaoti_grade(kaoti_grade);
                // Rows whose files check as 2, the same value the receiver treats as finished, are
                // left out.
                int state = CheckState.checkState(urls, name);
                if (state != 2 ){
                    infos.add(deInfo);
                }
            }
        }
        } finally {
        cursor.close();
        db.close();
        }
        // The views are redrawn only when an adapter and list view already exist. A screen that
        // started empty, and so never made an adapter, keeps its current views.
        if (adapter != null && lv_downloading != null){
            setDownloadingAdapter();
        }
    }
}
