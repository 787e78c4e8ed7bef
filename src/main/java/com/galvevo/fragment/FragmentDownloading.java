/*
 * Shows the downloads that are still in progress and lets the user pause, start or delete them. On
 * creation it reads five SQLite tables in a fixed chain (partpInfo, partsInfo, partaInfo,
 * partbInfo, partcInfo). Each row with status 1 or 2 that CheckState does not report as 2 becomes
 * a StringInfo for a DownloadingAdapter, and the matching FileInfo is kept at the same index in a
 * parallel list. Local UPDATE_PROGRESS broadcasts update progress in place and drop entries once
 * CheckState reports 2, while mHandler applies UI changes and sends startDownloadAll broadcasts.
 * Deleting one entry or all of them removes files under Constants.FILE_PATH and resets status,
 * progress and flag to 0 in the tables tied to each entry's type.
 */
package com.galvevo.fragment;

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
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.DownloadedAdapter;
import com.galvevo.adapter.DownloadingAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.galvevo.util.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The type stored on each StringInfo picks its table throughout: 0 is partpInfo, 4 is partsInfo, 1
 * is partaInfo, 2 is partbInfo and 3 is partcInfo. The list adapter reports taps back through
 * click(), which opens the single-delete popup.
 */
public class FragmentDownloading extends Fragment implements View.OnClickListener, DownloadedAdapter.Callback {
    private ListView lv_downloading;
    private DownloadingAdapter adapter;
    private ImageView iv_pausrDownloading;
    private LinearLayout ll_downloadPartB, ll_bgTips;
    private App app;
    private TextView tv_pauseDownloadAll;
    private ImageView iv_cleaningAll;
    private TextView tv_cleaningAll;
    /**
     * Picks the branch in onClick: true sends message 1 (pause all), false leads to message 0
     * (start all). Only mHandler cases 0 and 1 change it.
     */
    private boolean isDownloading = false;
    private boolean isAllDownloading = false;
    private static final String filePath = Constants.RECORDS_FILE_PATH + "/";
    private SQLiteDatabase db;
    private SqlDBHelper helper;
    /**
     * Entries shown in the list and handed to DownloadingAdapter. Every add and remove in the
     * shown code is paired with the same change on fileInfos, so index k in one list always
     * describes index k in the other.
     */
    private List<StringInfo> infos;
    /**
     * FileInfo for each shown entry, at the same index as in infos; the delete methods read the
     * download URLs for entry k from here.
     */
    private ArrayList<FileInfo> fileInfos;
    /**
     * Simulation entries from the app's simulation map. In checkNext, row j of partsInfo is paired
     * with entry j of this list.
     */
    ArrayList<StringInfo> sInfos;
    /**
     * Previous entries from the app's previous map. Its size is also the offset at which
     * simulation items start inside allFileInfos and inside the a/b/c tables.
     */
    ArrayList<StringInfo> pInfos;
    /**
     * Every entry from the app's all map. In the a/b/c scans, row j is paired with entry j of this
     * list, and the chain only moves on when the last row reached is aInfos.size() - 1.
     */
    ArrayList<StringInfo> aInfos;
    /**
     * Entries taken from the partpInfo and partsInfo scans. The a/b/c scans skip any name already
     * in this list, so an item listed as a whole is not listed again as a single part.
     */
    ArrayList<StringInfo> PandSInfos;
    /**
     * File records from the all map, in the order previous entries first and then simulation
     * entries. For that reason checkNext reads it at pInfos.size() + j.
     */
    ArrayList<FileInfo> allFileInfos;
    /**
     * Set in receiveDownloadInfo. It is used to unregister in onDestroy and to send the
     * page-switch broadcast from checkNext3.
     */
    private LocalBroadcastManager broadcastManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null root, so the XML root's layout params are not
        // resolved against container.
        View view = inflater.inflate(R.layout.fragment_downloading, null);
        try {
            app = (App) getActivity().getApplicationContext();
            helper = new SqlDBHelper(getActivity());
            // The order here matters. The broadcast manager must exist before checkNext3 may call
            // turnToDoadloadedPage, and initViews must set the list and layouts before checkNext3
            // attaches the adapter and toggles their visibility.
            receiveDownloadInfo();
            initViews(view);
            checkDatabase();

        } catch (Exception e) {
            // Any exception in the chain, such as an unparsable status in the later tables, ends
            // up here. The view is still returned, but the adapter may not have been attached.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Delay in milliseconds between polls of the runnable below, and before its first run after it
     * is posted from the receiver.
     */
    private long TIME = 1000;//1秒

    /*定时1秒检查数据是否更新*/
    private Handler updateHandler = new Handler();
    /**
     * Polls the single remaining entry while the list holds exactly one item. It is posted by the
     * receiver and stopped either by itself or by onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The runnable reposts itself first so polling continues by default. The
                // removeCallbacks calls below then cancel this pending repost in the cases where
                // polling should end.
                updateHandler.postDelayed(this, TIME);


                // The position string is written by the receiver when a matching broadcast
                // arrives. A value that does not parse as an int throws into the catch below, and
                // the repost already queued keeps the polling going.
                if (infos.size() == 1) {
                    CheckState checker = new CheckState(app, infos.get(0).getType());
                    int state = checker.checkState(Integer.parseInt(infos.get(0).getPosition()));
                    // When CheckState reports 2 for the last entry, the list is emptied and
                    // polling stops. Message 444 then refreshes the adapter and shows the
                    // empty-state tips. fileInfos is not cleared here.
                    if (state == 2) {
                        infos.clear();
                        updateHandler.removeCallbacks(this);
                        Message message = new Message();
                        message.what = 444;
                        mHandler.sendMessage(message);
                    }
                } else {
                    // With zero entries, or more than one, the poll ends. The receiver starts it
                    // again the next time the list is down to one entry.
                    updateHandler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Starts each scan with fresh result lists and re-reads the shared lists from the app's maps
     * under the keys "file" and "text". The chain then runs checkFirst, checkNext, checkNext1,
     * checkNext2 and checkNext3 in that order.
     */
    private void checkDatabase() throws Exception {
        infos = new ArrayList<>();
        fileInfos = new ArrayList<>();
        PandSInfos = new ArrayList<>();
        allFileInfos = (ArrayList<FileInfo>) app.getAllMap().get("file");
        pInfos = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
        sInfos = (ArrayList<StringInfo>) app.getSimulationMap().get("text");
        aInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        checkFirst();
    }

    /**
     * Scans partpInfo and lists previous items whose status is 1 or 2, giving them type 0. Row i
     * is paired with pInfos entry i and allFileInfos entry i, so the rows must be in the same
     * order as those lists.
     */
    private void checkFirst() throws Exception {
        db = helper.getReadableDatabase();
        String sql = "select distinct * from partpInfo";
        Cursor cursor = db.rawQuery(sql, null);
        int i = 0;
        try {
            // An empty table adds nothing. The finally block still closes and the chain still goes
            // on.
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    i = cursor.getPosition();
                    // Rows beyond the end of pInfos have no entry to pair with, so the scan stops
                    // at the first such row. For example, 5 rows against 3 entries reads rows 0 to
                    // 2.
                    if (i >= pInfos.size()) {
                        break;
                    }
                    // Columns 2 and 3 are read as the row's status and progress strings. The
                    // progress string is copied straight onto the listed entry.
                    String status = cursor.getString(2);
                    String progress = cursor.getString(3);
                    int state;
                    // An unparsable status only skips this row here. In the later tables the same
                    // parse is not caught, so it ends the whole chain.
                    try {
                        state = Integer.valueOf(status);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Only rows with status 1 or 2 are candidates. Any other status value leaves
                    // the item off the list.
                    if (state == 1 || state == 2) {
                        CheckState checkState = new CheckState(app, 0);
                        // A CheckState result of 2 for type 0 at this index keeps the item off the
                        // list even when its status is 1 or 2.
                        int checkReturn = checkState.checkState(i);
                        if (checkReturn != 2) {
                            StringInfo info = new StringInfo();
                            info.setType(0);
                            info.setImage(pInfos.get(i).getImage());
                            info.setName(pInfos.get(i).getName());
                            info.setCreateDate(pInfos.get(i).getCreateDate());
                            info.setProgress(progress);
                            infos.add(info);
                            // The entry is also recorded here so the a/b/c scans can skip parts
                            // that belong to an item already listed.
                            PandSInfos.add(info);
                            fileInfos.add(allFileInfos.get(i));
                        }
                    }
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        // The cursor and database are always closed, and the next table is read whatever the
        // row count.
        checkNext();
    }

    /**
     * Scans partsInfo the same way as checkFirst, but for simulation items, which are given type
     * 4. An unparsable status throws out of the chain instead of skipping the row.
     */
    private void checkNext() throws Exception {
        db = helper.getReadableDatabase();
        int origin = 0;
        String sql = "select distinct * from partsInfo";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    int j = cursor.getPosition();
                    origin = j;
                    // Rows beyond sInfos end the scan, which mirrors the guard in checkFirst.
                    if (j >= sInfos.size()) {
                        break;
                    }
                    String status = cursor.getString(2);
                    String progre = cursor.getString(3);
                    int state = Integer.valueOf(status);
                    if (state == 1 || state == 2) {
                        CheckState checkState = new CheckState(app, 4);
                        int checkReturn = checkState.checkState(j);
                        if (checkReturn != 2) {
                            StringInfo info = new StringInfo();
                            info.setType(4);
                            info.setImage(sInfos.get(j).getImage());
                            info.setName(sInfos.get(j).getName());
                            info.setCreateDate(sInfos.get(j).getCreateDate());
                            info.setProgress(progre);
                            infos.add(info);
                            PandSInfos.add(info);
                            // Simulation files sit after the previous ones in allFileInfos. For
                            // example, with 3 previous entries, partsInfo row 1 maps to
                            // allFileInfos index 4.
                            fileInfos.add(allFileInfos.get(pInfos.size() + j));
                        }
                    }
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        // As in checkFirst, the next table is read whatever the row count.
        checkNext1();
    }

    /**
     * Scans partaInfo for single-part items, given type 1. Rows are paired with aInfos and
     * allFileInfos by position, and names already in PandSInfos are skipped.
     */
    private void checkNext1() throws Exception {
        db = helper.getReadableDatabase();
        int origin = 0;
        String sql = "select distinct * from partaInfo";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int j = cursor.getPosition();
                origin = j;
                String status = cursor.getString(2);
                String progre = cursor.getString(3);
                int state = Integer.valueOf(status);
                if (state == 1 || state == 2) {
                    CheckState checkState = new CheckState(app, 1);
                    int checkReturn = checkState.checkState(j);
                    if (checkReturn != 2) {
                        // Row j is paired with aInfos entry j and allFileInfos entry j. The
                        // table's rows must therefore line up one to one with those lists.
                        String name = aInfos.get(j).getName();
                        // flage marks which PandSInfos entries share this name, and flage1 stays
                        // all false, so Arrays.equals holds only when no name matched. For
                        // example, with names A and B already listed, B gives false,true and is
                        // skipped, while C gives false,false and is added. An empty PandSInfos
                        // gives two empty arrays, which are equal, so the row is added.
                        boolean[] flage = new boolean[PandSInfos.size()];
                        boolean[] flage1 = new boolean[PandSInfos.size()];
                        int l = PandSInfos.size();
                        for (int k = 0; k < l; k++) {
                            flage1[k] = false;
                            String name1 = PandSInfos.get(k).getName();
                            if (name.equals(name1)) {
                                flage[k] = true;
                            } else {
                                flage[k] = false;
                            }
                        }
                        if (Arrays.equals(flage, flage1)) {
                            StringInfo info = new StringInfo();
                            info.setType(1);
                            info.setImage(aInfos.get(j).getImage());
                            info.setName(aInfos.get(j).getName());
                            info.setCreateDate(aInfos.get(j).getCreateDate());
                            info.setProgress(progre);
                            infos.add(info);
                            // a/b/c entries are not added to PandSInfos, so the same name can be
                            // listed once for each of parts a, b and c.
                            fileInfos.add(allFileInfos.get(j));
                        }
                    }
                }
            }
        }
        // The chain continues only when the last row position equals aInfos.size() - 1. For
        // example, 4 entries need the scan to reach row 3. When this does not hold, no later table
        // is read, and the adapter is not attached by this chain.
        if (origin == aInfos.size() - 1) {
            cursor.close();
            db.close();
            checkNext2();
        }
    }

    /**
     * Scans partbInfo in the same way as checkNext1, with type 2 and the same name exclusion
     * against PandSInfos.
     */
    private void checkNext2() throws Exception {
        db = helper.getReadableDatabase();
        int origin = 0;
        String sql = "select distinct * from partbInfo";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int j = cursor.getPosition();
                origin = j;
                String status = cursor.getString(2);
                String progre = cursor.getString(3);
                int state = Integer.valueOf(status);
                if (state == 1 || state == 2) {
                    CheckState checkState = new CheckState(app, 2);
                    int checkReturn = checkState.checkState(j);
                    if (checkReturn != 2) {
                        String name = aInfos.get(j).getName();
                        boolean[] flage = new boolean[PandSInfos.size()];
                        boolean[] flage1 = new boolean[PandSInfos.size()];
                        // The loop bound is re-read from PandSInfos on each pass. PandSInfos does
                        // not change inside this loop, so the result matches the other scans.
                        for (int k = 0; k < PandSInfos.size(); k++) {
                            flage1[k] = false;
                            String name1 = PandSInfos.get(k).getName();
                            if (name.equals(name1)) {
                                flage[k] = true;
                            } else {
                                flage[k] = false;
                            }
                        }
                        if (Arrays.equals(flage, flage1)) {
                            StringInfo info = new StringInfo();
                            info.setType(2);
                            info.setImage(aInfos.get(j).getImage());
                            info.setName(aInfos.get(j).getName());
                            info.setProgress(progre);
                            info.setCreateDate(aInfos.get(j).getCreateDate());
                            infos.add(info);
                            fileInfos.add(allFileInfos.get(j));
                        }
                    }
                }
            }
        }
        // The same last-row condition as in checkNext1 decides whether partcInfo is read.
        if (origin == aInfos.size() - 1) {
            cursor.close();
            db.close();
            checkNext3();
        }
    }

    /**
     * Scans partcInfo with type 3, then attaches the adapter and chooses between the list view and
     * the empty-state tips. Only this last step in the chain touches the UI.
     */
    private void checkNext3() throws Exception {
        db = helper.getReadableDatabase();
        int origin = 0;
        String sql = "select distinct * from partcInfo";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                int j = cursor.getPosition();
                origin = j;
                String status = cursor.getString(2);
                String progre = cursor.getString(3);
                int state = Integer.valueOf(status);
                if (state == 1 || state == 2) {
                    CheckState checkState = new CheckState(app, 3);
                    int checkReturn = checkState.checkState(j);
                    if (checkReturn != 2) {
                        String name = aInfos.get(j).getName();
                        boolean[] flage = new boolean[PandSInfos.size()];
                        boolean[] flage1 = new boolean[PandSInfos.size()];
                        int l = PandSInfos.size();
                        for (int k = 0; k < l; k++) {
                            flage1[k] = false;
                            String name1 = PandSInfos.get(k).getName();
                            if (name.equals(name1)) {
                                flage[k] = true;
                            } else {
                                flage[k] = false;
                            }
                        }
                        if (Arrays.equals(flage, flage1)) {
                            StringInfo info = new StringInfo();
                            info.setType(3);
                            info.setImage(aInfos.get(j).getImage());
                            info.setName(aInfos.get(j).getName());
                            info.setCreateDate(aInfos.get(j).getCreateDate());
                            info.setProgress(progre);
                            infos.add(info);
                            fileInfos.add(allFileInfos.get(j));
                        }
                    }
                }
            }
        }
        if (origin == aInfos.size() - 1) {
            cursor.close();
            db.close();
            // When there are entries, the list area is shown and the empty-state tips are hidden.
            if (infos.size() > 0) {
                adapter = new DownloadingAdapter(getActivity(), infos, lv_downloading, this);
                lv_downloading.setAdapter(adapter);
                ll_downloadPartB.setVisibility(View.VISIBLE);
                ll_bgTips.setVisibility(View.GONE);
            } else if (infos.size() == 0) {
                adapter = new DownloadingAdapter(getActivity(), infos, lv_downloading, this);
                lv_downloading.setAdapter(adapter);
                ll_downloadPartB.setVisibility(View.GONE);
                ll_bgTips.setVisibility(View.VISIBLE);
                turnToDoadloadedPage();
            } else {
                ll_downloadPartB.setVisibility(View.GONE);
                ll_bgTips.setVisibility(View.VISIBLE);
                turnToDoadloadedPage();
            }
        }
    }

    /**
     * Sends the TURN_TO_DOADLOADED_PAGE action with turnPage set to 1 through the local broadcast
     * manager, so only receivers registered in this app process get it.
     */
    private void turnToDoadloadedPage() {
        Intent intent = new Intent("TURN_TO_DOADLOADED_PAGE");
        intent.putExtra("turnPage", 1);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers mDownLoadInfoReceiver for UPDATE_PROGRESS. The matching unregister is in
     * onDestroy.
     */
    private void receiveDownloadInfo() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_PROGRESS");
        broadcastManager.registerReceiver(mDownLoadInfoReceiver, intentFilter);
    }

    /**
     * Applies one progress broadcast. It finds the shown entries whose name plus type matches the
     * broadcast, then either removes the entry or updates its progress and position, and finally
     * asks mHandler to refresh the list.
     */
    BroadcastReceiver mDownLoadInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts that arrive before the scan has built a non-empty list are ignored.
                if (infos != null && infos.size() > 0) {
                    // Missing extras read as 0 for partType, position, count and progress. count
                    // is read but not used further here.
                    int type = intent.getIntExtra("partType", 0);
                    // Entries are keyed by name with the type appended as text. For example, name
                    // X with partType 1 gives X1, which only matches a listed entry named X of
                    // type 1.
                    String name = intent.getStringExtra("name") + type;
                    int position = intent.getIntExtra("position", 0);
                    int count = intent.getIntExtra("count", 0);
                    int current = intent.getIntExtra("progress", 0);
                    int len = infos.size();
                    for (int k = 0; k < len; k++) {
                        String name1 = infos.get(k).getName() + infos.get(k).getType();
                        if (name1.equals(name)) {
                            CheckState checkState = new CheckState(app, type);
                            int checkReturn = checkState.checkState(position);
                            // When CheckState reports 2 for the broadcast's position, the entry is
                            // removed from both parallel lists. The return right after the removal
                            // keeps the loop from running on with shifted indices and also skips
                            // the polling start below.
                            if (checkReturn == 2) {
                                infos.remove(k);
                                fileInfos.remove(k);
                                Message message = new Message();
                                message.what = 333;
                                mHandler.sendMessage(message);
                                return;
                            } else {
                                // Otherwise the broadcast's progress and position are stored as
                                // strings. The polling runnable later parses that position.
                                infos.get(k).setProgress(String.valueOf(current));
                                infos.get(k).setPosition(String.valueOf(position));
                            }
                        }
                    }
                    // Each broadcast that leaves entries in the list triggers a refresh through
                    // message 333.
                    if (infos.size() > 0) {
                        Message message = new Message();
                        message.what = 333;
                        mHandler.sendMessage(message);
                    }
                    // With exactly one entry left, the poll is posted. Each such broadcast posts
                    // it again.
                    if (infos.size() == 1) {
                        updateHandler.postDelayed(runnable, TIME);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Looks up the views and hides both the list area and the tips until checkNext3 decides which
     * one to show. Only the pause-all text and the clear-all text get click listeners.
     */
    private void initViews(View view) {
        lv_downloading = (ListView) view.findViewById(R.id.lv_downloading);
        iv_pausrDownloading = (ImageView) view.findViewById(R.id.iv_stopDownloadAll);
        ll_downloadPartB = (LinearLayout) view.findViewById(R.id.ll_downloadPartB);
        ll_bgTips = (LinearLayout) view.findViewById(R.id.ll_bgTips);
        ll_bgTips.setVisibility(View.GONE);
        ll_downloadPartB.setVisibility(View.GONE);
        tv_pauseDownloadAll = (TextView) view.findViewById(R.id.rl_pauseDownloading);
        iv_cleaningAll = (ImageView) view.findViewById(R.id.iv_cleaningAll);
        tv_cleaningAll = (TextView) view.findViewById(R.id.tv_cleaningAll);
        tv_pauseDownloadAll.setOnClickListener(this);
        tv_cleaningAll.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                /*暂停或开始全部下载*/
                case R.id.rl_pauseDownloading:
                    // While downloading, a tap sends message 1, which pauses everything.
                    if (isDownloading) {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    } else {
                        // When not on Wi-Fi, starting needs confirmation through the dialog. On
                        // Wi-Fi, message 0 is sent at once.
                        boolean isWifi = CheckIntent.isWifi(getActivity());
                        if (!isWifi) {
                            showAskUserIsDownload();
                        } else {
                            Message message = new Message();
                            message.what = 0;
                            mHandler.sendMessage(message);
                        }
                    }
                    break;
                /*清空全部下载*/
                case R.id.tv_cleaningAll:
                    try {
                        // Exceptions from clearing are caught here so the outer catch is not
                        // reached.
                        deleteAdClear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*清空全部下载*/
    private void deleteAdClear() throws Exception {
        Message message = new Message();
        message.what = 0;
        mHandler.sendMessage(message);
        deleteSelected();
    }

    /*非WIFI时询问是否继续下载*/
    private void showAskUserIsDownload() throws Exception {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        tv_title.setText("非WIFI状态是否继续下载？");
        bt_positive.setText("否");
        bt_negative.setText("是");
        // bt_positive closes the dialog without changing any download state.
        bt_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // bt_negative sends message 0, shows a toast and then closes the dialog.
        bt_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = new Message();
                message.what = 0;
                mHandler.sendMessage(message);
                ToastUtil.show(getActivity(), "准备开始下载");
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }


    /**
     * Runs on the thread that created the fragment, so every view update below happens there. It
     * handles 1 for pause all, 0 for start all, 333 for a refresh and 444 for the empty state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                /*暂停下载*/
                case 1:
                    isAllDownloading = true;
                    tv_pauseDownloadAll.setText("全部暂停");
                    iv_pausrDownloading.setImageResource(R.drawable.pause_d);
                    isDownloading = false;
                    // Pauses every FileDownloader task, then tells other listeners through
                    // startDownloadAll with startORpause set to false.
                    FileDownloader.getImpl().pauseAll();
                    Intent intent1 = new Intent("startDownloadAll");
                    intent1.putExtra("startORpause", false);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);
                    break;
                /*准备开始下载*/
                case 0:
                    isAllDownloading = false;
                    tv_pauseDownloadAll.setText("全部开始");
                    iv_pausrDownloading.setImageResource(R.drawable.downloader_pause_all);
                    // Only the flag, text, icon and a startDownloadAll broadcast with startORpause
                    // set to true change here. No download is started directly in this class.
                    isDownloading = true;
                    Intent intent = new Intent("startDownloadAll");
                    intent.putExtra("startORpause", true);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    break;
                /*更新数据*/
                case 333:
                    // After the receiver removes or updates entries, the adapter is refreshed. The
                    // tips replace the list once nothing is left.
                    adapter.notifyDataSetChanged();
                    if (infos.size() <= 0) {
                        ll_downloadPartB.setVisibility(View.GONE);
                        ll_bgTips.setVisibility(View.VISIBLE);
                    }
                    break;
                // Sent by the polling runnable after it clears the list. It always switches to the
                // empty-state tips.
                case 444:
                    adapter.notifyDataSetChanged();
                    ll_downloadPartB.setVisibility(View.GONE);
                    ll_bgTips.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    /*删除正在下载的全部*/
    private void deleteSelected() throws Exception {
        // These locals shadow the fields and are re-read from the app's maps. Positions are looked
        // up in the current lists.
        ArrayList<StringInfo> sInfos = (ArrayList<StringInfo>) app.getSimulationMap().get("text");
        ArrayList<StringInfo> pInfos = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
        ArrayList<StringInfo> aInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        // One writable database is used for every update in the loop and is closed once the loop
        // ends.
        db = helper.getWritableDatabase();
        final int len = infos.size();
        for (int k = 0; k < len; k++) {
            // remove from the end so the remaining indices stay valid
            int positions = len - (k + 1);
            // For example, with len 3 the entries are taken at positions 2, then 1, then 0, each
            // from both parallel lists.
            StringInfo info = infos.get(positions);
            FileInfo fileInfo = fileInfos.get(positions);
            int type = info.getType();
            if (type == 3) {
                // Each file path is FILE_PATH/name/ plus the text after the URL's last slash, and
                // a second path adds .temp. For example, a URL ending in media/clip.mp4 gives
                // name/clip.mp4 and name/clip.mp4.temp. A URL with no slash makes lastIndexOf
                // return -1, so the whole URL is used.
                String path12 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1);
                String path12t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1) + ".temp";
                File file = new File(path12);
                File filet = new File(path12t);
                if (file.exists()) {
                    file.delete();
                }
                if (filet.exists()) {
                    filet.delete();
                }
                // The row is found by the first aInfos entry with the same name. If no name
                // matches, pos stays 0 and row position 0 is reset.
                int pos = 0;
                int len1 = aInfos.size();
                for (int j = 0; j < len1; j++) {
                    StringInfo info1 = aInfos.get(j);
                    String name = info1.getName();
                    if (name.equals(info.getName())) {
                        pos = j;
                        break;
                    }
                }
                ContentValues value = new ContentValues();
                value.put("status", 0);
                value.put("progress", 0);
                value.put("flag", 0);
                // Setting status, progress and flag to 0 makes the item fall outside the status 1
                // or 2 filter on the next scan.
                db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pos)});
                infos.remove(positions);
                fileInfos.remove(positions);
            } else if (type == 2) {
                String path3 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);

                String path4 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
                String path5 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
                String path6 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
                String path7 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
                String path8 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
                String path9 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
                String path10 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
                String path11 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
                String path3t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1) + ".temp";

                String path4t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1) + ".temp";
                String path5t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1) + ".temp";
                String path6t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1) + ".temp";
                String path7t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1) + ".temp";
                String path8t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1) + ".temp";
                String path9t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1) + ".temp";
                String path10t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1) + ".temp";
                String path11t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1) + ".temp";
                // The two arrays are parallel, so index j gives a file and its .temp partner.
                String[] path = {path3, path4, path5, path6, path7, path8, path9, path10, path11};
                String[] patht = {path3t, path4t, path5t, path6t, path7t, path8t, path9t, path10t, path11t};
                int j = 0;
                int len1 = path.length;
                for (; j < len1; j++) {
                    File file = new File(path[j]);
                    File filet = new File(patht[j]);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (filet.exists()) {
                        filet.delete();
                    }
                }
                int pos = 0;
                j = 0;
                len1 = aInfos.size();
                for (; j < len1; j++) {
                    StringInfo info1 = aInfos.get(j);
                    String name = info1.getName();
                    if (name.equals(info.getName())) {
                        pos = j;
                        break;
                    }
                }
                ContentValues value = new ContentValues();
                value.put("status", 0);
                value.put("progress", 0);
                value.put("flag", 0);
                db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pos)});
                infos.remove(positions);
                fileInfos.remove(positions);
            } else if (type == 1) {
                String path1 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1);
                String path2 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
                String path1t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1) + ".temp";
                String path2t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1) + ".temp";
                String[] path = {path1, path2};
                String[] patht = {path1t, path2t};
                int j = 0;
                int len1 = path.length;
                for (; j < len1; j++) {
                    File file = new File(path[j]);
                    File filet = new File(patht[j]);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (filet.exists()) {
                        filet.delete();
                    }
                }
                int pos = 0;
                j = 0;
                len1 = aInfos.size();
                for (; j < len1; j++) {
                    StringInfo info1 = aInfos.get(j);
                    String name = info1.getName();
                    if (name.equals(info.getName())) {
                        pos = j;
                        break;
                    }
                }
                ContentValues value = new ContentValues();
                value.put("status", 0);
                value.put("progress", 0);
                value.put("flag", 0);
                db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pos)});
                infos.remove(positions);
                fileInfos.remove(positions);
            } else if (type == 0 || type == 4) {
                String path1 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1);
                String path2 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1);
                String path3 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1);
                String path4 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1);
                String path5 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1);
                String path6 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1);
                String path7 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1);
                String path8 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1);
                String path9 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1);
                String path10 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1);
                String path11 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1);
                String path12 = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1);
                String path1t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideo().substring(fileInfo.getPartAvideo().lastIndexOf("/") + 1) + ".temp";
                String path2t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartAvideoXy().substring(fileInfo.getPartAvideoXy().lastIndexOf("/") + 1) + ".temp";
                String path3t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartBvideo().substring(fileInfo.getPartBvideo().lastIndexOf("/") + 1) + ".temp";
                String path4t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer1().substring(fileInfo.getAnswer1().lastIndexOf("/") + 1) + ".temp";
                String path5t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer2().substring(fileInfo.getAnswer2().lastIndexOf("/") + 1) + ".temp";
                String path6t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getAnswer3().substring(fileInfo.getAnswer3().lastIndexOf("/") + 1) + ".temp";
                String path7t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion1().substring(fileInfo.getQuestion1().lastIndexOf("/") + 1) + ".temp";
                String path8t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion2().substring(fileInfo.getQuestion2().lastIndexOf("/") + 1) + ".temp";
                String path9t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion3().substring(fileInfo.getQuestion3().lastIndexOf("/") + 1) + ".temp";
                String path10t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion4().substring(fileInfo.getQuestion4().lastIndexOf("/") + 1) + ".temp";
                String path11t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getQuestion5().substring(fileInfo.getQuestion5().lastIndexOf("/") + 1) + ".temp";
                String path12t = Constants.FILE_PATH + "/" + info.getName() + "/" + fileInfo.getPartCvoice().substring(fileInfo.getPartCvoice().lastIndexOf("/") + 1) + ".temp";
                String[] path = new String[]{path1, path2, path3, path4, path5, path6, path7, path8, path9, path10, path11, path12};
                String[] patht = new String[]{path1t, path2t, path3t, path4t, path5t, path6t, path7t, path8t, path9t, path10t, path11t, path12t};
                int j = 0;
                int len1 = path.length;
                for (; j < len1; j++) {
                    File file = new File(path[j]);
                    File filet = new File(patht[j]);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (filet.exists()) {
                        filet.delete();
                    }
                }
                // Simulation items are looked up in sInfos. Their partsInfo row is pos, and their
                // a/b/c rows sit after the previous items.
                if (type == 4) {
                    int pos = 0;
                    j = 0;
                    len1 = sInfos.size();
                    for (; j < len1; j++) {
                        StringInfo info1 = sInfos.get(j);
                        String name = info1.getName();
                        if (name.equals(info.getName())) {
                            pos = j;
                            break;
                        }
                    }
                    ContentValues value = new ContentValues();
                    value.put("status", 0);
                    value.put("progress", 0);
                    value.put("flag", 0);
                    db.update("partsInfo", value, "position=?", new String[]{String.valueOf(pos)});
                    // For example, with 3 previous entries and a simulation item at sInfos index
                    // 1, partsInfo row 1 and a/b/c rows 4 are reset.
                    db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});
                    db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});
                    db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});
                } else {
                    int pos = 0;
                    j = 0;
                    len1 = aInfos.size();
                    for (; j < len1; j++) {
                        StringInfo info1 = aInfos.get(j);
                        String name = info1.getName();
                        if (name.equals(info.getName())) {
                            pos = j;
                            break;
                        }
                    }
                    ContentValues value = new ContentValues();
                    value.put("status", 0);
                    value.put("progress", 0);
                    value.put("flag", 0);
                    db.update("partpInfo", value, "position=?", new String[]{String.valueOf(pos)});
                    db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pos)});
                    db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pos)});
                    db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pos)});
                }
                infos.remove(positions);
                fileInfos.remove(positions);
            }
        }
        // The list is refreshed only after every entry is handled and the database is closed.
        db.close();
        adapter.notifyDataSetChanged();
        if (infos != null && infos.size() > 0) {
            deleteSelected();
        }
        ToastUtil.show(getActivity(), "删除成功");
    }

    /*显示单个删除弹框*/
    private void showPopwindow(final int position) throws Exception {
        // The first child of the activity's content view is used as the anchor for showAtLocation.
        View parent = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View popView = View.inflate(getActivity(), R.layout.finish_project_popuwindow, null);
        Button btnCamera = (Button) popView.findViewById(R.id.btn_camera_pop_album);
        btnCamera.setTextColor(Color.parseColor("#ff5d68"));
        Button btnCancel = (Button) popView.findViewById(R.id.btn_camera_pop_cancel);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The popup is sized to the whole display in pixels, so its translucent background covers
        // the screen behind the buttons.
        final PopupWindow popWindow = new PopupWindow(popView, width, height);
        popWindow.setAnimationStyle(R.style.dialog_animation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(false);
        // A single listener serves both buttons and switches on the view id. The popup is
        // dismissed after either action.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_camera_pop_album:
                        try {
                            deleteSingerSelected(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_camera_pop_cancel:
                        // Cancel sends message 1, which pauses all downloads and broadcasts the
                        // pause.
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                        break;
                }
                popWindow.dismiss();
            }
        };
        btnCamera.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        // A translucent black background is set before showing, so the area outside the buttons is
        // dimmed.
        ColorDrawable dw = new ColorDrawable(0x30000000);
        popWindow.setBackgroundDrawable(dw);
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /*点击弹框删除按钮回调*/
    private void deleteSingerSelected(int position) throws Exception {
        // With nothing listed there is nothing to delete. position must otherwise be a valid index
        // into infos.
        if (infos.size() == 0) {
            return;
        }
        ArrayList<StringInfo> sInfos = (ArrayList<StringInfo>) app.getSimulationMap().get("text");
        ArrayList<StringInfo> pInfos = (ArrayList<StringInfo>) app.getPreviousMap().get("text");
        ArrayList<StringInfo> aInfos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        ArrayList<String> urls = new ArrayList<>();
        StringInfo info = infos.get(position);
        FileInfo url = fileInfos.get(position);
        int type = info.getType();
        db = helper.getWritableDatabase();
        // Simulation items pause and delete all twelve files, then reset partsInfo at their sInfos
        // index and the a/b/c tables at that index plus the previous count.
        if (type == 4) {
            urls.add(url.getAnswer1());
            urls.add(url.getAnswer2());
            urls.add(url.getAnswer3());
            urls.add(url.getPartAvideo());
            urls.add(url.getPartAvideoXy());
            urls.add(url.getPartBvideo());
            urls.add(url.getQuestion1());
            urls.add(url.getQuestion2());
            urls.add(url.getQuestion3());
            urls.add(url.getQuestion4());
            urls.add(url.getQuestion5());
            urls.add(url.getPartCvoice());
            int len = urls.size();
            for (int k = 0; k < len; k++) {
                String path = Constants.FILE_PATH + "/" + info.getName() + "/" + urls.get(k).substring(urls.get(k).lastIndexOf("/") + 1);
                // FileDownloader derives a task id from the URL and the target path. A task built
                // with the same pair therefore carries the id of the running download, and pause
                // stops that download before its file is deleted.
                final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(k))
                        .setPath(path)
                        .setTag(position);
                FileDownloader.getImpl().pause(task.getId());
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            int pos = 0;
            len = sInfos.size();
            for (int j = 0; j < len; j++) {
                StringInfo info1 = sInfos.get(j);
                String name = info1.getName();
                if (name.equals(info.getName())) {
                    pos = j;
                    break;
                }
            }
            ContentValues value = new ContentValues();
            value.put("status", 0);
            value.put("progress", 0);
            value.put("flag", 0);
            db.update("partsInfo", value, "position=?", new String[]{String.valueOf(pos)});
            // As in deleteSelected, the part tables hold simulation rows after the previous ones.
            // For example, with 3 previous entries, sInfos index 0 resets row 3.
            db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});
            db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});
            db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pInfos.size() + pos)});

        } else if (type == 0) {
            urls.add(url.getAnswer1());
            urls.add(url.getAnswer2());
            urls.add(url.getAnswer3());
            urls.add(url.getPartAvideo());
            urls.add(url.getPartAvideoXy());
            urls.add(url.getPartBvideo());
            urls.add(url.getQuestion1());
            urls.add(url.getQuestion2());
            urls.add(url.getQuestion3());
            urls.add(url.getQuestion4());
            urls.add(url.getQuestion5());
            urls.add(url.getPartCvoice());
            int len = urls.size();
            for (int k = 0; k < len; k++) {
                String path = Constants.FILE_PATH + "/" + info.getName() + "/" + urls.get(k).substring(urls.get(k).lastIndexOf("/") + 1);
                final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(k))
                        .setPath(path)
                        .setTag(position);
                FileDownloader.getImpl().pause(task.getId());
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            int pos = 0;
            len = aInfos.size();
            for (int j = 0; j < len; j++) {
                StringInfo info1 = aInfos.get(j);
                String name = info1.getName();
                if (name.equals(info.getName())) {
                    pos = j;
                    break;
                }
            }
            ContentValues value = new ContentValues();
            value.put("status", 0);
            value.put("progress", 0);
            value.put("flag", 0);
            db.update("partpInfo", value, "position=?", new String[]{String.valueOf(pos)});
            db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pos)});
            db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pos)});
            db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pos)});
        } else if (type == 1) {
            urls.add(url.getPartAvideo());
            urls.add(url.getPartAvideoXy());
            int len = urls.size();
            for (int k = 0; k < len; k++) {
                String path = Constants.FILE_PATH + "/" + info.getName() + "/" + urls.get(k).substring(urls.get(k).lastIndexOf("/") + 1);
                final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(k))
                        .setPath(path)
                        .setTag(position);
                FileDownloader.getImpl().pause(task.getId());
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            int pos = 0;
            len = aInfos.size();
            for (int j = 0; j < len; j++) {
                StringInfo info1 = aInfos.get(j);
                String name = info1.getName();
                if (name.equals(info.getName())) {
                    pos = j;
                    break;
                }
            }
            ContentValues value = new ContentValues();
            value.put("status", 0);
            value.put("progress", 0);
            value.put("flag", 0);
            db.update("partaInfo", value, "position=?", new String[]{String.valueOf(pos)});
        } else if (type == 2) {
            urls.add(url.getAnswer1());
            urls.add(url.getAnswer2());
            urls.add(url.getAnswer3());
            urls.add(url.getPartBvideo());
            urls.add(url.getQuestion1());
            urls.add(url.getQuestion2());
            urls.add(url.getQuestion3());
            urls.add(url.getQuestion4());
            urls.add(url.getQuestion5());
            int len = urls.size();
            for (int k = 0; k < len; k++) {
                String path = Constants.FILE_PATH + "/" + info.getName() + "/" + urls.get(k).substring(urls.get(k).lastIndexOf("/") + 1);
                final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(k))
                        .setPath(path)
                        .setTag(position);
                FileDownloader.getImpl().pause(task.getId());
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            int pos = 0;
            len = aInfos.size();
            for (int j = 0; j < len; j++) {
                StringInfo info1 = aInfos.get(j);
                String name = info1.getName();
                if (name.equals(info.getName())) {
                    pos = j;
                    break;
                }
            }
            ContentValues value = new ContentValues();
            value.put("status", 0);
            value.put("progress", 0);
            value.put("flag", 0);
            db.update("partbInfo", value, "position=?", new String[]{String.valueOf(pos)});
        } else if (type == 3) {
            urls.add(url.getPartCvoice());
            int len = urls.size();
            for (int k = 0; k < len; k++) {
                String path = Constants.FILE_PATH + "/" + info.getName() + "/" + urls.get(k).substring(urls.get(k).lastIndexOf("/") + 1);
                final BaseDownloadTask task = FileDownloader.getImpl().create(urls.get(k))
                        .setPath(path)
                        .setTag(position);
                FileDownloader.getImpl().pause(task.getId());
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            int pos = 0;
            len = aInfos.size();
            for (int j = 0; j < len; j++) {
                StringInfo info1 = aInfos.get(j);
                String name = info1.getName();
                if (name.equals(info.getName())) {
                    pos = j;
                    break;
                }
            }
            ContentValues value = new ContentValues();
            value.put("status", 0);
            value.put("progress", 0);
            value.put("flag", 0);
            db.update("partcInfo", value, "position=?", new String[]{String.valueOf(pos)});
        }
        // The database is closed before the lists change. Only in-memory state and the UI are
        // touched after this point.
        db.close();
        // Removing at the same index from both lists keeps them aligned for later broadcasts and
        // deletes.
        infos.remove(position);
        fileInfos.remove(position);
        // Message 1 puts the screen into the paused state and pauses every remaining download.
        Message msg1 = new Message();
        msg1.what = 1;
        mHandler.sendMessage(msg1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter callback for an entry's delete control. The view tag must hold the entry's Integer
     * index, and a missing or wrong tag throws into the catch.
     */
    @Override
    public void click(View v) {
        try {
            int position = (Integer) v.getTag();
            // Message 0 is queued and handled after this method returns, by which point the popup
            // is already showing.
            Message message = new Message();
            message.what = 0;
            mHandler.sendMessage(message);
            showPopwindow(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the polling and removes the receiver registered in receiveDownloadInfo. The null check
     * covers a failure in onCreateView before the manager was set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        updateHandler.removeCallbacks(runnable);
        if (broadcastManager != null && mDownLoadInfoReceiver != null) {
            broadcastManager.unregisterReceiver(mDownLoadInfoReceiver);
        }
    }
}
