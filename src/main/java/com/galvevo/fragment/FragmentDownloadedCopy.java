/*
 * Shows the downloaded question sets passed in as the "data" argument, opens the player activity
 * that matches each item, and lets the user delete items. Tapping a row opens a player activity
 * chosen by the last character of the item's type, and a tagged row view can start playback of
 * recordings or delete that one item. The "more" icon enters selection mode: the header swaps
 * views, the delete button grows from zero to its target height, and a Handler message rebuilds
 * the adapter with checkboxes. Deletion first collects the chosen indices, then asks for
 * confirmation in a popup, then removes database rows and files and reloads the list from the
 * downloaded table. A broadcast registered in onCreate and unregistered in onDestroy also triggers
 * a reload, and isChecking stops pull-to-refresh from starting a second reload before the list is
 * rebuilt.
 */
package com.galvevo.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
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
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.PlayProceBActivity;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.activity.TapePartActivity;
import com.galvevo.adapter.DownloadedAdapterCopy;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.DeInfo;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.Kaoti;
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
import com.galvevo.entity.PartC;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ObjectToJson;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.RefreshListView;

import java.io.File;
import java.util.ArrayList;

public class FragmentDownloadedCopy extends Fragment implements DownloadedAdapterCopy.CheckAllListener, View.OnClickListener, DownloadedAdapterCopy.Callback, RefreshListView.OnRefreshListener {
    // 已下载
    private RefreshListView lv_downloaded;
    // 显示的题目个数
    private TextView tv_countPartA;
    /**
     * Shown in place of the item count while selection mode is on; clicking it leaves selection
     * mode without deleting anything.
     */
    private TextView tv_allDownloadPartA;
    // 全选的父布局
    private LinearLayout ll_selectAllPartA;
    // 全选按钮
    private CheckBox cb_selectAllPartA;
    /**
     * Clicking this icon enters selection mode, but only when infos has at least one item.
     */
    private ImageView ib_moreImgPartA;
    // 删除选中
    private Button btn_downloadSelectedPartA;
    /**
     * One flag per infos index, written by the select-all checkbox and pushed into the adapter
     * through its static setter.
     */
    private SparseBooleanArray isCheckeds;

    /**
     * Empty-state layout, shown instead of the list when infos is null or empty.
     */
    private LinearLayout ll_bgTips;
    /**
     * Expanded height of the delete button: one fourteenth of the screen height, computed by
     * setButtonHight before any show or hide animation runs.
     */
    private int height;
    /**
     * Holds the most recent show or hide animation; each call replaces it with a new animator.
     */
    private ValueAnimator va;
    /**
     * Mirrors the select-all checkbox; also written by checkAll when the adapter reports a
     * selection change.
     */
    private boolean flag = false;
    /**
     * Backing list for the adapter; every position used in this class indexes it, and refreshData
     * replaces it with a new list.
     */
    private ArrayList<DeInfo> infos;
    private DownloadedAdapterCopy adapter;
    /**
     * True while a reload is running or has just been requested; setDownloadedAdapter sets it back
     * to false, and onRefresh refuses to reload while it is true.
     */
    private boolean isChecking = false;
    /**
     * Opened from helper for each query or delete and closed again at the end of that step.
     */
    private SQLiteDatabase db;
    private SqlDBHelper helper;
    /**
     * Indices into infos that are to be deleted, filled either by checkCount from the checkboxes
     * or by click for a single row.
     */
    private ArrayList<Integer> selectedList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Registered once per fragment instance; onDestroy unregisters it on the same activity.
        registBroadcast();
        infos = (ArrayList<DeInfo>) bundle.getSerializable("data");
        isCheckeds = new SparseBooleanArray();
        // The database helper comes from Constants and is reused by every later reload and delete.
        helper=Constants.createSqlHelperAndRequestPower (getActivity ());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setButtonHight has to run before any showDownloadView call because that animation reads
        // height; setDownloadedAdapter has to run after initViews because it uses lv_downloaded,
        // ll_bgTips and tv_countPartA.
        View view = inflater.inflate(R.layout.fragment_downloaded, null);
        setButtonHight();
        initViews(view);
        setDownloadedAdapter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lv_downloaded != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("SetTextI18n")
    private void setDownloadedAdapter() {
        isChecking = false;
        if (infos != null && infos.size() > 0) {
            adapter = new DownloadedAdapterCopy(getActivity(), infos, lv_downloaded, false, this);
            lv_downloaded.setAdapter(adapter);
            lv_downloaded.setVisibility(View.VISIBLE);
            ll_bgTips.setVisibility(View.GONE);
        } else {
            lv_downloaded.setVisibility(View.GONE);
            ll_bgTips.setVisibility(View.VISIBLE);
        }
        // The count label is always set from infos.size(); for example, 3 items give "共有3道题".
        tv_countPartA.setText("共有" + infos.size() + "道题");
    }

    private void setButtonHight() {
        // Worked example: with a 1920-pixel-high display, integer division gives 1920 / 14 = 137
        // pixels for the expanded delete button.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        this.height = height / 14;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try{
                showAllChecked(msg);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * A message with what 1 rebuilds the adapter in checkbox mode (true) and a message with what 0
     * rebuilds it in normal mode (false). Both register this fragment as the check-all listener so
     * that the header checkbox follows row changes. When infos is empty the current adapter is
     * left as it is.
     */
    private void showAllChecked(Message msg) throws Exception {
        if (msg.what == 1) {
            if (infos.size() > 0) {
                adapter = new DownloadedAdapterCopy(getActivity(), infos, lv_downloaded, true, FragmentDownloadedCopy.this);
                adapter.setCheckedAllListener(FragmentDownloadedCopy.this);
                lv_downloaded.setAdapter(adapter);
            }

        } else if (msg.what == 0) {
            if (infos.size() > 0) {
                adapter = new DownloadedAdapterCopy(getActivity(), infos, lv_downloaded, false, FragmentDownloadedCopy.this);
                adapter.setCheckedAllListener(FragmentDownloadedCopy.this);
                lv_downloaded.setAdapter(adapter);
            }
        }
    }

    /**
     * Updates the header views immediately, then rebuilds the adapter through the handler so the
     * rebuild runs after the current click has been handled. Passing true enters selection mode
     * and false leaves it; leaving also unticks the select-all box.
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
            cb_selectAllPartA.setChecked(false);
        }
    }

    /**
     * 0 enters selection mode (count and icon hidden, "all" label and select-all shown, button
     * expanded), 1 reverses it, and any other value does nothing.
     */
    private void setViewsState(int hidden) {
        if (hidden == 0) {
            ib_moreImgPartA.setVisibility(View.GONE);
            tv_countPartA.setVisibility(View.GONE);
            tv_allDownloadPartA.setVisibility(View.VISIBLE);
            ll_selectAllPartA.setVisibility(View.VISIBLE);
            showDownloadView();
        } else if (hidden == 1) {
            ib_moreImgPartA.setVisibility(View.VISIBLE);
            tv_countPartA.setVisibility(View.VISIBLE);
            tv_allDownloadPartA.setVisibility(View.GONE);
            ll_selectAllPartA.setVisibility(View.GONE);
            hideDownloadView();
        }
    }

    private void initViews(View view) {
        lv_downloaded = (RefreshListView) view.findViewById(R.id.lv_downloaded);
        tv_countPartA = (TextView) view.findViewById(R.id.tv_countDownloaded);
        tv_allDownloadPartA = (TextView) view.findViewById(R.id.tv_allDownloaded);
        ll_selectAllPartA = (LinearLayout) view.findViewById(R.id.ll_selectAllPartA);
        cb_selectAllPartA = (CheckBox) view.findViewById(R.id.cb_selectDownloaded);
        ib_moreImgPartA = (ImageView) view.findViewById(R.id.ib_moreDownloaded);
        btn_downloadSelectedPartA = (Button) view.findViewById(R.id.btn_deleteDownloaded);
        // The button is visible but its layout height is set to 0 below, so it stays collapsed
        // until showDownloadView animates it open.
        btn_downloadSelectedPartA.setVisibility(View.VISIBLE);

        ll_bgTips = (LinearLayout) view.findViewById(R.id.ll_bgTips);
        ll_bgTips.setVisibility(View.GONE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPartA.getLayoutParams();
        // Changing the params object of a freshly inflated view takes effect at its first layout,
        // so no requestLayout is needed here.
        params.height = 0;
        ib_moreImgPartA.setOnClickListener(this);
        btn_downloadSelectedPartA.setOnClickListener(this);
        tv_allDownloadPartA.setOnClickListener(this);
        lv_downloaded.setonRefreshListener(this);

        // Ticking the box marks every index from 0 to infos.size()-1 true; unticking marks them
        // all false. The map is pushed to the adapter's shared static selection after each put.
        cb_selectAllPartA.setOnClickListener((v) -> {
            flag = cb_selectAllPartA.isChecked();
            if (flag == true) {
                int len = infos.size();
                for (int i = 0; i < len; i++) {
                    isCheckeds.put(i, true);
                    // 同步选中状态到adapter
                    DownloadedAdapterCopy.setIsSelected(isCheckeds);
                }
            } else {
                int len = infos.size();
                for (int i = 0; i < len; i++) {
                    isCheckeds.put(i, false);
                    DownloadedAdapterCopy.setIsSelected(isCheckeds);
                }
            }
            // adapter is only created when infos has items, so the redraw is skipped for an empty
            // list.
            if (infos.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        });

        lv_downloaded.setOnItemClickListener(((parent, itemView, itemPosition, id) -> {
            // List positions are shifted down by one before indexing infos, so row position 1 maps
            // to infos index 0.
            int position = itemPosition - 1;
            // The item's stored JSON is parsed again on every click to get its file and string
            // info and its parts.
            Kaoti kaoti = ObjectToJson.jsonToJavaBean(infos.get(position).getKaotiJson());

            FileInfo fileInfo = kaoti.getFileInfo();
            StringInfo stringInfo = kaoti.getStringInfo();

            DeInfo info = infos.get(position);
            // Only the last character of the type decides the target; for example, a type ending
            // in "B" opens PlayProceBActivity with the five question and three answer file names.
            // Endings other than A, B, C and q do nothing.
            String part = info.getKaotiType().substring(info.getKaotiType().length() - 1, info.getKaotiType().length());
            switch (part) {
                case "A": {
                    // The extras carry names produced by CheckState.subPath from the stored file
                    // entries, not the stored values themselves.
                    String videoA_Name = CheckState.subPath(fileInfo.getPartAvideo());
                    String videoXy_Name = CheckState.subPath(fileInfo.getPartAvideoXy());
                    Intent intent = new Intent(getActivity(), PlayProceAActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("PartAvideo", videoA_Name);
                    intent.putExtra("PartAvideoXy", videoXy_Name);
                    intent.putExtra("stringInfo", stringInfo);
                    intent.putExtra("fileInfo", fileInfo);
                    intent.putExtra("partA", kaoti.getPartA());
                    startActivity(intent);
                }
                break;
                case "B": {
                    String PartBvideo = CheckState.subPath(fileInfo.getPartBvideo());
                    String Answer1 = CheckState.subPath(fileInfo.getAnswer1());
                    String Answer2 = CheckState.subPath(fileInfo.getAnswer2());
                    String Answer3 = CheckState.subPath(fileInfo.getAnswer3());
                    String Question1 = CheckState.subPath(fileInfo.getQuestion1());
                    String Question2 = CheckState.subPath(fileInfo.getQuestion2());
                    String Question3 = CheckState.subPath(fileInfo.getQuestion3());
                    String Question4 = CheckState.subPath(fileInfo.getQuestion4());
                    String Question5 = CheckState.subPath(fileInfo.getQuestion5());
                    Intent intent = new Intent(getActivity(), PlayProceBActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("PartBvideo", PartBvideo);
                    intent.putExtra("Answer1", Answer1);
                    intent.putExtra("Answer2", Answer2);
                    intent.putExtra("Answer3", Answer3);
                    intent.putExtra("Question1", Question1);
                    intent.putExtra("Question2", Question2);
                    intent.putExtra("name", stringInfo.getName());
                    intent.putExtra("Question3", Question3);
                    intent.putExtra("Question4", Question4);
                    intent.putExtra("Question5", Question5);
                    intent.putExtra("stringInfo", stringInfo);
                    intent.putExtra("fileInfo", fileInfo);
                    intent.putExtra("partB", kaoti.getPartB());
                    startActivity(intent);
                }
                break;
                case "C": {
                    String PartCvoice = CheckState.subPath(fileInfo.getPartCvoice());
                    Intent intent = new Intent(getActivity(), PlayProceCActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("name", stringInfo.getName());
                    intent.putExtra("PartCvoice", PartCvoice);
                    intent.putExtra("stringInfo", stringInfo);
                    intent.putExtra("fileInfo", fileInfo);
                    intent.putExtra("partC", kaoti.getPartC());
                    startActivity(intent);
                }
                break;
                // A "q" item contains every part, so it asks the user to choose a mode instead of
                // opening a single player.
                case "q": {
                    seletedInto(getActivity(), kaoti);
                }
                break;
            }
        }));

    }

    /**
     * Builds one intent that carries every file name and all three parts, then shows a two-button
     * dialog. The target class is only set when a button is tapped: "套题训练" opens
     * PlayPreviousActivity and "开始考试" opens StartTestActivity, and either choice dismisses the
     * dialog. Unlike the single-part cases, the position extra comes from fileInfo.getPosition(),
     * not from the list row.
     */
    private void seletedInto(Context context, Kaoti k) {
        FileInfo fileInfo = k.getFileInfo();
        StringInfo stringInfo = k.getStringInfo();
        PartA parta = k.getPartA();
        PartB partb = k.getPartB();
        PartC partc = k.getPartC();

        String videoA_Names = CheckState.subPath(fileInfo.getPartAvideo());
        String videoXy_Names = CheckState.subPath(fileInfo.getPartAvideoXy());
        String PartBvideos = CheckState.subPath(fileInfo.getPartBvideo());
        String Answer1s = CheckState.subPath(fileInfo.getAnswer1());
        String Answer2s = CheckState.subPath(fileInfo.getAnswer2());
        String Answer3s = CheckState.subPath(fileInfo.getAnswer3());
        String Question1s = CheckState.subPath(fileInfo.getQuestion1());
        String Question2s = CheckState.subPath(fileInfo.getQuestion2());
        String Question3s = CheckState.subPath(fileInfo.getQuestion3());
        String Question4s = CheckState.subPath(fileInfo.getQuestion4());
        String Question5s = CheckState.subPath(fileInfo.getQuestion5());
        String PartCvoices = CheckState.subPath(fileInfo.getPartCvoice());
        Intent intent = new Intent();
        intent.putExtra("position", fileInfo.getPosition());
        intent.putExtra("PartAvideo", videoA_Names);
        intent.putExtra("PartAvideoXy", videoXy_Names);
        intent.putExtra("PartBvideo", PartBvideos);
        intent.putExtra("Answer1", Answer1s);
        intent.putExtra("Answer2", Answer2s);
        intent.putExtra("Answer3", Answer3s);
        intent.putExtra("Question1", Question1s);
        intent.putExtra("Question2", Question2s);
        intent.putExtra("Question3", Question3s);
        intent.putExtra("Question4", Question4s);
        intent.putExtra("Question5", Question5s);
        intent.putExtra("PartCvoice", PartCvoices);
        intent.putExtra("partA", parta);
        intent.putExtra("partB", partb);
        intent.putExtra("partC", partc);
        intent.putExtra("stringInfo", stringInfo);
        intent.putExtra("fileInfo", fileInfo);
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = View.inflate(context, R.layout.dialog_show, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        bt_negative.setText("套题训练");
        bt_positive.setText("开始考试");
        tv_title.setTextColor(Color.parseColor("#3C3B3C"));
        bt_negative.setTextColor(Color.parseColor("#FFA101"));
        bt_positive.setTextColor(Color.parseColor("#ff5d68"));
        tv_title.setText("请选择要训练的模式：");
        bt_negative.setOnClickListener((v) -> {
            intent.setClass(getActivity(), PlayPreviousActivity.class);
            startActivity(intent);
            alertDialog.dismiss();
        });
        bt_positive.setOnClickListener((v) -> {
            intent.setClass(getActivity(), StartTestActivity.class);
            startActivity(intent);
            alertDialog.dismiss();
        });

        alertDialog.setView(view);
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // checkCount must run before showAllChecked(false), because it reads and clears the
            // adapter's shared selection before the adapter is rebuilt in normal mode. The popup
            // then works from selectedList alone.
            case R.id.btn_deleteDownloaded:
                checkCount();
                showPopwindow();
                showAllChecked(false);
                break;
            case R.id.ib_moreDownloaded:
                if (infos != null && infos.size() > 0) {
                    showAllChecked(true);
                }
                break;
            case R.id.tv_allDownloaded:
                showAllChecked(false);
                // Leaving selection mode without deleting discards any indices collected earlier.
                if (selectedList != null && selectedList.size() > 0) {
                    selectedList.clear();
                }
                break;
        }
    }

    /**
     * Copies the index of every ticked entry into a new selectedList and resets that entry to
     * false. It looks entries up by key i for i from 0 to size-1. For example, flags {0:true,
     * 1:false, 2:true} give selectedList [0, 2], and afterwards all three flags are false.
     */
    private void checkCount() {
        selectedList = new ArrayList<>();
        SparseBooleanArray arrayList = DownloadedAdapterCopy.getIsSelected();
        int len = arrayList.size();
        for (int i = 0; i < len; i++) {
            if (arrayList.get(i)) {
                selectedList.add(i);
                arrayList.put(i, false);
            }
        }
    }

    private void showPopwindow() {
        // The popup is anchored to the first child of the activity's content view and covers the
        // whole screen, aligned bottom-center.
        View parent = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View popView = View.inflate(getActivity(), R.layout.finish_project_popuwindow, null);
        Button btn_camera = (Button) popView.findViewById(R.id.btn_camera_pop_album);
        Button btn_cancel = (Button) popView.findViewById(R.id.btn_camera_pop_cancel);
        btn_camera.setTextColor(Color.parseColor("#ff5d68"));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        PopupWindow popWindow = new PopupWindow(popView, screenWidth, screenHeight);
        popWindow.setAnimationStyle(R.style.dialog_animation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(false);
        // Confirming starts the busy animation and deletes; cancelling clears selectedList. The
        // popup is dismissed after either branch as well.
        View.OnClickListener listener = (v) -> {
            switch (v.getId()) {
                case R.id.btn_camera_pop_album:
                    popWindow.dismiss();
                    Anim.startAnim(getActivity());
                    deleteSelected();
                    break;
                case R.id.btn_camera_pop_cancel:
                    selectedList.clear();
                    popWindow.dismiss();
                    break;
            }
            popWindow.dismiss();
        };
        btn_camera.setOnClickListener(listener);
        btn_cancel.setOnClickListener(listener);
        // Semi-transparent black background behind the popup's buttons.
        ColorDrawable dw = new ColorDrawable(0x30000000);
        popWindow.setBackgroundDrawable(dw);
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Tapping outside the buttons only dismisses the popup and leaves selectedList as it is.
        popView.setOnClickListener((v) -> {
            popWindow.dismiss();
        });
    }

    /**
     * All indices in selectedList are resolved against the current infos before any reload, so
     * they still point at the items the user chose; refreshData then replaces infos, after which
     * those indices no longer apply. The busy animation is stopped only after the reload has
     * finished.
     */
    private void deleteSelected() {
        int count = selectedList.size();
        for (int i = 0; i < count; i++) {
            int position = selectedList.get(i);
            String type = infos.get(position).getKaotiType();
            String name = infos.get(position).getKaotiName();
            Kaoti kaoti = ObjectToJson.jsonToJavaBean(infos.get(position).getKaotiJson());
            FileInfo fileInfos = kaoti.getFileInfo();
            // The last character of the type selects which group of files deleteFile removes.
            String type_s = type.substring(type.length() - 1, type.length());
            // Removes every row of the downloaded table whose kaoti_type equals this item's full
            // type string.
            deleteSqlData(type);
            deleteFile(fileInfos, name, type_s);
        }
        isChecking = true;
        refreshData();
        Anim.stopAnim();
    }

    /**
     * Builds two paths for each stored file entry, one through CheckState.amrPath and one through
     * CheckState.getPlayfilePath, then deletes the group that matches the part. "A" takes the part
     * A amr path plus the play paths of both A videos. "B" takes both kinds of path for each
     * answer and question plus the B video play path. "C" takes both kinds of path for the voice
     * entry, and "q" takes the union of all three groups. Any other kotiType deletes nothing.
     */
    private void deleteFile(FileInfo fileInfo, String name, String kaotiType) {
        String PartAvideo = CheckState.amrPath(fileInfo.getPartAvideo(), name);
        String Answer1 = CheckState.amrPath(fileInfo.getAnswer1(), name);
        String Answer2 = CheckState.amrPath(fileInfo.getAnswer2(), name);
        String Answer3 = CheckState.amrPath(fileInfo.getAnswer3(), name);
        String Question1 = CheckState.amrPath(fileInfo.getQuestion1(), name);
        String Question2 = CheckState.amrPath(fileInfo.getQuestion2(), name);
        String Question3 = CheckState.amrPath(fileInfo.getQuestion3(), name);
        String Question4 = CheckState.amrPath(fileInfo.getQuestion4(), name);
        String Question5 = CheckState.amrPath(fileInfo.getQuestion5(), name);
        String PartC_Record = CheckState.amrPath(fileInfo.getPartCvoice(), name);

        String videoA_Names = CheckState.getPlayfilePath(fileInfo.getPartAvideo(), name);
        String videoXy_Names = CheckState.getPlayfilePath(fileInfo.getPartAvideoXy(), name);
        String PartBvideos = CheckState.getPlayfilePath(fileInfo.getPartBvideo(), name);
        String Answer1s = CheckState.getPlayfilePath(fileInfo.getAnswer1(), name);
        String Answer2s = CheckState.getPlayfilePath(fileInfo.getAnswer2(), name);
        String Answer3s = CheckState.getPlayfilePath(fileInfo.getAnswer3(), name);
        String Question1s = CheckState.getPlayfilePath(fileInfo.getQuestion1(), name);
        String Question2s = CheckState.getPlayfilePath(fileInfo.getQuestion2(), name);
        String Question3s = CheckState.getPlayfilePath(fileInfo.getQuestion3(), name);
        String Question4s = CheckState.getPlayfilePath(fileInfo.getQuestion4(), name);
        String Question5s = CheckState.getPlayfilePath(fileInfo.getQuestion5(), name);
        String PartCvoices = CheckState.getPlayfilePath(fileInfo.getPartCvoice(), name);

        String[] partas = {
                PartAvideo,
                videoA_Names,
                videoXy_Names
        };
        String[] partbs = {Answer1, Answer1s, Answer2, Answer2s,
                Answer3, Answer3s, Question1, Question1s, Question2,
                Question2s, Question3, Question3s, Question4, Question4s,
                Question5, Question5s, PartBvideos};
        String[] partcs = {
                PartC_Record, PartCvoices
        };
        String[] partqs = {PartAvideo, videoA_Names, videoXy_Names, Answer1, Answer1s, Answer2, Answer2s,
                Answer3, Answer3s, Question1, Question1s, Question2,
                Question2s, Question3, Question3s, Question4, Question4s,
                Question5, Question5s, PartBvideos,
                PartC_Record, PartCvoices};
        switch (kaotiType) {
            case "q":
                DeleteFolder(partqs);
                break;
            case "A":
                DeleteFolder(partas);
                break;
            case "B":
                DeleteFolder(partbs);
                break;
            case "C":
                DeleteFolder(partcs);
                break;
        }
    }

    /**
     * Deletes each path that exists and is a regular file; directories and missing paths are
     * skipped, and the result of delete() is not checked.
     */
    private void DeleteFolder(String[] filePaths) {
        for (int i = 0; i < filePaths.length; i++) {
            String filePath = filePaths[i];
            File file = new File(filePath);
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    private void hideDownloadView() {
        // Posted through a new Handler on the current thread's looper, so it runs after the
        // current event. It animates the button's layout height from height down to 0 over 100 ms,
        // calling requestLayout on each frame.
        new Handler().post(() -> {
            va = ValueAnimator.ofInt(height, 0);
            va.addUpdateListener((animation) -> {
                btn_downloadSelectedPartA.getLayoutParams().height = (Integer) (animation.getAnimatedValue());
                btn_downloadSelectedPartA.requestLayout();
            });
            va.setDuration(100);
            va.start();
            // When the button is already collapsed, its height is pinned to 0 and the animation
            // just started is cancelled.
            if (btn_downloadSelectedPartA.getHeight() == 0) {
                btn_downloadSelectedPartA.getLayoutParams().height = 0;
                va.cancel();
            }
        });
    }

    private void showDownloadView() {
        // Mirror of hideDownloadView: it animates the height from 0 up to height and cancels at
        // once if the button already has its full height.
        new Handler().post(() -> {
            va = ValueAnimator.ofInt(0, height);
            va.addUpdateListener((animation) -> {
                btn_downloadSelectedPartA.getLayoutParams().height = (Integer) (animation.getAnimatedValue());
                btn_downloadSelectedPartA.requestLayout();
            });
            va.setDuration(100);
            va.start();
            if (btn_downloadSelectedPartA.getHeight() == height) {
                btn_downloadSelectedPartA.getLayoutParams().height = height;
                va.cancel();
            }
        });
    }

    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        int indexOfFalse = checkAll.indexOfValue(false);
        int indexOfTrue = checkAll.indexOfValue(true);
        System.out.println(indexOfFalse + "----" + indexOfTrue);
        if (checkAll.indexOfValue(true) < 0) {
            if (cb_selectAllPartA.isChecked() == true) {
                flag = false;
                cb_selectAllPartA.setChecked(false);
            }
        } else if (checkAll.indexOfValue(false) < 0) {
            if (cb_selectAllPartA.isChecked() == false) {
                flag = false;
                cb_selectAllPartA.setChecked(true);
            }
        } else if ((checkAll.indexOfValue(false) >= 0 && checkAll.indexOfValue(true) >= 0)) {
            if (cb_selectAllPartA.isChecked() == true) {
                flag = true;
                cb_selectAllPartA.setChecked(false);
            }
        }
    }

    @Override
    public void click(View v) {
        String tag = v.getTag().toString();
        int position = Integer.parseInt(tag.substring(2, tag.length()));
        switch (tag.substring(0, 2)) {
            case "回放":
                playTape(position);
                break;

            case "删除":
                selectedList = new ArrayList<>();
                selectedList.add(position);
                showPopwindow();
                break;
        }

    }

    /**
     * Passes the item's name and id and the amrPath of each recording file to TapePartActivity.
     */
    private void playTape(int position) {
        DeInfo info = infos.get(position);
        String name = info.getKaotiName();
        String id = info.getKaotiId();
        Kaoti kaoti = ObjectToJson.jsonToJavaBean(info.getKaotiJson());
        FileInfo fileInfo = kaoti.getFileInfo();
        Intent intent = new Intent(getActivity(), TapePartActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("ktid", id);
        intent.putExtra("PartA_Record", CheckState.amrPath(fileInfo.getPartAvideo(), name));
        intent.putExtra("PartB_RecordAnswer1", CheckState.amrPath(fileInfo.getAnswer1(), name));
        intent.putExtra("PartB_RecordAnswer2", CheckState.amrPath(fileInfo.getAnswer2(), name));
        intent.putExtra("PartB_RecordAnswer3", CheckState.amrPath(fileInfo.getAnswer3(), name));
        intent.putExtra("PartB_RecordQuestion1", CheckState.amrPath(fileInfo.getQuestion1(), name));
        intent.putExtra("PartB_RecordQuestion2", CheckState.amrPath(fileInfo.getQuestion2(), name));
        intent.putExtra("PartB_RecordQuestion3", CheckState.amrPath(fileInfo.getQuestion3(), name));
        intent.putExtra("PartB_RecordQuestion4", CheckState.amrPath(fileInfo.getQuestion4(), name));
        intent.putExtra("PartB_RecordQuestion5", CheckState.amrPath(fileInfo.getQuestion5(), name));
        intent.putExtra("PartC_Record", CheckState.amrPath(fileInfo.getPartCvoice(), name));
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // While a reload or delete is pending, pull-to-refresh shows a toast instead of starting
        // another reload.
        if (isChecking) {
            ToastUtil.show(getActivity(), "刷新中，请勿频繁操作");
        } else {
            isChecking = true;
            refreshData();
        }
    }

    public void refreshData() {
        // Rebuilds infos from scratch: only rows of the downloaded table for which
        // CheckState.checkState returns 2 are kept. The list view's refresh indicator is then
        // closed and the adapter rebuilt.
        infos = new ArrayList<>();
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        try {
        if (cursor.getCount() != 0) {
            // Cursor.moveToNext()方法代表，cursor中是否有下一条数据，有的话，返回true，否则false
            while (cursor.moveToNext()) {
                DeInfo deInfo = new DeInfo();
                String id = cursor.getString(1);
                String name = cursor.getString(2);
                String type = cursor.getString(3);
                String image = cursor.getString(4);
                String flag = cursor.getString(5);
                // The last character of the url column is removed before splitting on commas; for
                // example, "a,b," becomes "a,b" and then ["a", "b"]. The size column at index 8 is
                // handled the same way.
                String url = cursor.getString(6).substring(0, cursor.getString(6).length() - 1);
                String date = cursor.getString(7);
                String[] size = cursor.getString(8).substring(0, cursor.getString(8).length() - 1).split(",");
                String stateToken = cursor.getString(9);
                String kaotiJson = cursor.getString(10);
                String kaoti_position = cursor.getString(11);
                String kaoti_grade = cursor.getString(12);
                // The creation time comes from parsing the row's JSON, not from a table column.
                long createTime = ObjectToJson.jsonToJavaBean(kaotiJson).getStringInfo().getCreateTime();
                String[] urls = url.split(",");
                deInfo.setKaotiId(id);
                deInfo.setKaotiName(name);
                deInfo.setKaotiType(type);
                deInfo.setKaitiImage(image);
                deInfo.setKaotiFlag(flag);
                deInfo.setKaotiUrls(urls);
                deInfo.setKaotiDate(date);
                // Progress is always reset to "0" for reloaded items.
                deInfo.setKaotiProgress("0");
                deInfo.setAllSize(size);
                deInfo.setKaotiState(stateToken);
                deInfo.setKaotiJson(kaotiJson);
                deInfo.setKaoti_position(kaoti_position);
                deInfo.setKaoti_grade(kaoti_grade);
                deInfo.setKaotiCreateTime(createTime);
                int state = CheckState.checkState(urls, name);
                if (state == 2) {
                    infos.add(deInfo);
                }
            }
        }
        } finally {
        // The cursor and database are closed even if reading a row throws.
        cursor.close();
        db.close();
        }
        // setDownloadedAdapter runs last, which also sets isChecking back to false.
        lv_downloaded.onRefreshComplete();
        setDownloadedAdapter();
    }

    /**
     * Deletes by type, so every row sharing that kaoti_type is removed in one statement; the
     * database is opened and closed inside this call.
     */
    private void deleteSqlData(String type) {
        db = helper.getWritableDatabase();
        String DELETE_INFO = "Delete From downloaded Where kaoti_type=?";
        db.execSQL(DELETE_INFO, new String[]{type});
        db.close();
    }

    // 定义广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "com.galvevo.refreshDownloaded" broadcast reloads the list from the database.
            isChecking = true;
            // Reloading runs synchronously in onReceive, and setDownloadedAdapter clears the busy
            // flag again at the end.
            refreshData();
        }
    };

    /**
     * Registered on the host activity's context with a filter for this single action.
     */
    private void registBroadcast() {
        // 实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galvevo.refreshDownloaded");
        // 注册广播接收器
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity used in registBroadcast, so the receiver does not
        // outlive the fragment.
        getActivity().unregisterReceiver(receiver);
    }

}
