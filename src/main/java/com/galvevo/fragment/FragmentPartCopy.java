/*
 * Shows the exam papers of one part (partA, partB, partC or soq) in a list. The user can download,
 * pause, resume, replay or open each paper, and the download state is mirrored in the downloaded
 * SQLite table. onCreate turns the passed Kaoti list into infos for the adapter, plus per-paper
 * URLs, FileDownloader ids and file sizes; all four lists are kept in step by index. Taps reach
 * dealPosition either from a row button, through click and dealSelectionTag, or from the
 * multi-select button, through CheckedCount. dealPosition then starts DownloadService, pauses
 * tasks or updates rows. Progress comes back through a broadcast receiver, which rebuilds the
 * matching infos entry and redraws the list.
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
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.PlayProceBActivity;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.activity.TapePartActivity;
import com.galvevo.adapter.KaotiAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.FileSize;
import com.galvevo.entity.Kaoti;
import com.galvevo.entity.StringInfo;
import com.galvevo.mode.CheckState;
import com.galvevo.service.DownloadService;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.Constants;
import com.galvevo.util.ObjectToJson;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.RefreshListView;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;

/**
 * The fragment is its own click listener, row-button callback, check-all listener and
 * pull-to-refresh listener. Every UI event therefore lands in the methods below, and they all
 * share the same lists and the grade and part fields.
 */
public class FragmentPartCopy extends Fragment implements View.OnClickListener,
        KaotiAdapter.Callback, KaotiAdapter.CheckAllListener, RefreshListView.OnRefreshListener {

    //    加载界面控件
    /**
     * 试题列表
     */
    private RefreshListView lv_part = null;

    /**
     * 题目数量展示
     */
    private TextView tv_countPart = null;

    /**
     * 设置全部下载
     */
    private TextView tv_allDownloadPart = null;

    /**
     * 设置选择事件的布局
     */
    private LinearLayout ll_selectAllPart = null;

    /**
     * 全选和全不选按钮
     */
    private CheckBox cb_selectAllPart = null;

    /**
     * 下载多选框
     */
    private ImageView ib_moreImgPart = null;

    /**
     * 多选下载的按钮
     */
    private Button btn_downloadSelectedPart = null;
    /**
     * 动画
     */
    private ValueAnimator va;

    /**
     * 数据为空提示
     */
    private ImageView iv_nodata = null;

    //    传递进来的数据
    /**
     * 传入的试题数据
     */
    private ArrayList<Kaoti> listData = null;

    /**
     * 年级信息
     */
    private String grade = null;

    /**
     * 各个part部分
     */
    private String part = null;
    /**
     * 适配器所需要的InfoList集合，
     */
    private ArrayList<StringInfo> infos = null;

    /**
     * 全选框的选中标识
     */
    private boolean flag = false;

    /**
     * 多选框的状态标识
     */
    private SparseBooleanArray isCheckeds = null;

    /**
     * 试题适配器
     */
    private KaotiAdapter adapter = null;

    /**
     * 数据库操作实例
     */
    private SqlDBHelper helper = null;
    /**
     * Each method that uses this field reopens it with getWritableDatabase and closes it before
     * returning. No method keeps it open across a call to another database method.
     */
    private SQLiteDatabase db = null;

    /**
     * 下载链接的地址
     */
    private ArrayList<String[]> listUrls = null;

    /**
     * 保存各种地址的下载id
     */
    private ArrayList<int[]> listDownloadIds = null;

    /**
     * 标识是什么页面调用的fragment
     */
    private String pageName;

    /**
     * 保存各种地址的文件大小
     */
    private ArrayList<String[]> listFileSize = null;

    /**
     * 屏幕高度的1/14，用作下载按钮展开后的高度
     */
    private int height;

    //    加载数据
    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The helper is built once here, and every database method below opens and closes its own
        // connection from it.
        helper = Constants.createSqlHelperAndRequestPower(getActivity());
        // The arguments must carry grade, part, pageName and a serializable list under "data". A
        // missing bundle throws at the first getString, and a missing list throws in intData when
        // its size is read.
        Bundle bundles = getArguments();
        grade = bundles.getString("grade");
        part = bundles.getString("part");
        pageName = bundles.getString("pageName");
        // This is an unchecked cast, so the "data" extra must really be an ArrayList of Kaoti.
        listData = (ArrayList<Kaoti>) bundles.getSerializable("data");
        infos = new ArrayList<>();
        isCheckeds = new SparseBooleanArray();
        listUrls = new ArrayList<>();
        listDownloadIds = new ArrayList<>();
        listFileSize = new ArrayList<>();
        // measureHeight reads the host activity's window. It must run before showDownloadView
        // first reads height.
        measureHeight();
        // intData fills infos and the three parallel lists before onCreateView. That lets
        // initViews show the count and lets setAdapter bind the rows.
        intData(part);

    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If inflation or setup throws, the view may stay null or be returned half set up.
        View view = null;
        try {
            // 初始化视图id
            view = inflater.inflate(R.layout.fragment_part_list, null);
            // initViews must run before setAdapter, because setAdapter uses lv_part and iv_nodata,
            // which are looked up there.
            initViews(view);
            setAdapter();

            // 注册广播
            registBroadCastReceiver();
        } catch (Exception e) {
            // Any exception from setup or registration is printed and swallowed. The receiver may
            // then never be registered, and the catch in onDestroyView absorbs the failed
            // unregister that follows.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows may have changed while another screen was in front, so the adapter redraws them.
        // The checks skip this when setup failed or the list was empty and no adapter was made.
        if (lv_part != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 适配ListView
     *
     * @param part 判断是哪个part
     */
    private void intData(String part) {
        // Each paper gets a fresh StringInfo copied from listData, so later edits to infos leave
        // listData's objects untouched. Progress starts at "0" for every row.
        int len = listData.size();
        for (int i = 0; i < len; i++) {
            StringInfo info = new StringInfo();
            StringInfo mStringInfo = listData.get(i).getStringInfo();
            info.setName(mStringInfo.getName());
            info.setCreateDate(mStringInfo.getCreateDate());
            info.setImage(mStringInfo.getImage());
            info.setLastScore(mStringInfo.getLastScore());
            info.setId(mStringInfo.getId());
            info.setChecked(mStringInfo.getChecked());

            info.setCreateTime(mStringInfo.getCreateTime());
            info.setProgress("0");
            info.setFlag(mStringInfo.getFlag());

            FileInfo mFileInfo = listData.get(i).getFileInfo();
            FileSize mFileSize = listData.get(i).getFileSize();
            String name = info.getName();
            // 保存相应试卷所有的下载链接
            String[] urls = null;
            // 保存下载Id
            int[] downloadIds = null;
            // 保存文件大小
            String[] fileSizes = null;
            // Picks which FileInfo and FileSize fields make up a paper for this part: 2 for partA,
            // 9 for partB, 1 for partC and 12 for soq. Index k of urls, fileSizes and downloadIds
            // always describes the same file. For any other part all three arrays stay null.
            switch (part) {
                case "partA":
                    urls = new String[2];
                    downloadIds = new int[2];
                    fileSizes = new String[2];
                    urls[0] = mFileInfo.getPartAvideo();
                    urls[1] = mFileInfo.getPartAvideoXy();
                    fileSizes[0] = mFileSize.getPartAvideoSize();
                    fileSizes[1] = mFileSize.getPartAvideoXySize();
                    // FileDownloader's create builds a task for the URL and local path and only
                    // reads its id here, without starting it. pauseDownload later pauses by these
                    // ids.
                    downloadIds[0] = FileDownloader.getImpl().create(urls[0])
                            .setPath(CheckState.getPlayfilePath(urls[0], name)).getId();
                    downloadIds[1] = FileDownloader.getImpl().create(urls[1])
                            .setPath(CheckState.getPlayfilePath(urls[1], name)).getId();
                    break;
                case "partB":
                    urls = new String[9];
                    downloadIds = new int[9];
                    fileSizes = new String[9];
                    urls[0] = mFileInfo.getAnswer1();
                    urls[1] = mFileInfo.getAnswer2();
                    urls[2] = mFileInfo.getAnswer3();

                    urls[3] = mFileInfo.getPartBvideo();

                    urls[4] = mFileInfo.getQuestion1();
                    urls[5] = mFileInfo.getQuestion2();
                    urls[6] = mFileInfo.getQuestion3();
                    urls[7] = mFileInfo.getQuestion4();
                    urls[8] = mFileInfo.getQuestion5();
//                    ---------------------------------------
                    fileSizes[0] = mFileSize.getAnswer1Size();
                    fileSizes[1] = mFileSize.getAnswer2Size();
                    fileSizes[2] = mFileSize.getAnswer3Size();
                    fileSizes[3] = mFileSize.getPartBvideoSize();

                    fileSizes[4] = mFileSize.getQuestion1Size();
                    fileSizes[5] = mFileSize.getQuestion2Size();
                    fileSizes[6] = mFileSize.getQuestion3Size();
                    fileSizes[7] = mFileSize.getQuestion4Size();
                    fileSizes[8] = mFileSize.getQuestion5Size();
                    downloadIds[0] = FileDownloader.getImpl().create(urls[0])
                            .setPath(CheckState.getPlayfilePath(urls[0], name)).getId();
                    downloadIds[1] = FileDownloader.getImpl().create(urls[1])
                            .setPath(CheckState.getPlayfilePath(urls[1], name)).getId();
                    downloadIds[2] = FileDownloader.getImpl().create(urls[2])
                            .setPath(CheckState.getPlayfilePath(urls[2], name)).getId();

                    downloadIds[3] = FileDownloader.getImpl().create(urls[3])
                            .setPath(CheckState.getPlayfilePath(urls[3], name)).getId();

                    downloadIds[4] = FileDownloader.getImpl().create(urls[4])
                            .setPath(CheckState.getPlayfilePath(urls[4], name)).getId();
                    downloadIds[5] = FileDownloader.getImpl().create(urls[5])
                            .setPath(CheckState.getPlayfilePath(urls[5], name)).getId();
                    downloadIds[6] = FileDownloader.getImpl().create(urls[6])
                            .setPath(CheckState.getPlayfilePath(urls[6], name)).getId();
                    downloadIds[7] = FileDownloader.getImpl().create(urls[7])
                            .setPath(CheckState.getPlayfilePath(urls[7], name)).getId();
                    downloadIds[8] = FileDownloader.getImpl().create(urls[8])
                            .setPath(CheckState.getPlayfilePath(urls[8], name)).getId();
                    break;
                case "partC":
                    urls = new String[1];
                    downloadIds = new int[1];
                    fileSizes = new String[1];
                    urls[0] = mFileInfo.getPartCvoice();
                    fileSizes[0] = mFileSize.getPartCvoiceSize();
                    downloadIds[0] = FileDownloader.getImpl().create(urls[0])
                            .setPath(CheckState.getPlayfilePath(urls[0], name)).getId();
                    break;

                // soq lists all files in one array, in this order: the two partA videos, the three
                // answers, the partB video, the five questions, then the partC voice. checkSqlData
                // builds its twelve-entry array in the same order.
                case "soq":
                    urls = new String[12];
                    downloadIds = new int[12];
                    fileSizes = new String[12];
                    urls[0] = mFileInfo.getPartAvideo();
                    urls[1] = mFileInfo.getPartAvideoXy();
                    urls[2] = mFileInfo.getAnswer1();
                    urls[3] = mFileInfo.getAnswer2();
                    urls[4] = mFileInfo.getAnswer3();
                    urls[5] = mFileInfo.getPartBvideo();
                    urls[6] = mFileInfo.getQuestion1();
                    urls[7] = mFileInfo.getQuestion2();
                    urls[8] = mFileInfo.getQuestion3();
                    urls[9] = mFileInfo.getQuestion4();
                    urls[10] = mFileInfo.getQuestion5();
                    urls[11] = mFileInfo.getPartCvoice();
//                    ------------------------------
                    fileSizes[0] = mFileSize.getPartAvideoSize();
                    fileSizes[1] = mFileSize.getPartAvideoXySize();
                    fileSizes[2] = mFileSize.getAnswer1Size();
                    fileSizes[3] = mFileSize.getAnswer2Size();
                    fileSizes[4] = mFileSize.getAnswer3Size();
                    fileSizes[5] = mFileSize.getPartBvideoSize();
                    fileSizes[6] = mFileSize.getQuestion1Size();
                    fileSizes[7] = mFileSize.getQuestion2Size();
                    fileSizes[8] = mFileSize.getQuestion3Size();
                    fileSizes[9] = mFileSize.getQuestion4Size();
                    fileSizes[10] = mFileSize.getQuestion5Size();
                    fileSizes[11] = mFileSize.getPartCvoiceSize();
                    downloadIds[0] = FileDownloader.getImpl().create(urls[0])
                            .setPath(CheckState.getPlayfilePath(urls[0], name)).getId();
                    downloadIds[1] = FileDownloader.getImpl().create(urls[1])
                            .setPath(CheckState.getPlayfilePath(urls[1], name)).getId();
                    downloadIds[2] = FileDownloader.getImpl().create(urls[2])
                            .setPath(CheckState.getPlayfilePath(urls[2], name)).getId();
                    downloadIds[3] = FileDownloader.getImpl().create(urls[3])
                            .setPath(CheckState.getPlayfilePath(urls[3], name)).getId();
                    downloadIds[4] = FileDownloader.getImpl().create(urls[4])
                            .setPath(CheckState.getPlayfilePath(urls[4], name)).getId();
                    downloadIds[5] = FileDownloader.getImpl().create(urls[5])
                            .setPath(CheckState.getPlayfilePath(urls[5], name)).getId();
                    downloadIds[6] = FileDownloader.getImpl().create(urls[6])
                            .setPath(CheckState.getPlayfilePath(urls[6], name)).getId();
                    downloadIds[7] = FileDownloader.getImpl().create(urls[7])
                            .setPath(CheckState.getPlayfilePath(urls[7], name)).getId();
                    downloadIds[8] = FileDownloader.getImpl().create(urls[8])
                            .setPath(CheckState.getPlayfilePath(urls[8], name)).getId();
                    downloadIds[9] = FileDownloader.getImpl().create(urls[9])
                            .setPath(CheckState.getPlayfilePath(urls[9], name)).getId();
                    downloadIds[10] = FileDownloader.getImpl().create(urls[10])
                            .setPath(CheckState.getPlayfilePath(urls[10], name)).getId();
                    downloadIds[11] = FileDownloader.getImpl().create(urls[11])
                            .setPath(CheckState.getPlayfilePath(urls[11], name)).getId();
                    break;
                default:
                    break;
            }
            // checkState judges the paper from all of its URLs and its name. The result is stored
            // on the row and also decides the type set below.
            int state = CheckState.checkState(urls, name);
            // 标识不能点击和能点击
            info.setState(state);
            info.setDownloadType(part);
            // These adds put the URLs, ids and sizes at the same index as infos and listData.
            // Every later lookup by position depends on that alignment.
            listUrls.add(urls);
            listDownloadIds.add(downloadIds);
            // 保存各个文件大小
            listFileSize.add(fileSizes);
            // State 2 gives type 3, state 1 gives type 1, and anything else gives type 0. For
            // example, a paper with state 1 shows as type 1, which dealPosition treats as paused
            // and resumable.
            info.setType(state == 2 ? 3 : (state == 1 ? 1 : 0));
            // -----------------------------------------------
            infos.add(info);
        }
    }

    /**
     * 测量屏幕高度
     */
    private void measureHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Integer division: a display 1920 pixels tall gives 1920 / 14 = 137 pixels for the
        // expanded button.
        height = dm.heightPixels / 14;
    }

    /**
     * 设置adapter
     */
    private void setAdapter() {
        // With no papers the adapter stays null. onResume, onRefresh and the receiver then skip
        // redrawing through their null checks.
        if (infos.size() == 0) {
            lv_part.setVisibility(View.GONE);
            iv_nodata.setVisibility(View.VISIBLE);
        } else {
            // The first adapter is in normal mode (false) and has no check-all listener.
            // showAllChecked(Message) sets that listener on each adapter that replaces this one.
            adapter = new KaotiAdapter(getActivity(), infos, lv_part, false, this, listUrls);
            lv_part.setAdapter(adapter);
        }
    }

    /**
     * 初始化所有的视图组件
     */
    @SuppressLint("SetTextI18n")
    private void initViews(View view) throws Exception {
        lv_part = (RefreshListView) view.findViewById(R.id.lv_part);
        iv_nodata = (ImageView) view.findViewById(R.id.iv_nodata);
        tv_countPart = (TextView) view.findViewById(R.id.tv_countPart);
        tv_allDownloadPart = (TextView) view.findViewById(R.id.tv_allDownload);
        ll_selectAllPart = (LinearLayout) view.findViewById(R.id.ll_selectAllPart);
        cb_selectAllPart = (CheckBox) view.findViewById(R.id.cb_selectAll);
        ib_moreImgPart = (ImageView) view.findViewById(R.id.ib_moreImg);
        btn_downloadSelectedPart = (Button) view.findViewById(R.id.btn_downloadSelected);

//        预先将按钮设为可见，高度设为0
        btn_downloadSelectedPart.setVisibility(View.VISIBLE);
        // Changing the existing LayoutParams object gives the button zero height before its first
        // layout. It takes no space until showDownloadView grows it to height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_downloadSelectedPart.getLayoutParams();
        params.height = 0;

        // The count comes from infos as built in onCreate, so row updates later do not change it.
        tv_countPart.setText("共有" + infos.size() + "道题");
        ib_moreImgPart.setOnClickListener(this);
        // 设置下载和全部下载的点击事件
        btn_downloadSelectedPart.setOnClickListener(this);
        tv_allDownloadPart.setOnClickListener(this);

//        为下拉刷新listView设置监听
        lv_part.setonRefreshListener(this);
        // 设置listView条目的点击事件(未下载完成无法点击)
        lv_part.setOnItemClickListener((parent, view1, p, id) -> {
            // List positions run one ahead of listData: row p shows paper p - 1, so index 0 here
            // is the first paper.
            int position = p - 1;
            FileInfo mFileInfo = listData.get(position).getFileInfo();
            StringInfo mStringInfo = listData.get(position).getStringInfo();
            // 根据下载链接判断文件所处状态
            int state = CheckState.checkState(listUrls.get(position), mStringInfo.getName());
            // The state is checked again from the files at tap time rather than taken from the
            // cached type. So a paper that finished after the last broadcast can still open, and
            // any state other than 2 only shows a toast.
            if (state != 2) {
                ToastUtil.show(getActivity(), "请下载完成再试。");
            } else {
                // Each part opens its own player. It passes the bare file names from
                // CheckState.subPath together with the paper's StringInfo, FileInfo and part data.
                switch (part) {
                    case "partA":
                        String videoA_Name = CheckState.subPath(mFileInfo.getPartAvideo());
                        String videoXy_Name = CheckState.subPath(mFileInfo.getPartAvideoXy());
                        Intent intent = new Intent(getActivity(), PlayProceAActivity.class);
                        intent.putExtra("position", position);
                        intent.putExtra("PartAvideo", videoA_Name);
                        intent.putExtra("PartAvideoXy", videoXy_Name);
                        intent.putExtra("stringInfo", mStringInfo);
                        intent.putExtra("fileInfo", mFileInfo);
                        intent.putExtra("partA", listData.get(position).getPartA());
                        startActivity(intent);
                        break;
                    // partB passes nine file names plus the paper name; partC passes one file name
                    // plus the name.
                    case "partB":
                        String PartBvideo = CheckState.subPath(mFileInfo.getPartBvideo());
                        String Answer1 = CheckState.subPath(mFileInfo.getAnswer1());
                        String Answer2 = CheckState.subPath(mFileInfo.getAnswer2());
                        String Answer3 = CheckState.subPath(mFileInfo.getAnswer3());

                        String Question1 = CheckState.subPath(mFileInfo.getQuestion1());
                        String Question2 = CheckState.subPath(mFileInfo.getQuestion2());
                        String Question3 = CheckState.subPath(mFileInfo.getQuestion3());
                        String Question4 = CheckState.subPath(mFileInfo.getQuestion4());
                        String Question5 = CheckState.subPath(mFileInfo.getQuestion5());
                        Intent intent1 = new Intent(getActivity(), PlayProceBActivity.class);
                        intent1.putExtra("position", position);
                        intent1.putExtra("PartBvideo", PartBvideo);
                        intent1.putExtra("Answer1", Answer1);
                        intent1.putExtra("Answer2", Answer2);
                        intent1.putExtra("Answer3", Answer3);

                        intent1.putExtra("Question1", Question1);
                        intent1.putExtra("Question2", Question2);
                        intent1.putExtra("name", mStringInfo.getName());
                        intent1.putExtra("Question3", Question3);
                        intent1.putExtra("Question4", Question4);
                        intent1.putExtra("Question5", Question5);
                        intent1.putExtra("stringInfo", mStringInfo);
                        intent1.putExtra("fileInfo", mFileInfo);
                        intent1.putExtra("partB", listData.get(position).getPartB());
                        startActivity(intent1);
                        break;
                    case "partC":
                        String PartCvoice = CheckState.subPath(mFileInfo.getPartCvoice());
                        Intent intent2 = new Intent(getActivity(), PlayProceCActivity.class);
                        intent2.putExtra("position", position);
                        intent2.putExtra("name", mStringInfo.getName());
                        intent2.putExtra("PartCvoice", PartCvoice);
                        intent2.putExtra("stringInfo", mStringInfo);
                        intent2.putExtra("fileInfo", mFileInfo);
                        intent2.putExtra("partC", listData.get(position).getPartC());
                        startActivity(intent2);
                        break;
                    case "soq":
//		          根据调用页面跳转到不同的界面
                        String videoA_Names = CheckState.subPath(mFileInfo.getPartAvideo());
                        String videoXy_Names = CheckState.subPath(mFileInfo.getPartAvideoXy());
                        String PartBvideos = CheckState.subPath(mFileInfo.getPartBvideo());
                        String Answer1s = CheckState.subPath(mFileInfo.getAnswer1());
                        String Answer2s = CheckState.subPath(mFileInfo.getAnswer2());
                        String Answer3s = CheckState.subPath(mFileInfo.getAnswer3());

                        String Question1s = CheckState.subPath(mFileInfo.getQuestion1());
                        String Question2s = CheckState.subPath(mFileInfo.getQuestion2());
                        String Question3s = CheckState.subPath(mFileInfo.getQuestion3());
                        String Question4s = CheckState.subPath(mFileInfo.getQuestion4());
                        String Question5s = CheckState.subPath(mFileInfo.getQuestion5());
                        String PartCvoices = CheckState.subPath(mFileInfo.getPartCvoice());
                        // A soq row opens PlayPreviousActivity or StartTestActivity depending on
                        // pageName. With any other pageName the tap does nothing.
                        if (pageName.equals("AllActivityCopy")) {
                            Intent intentall = new Intent(getActivity(), PlayPreviousActivity.class);
                            intentall.putExtra("name", mStringInfo.getName());
                            intentall.putExtra("position", position);
                            intentall.putExtra("partA", listData.get(position).getPartA());
                            intentall.putExtra("partB", listData.get(position).getPartB());
                            intentall.putExtra("partC", listData.get(position).getPartC());
                            intentall.putExtra("PartAvideo", videoA_Names);
                            intentall.putExtra("PartAvideoXy", videoXy_Names);
                            intentall.putExtra("PartBvideo", PartBvideos);
                            intentall.putExtra("Answer1", Answer1s);
                            intentall.putExtra("Answer2", Answer2s);
                            intentall.putExtra("Answer3", Answer3s);
                            intentall.putExtra("Question1", Question1s);
                            intentall.putExtra("Question2", Question2s);
                            intentall.putExtra("Question3", Question3s);
                            intentall.putExtra("Question4", Question4s);
                            intentall.putExtra("Question5", Question5s);
                            intentall.putExtra("PartCvoice", PartCvoices);
                            intentall.putExtra("stringInfo", mStringInfo);
                            intentall.putExtra("fileInfo", mFileInfo);
                            startActivity(intentall);
                        } else if (pageName.equals("TestActivityCopy")) {
                            Intent intentall = new Intent(getActivity(), StartTestActivity.class);
                            intentall.putExtra("name", mStringInfo.getName());
                            intentall.putExtra("position", position);
                            intentall.putExtra("partA", listData.get(position).getPartA());
                            intentall.putExtra("partB", listData.get(position).getPartB());
                            intentall.putExtra("partC", listData.get(position).getPartC());
                            intentall.putExtra("PartAvideo", videoA_Names);
                            intentall.putExtra("PartAvideoXy", videoXy_Names);
                            intentall.putExtra("PartBvideo", PartBvideos);
                            intentall.putExtra("Answer1", Answer1s);
                            intentall.putExtra("Answer2", Answer2s);
                            intentall.putExtra("Answer3", Answer3s);
                            intentall.putExtra("Question1", Question1s);
                            intentall.putExtra("Question2", Question2s);
                            intentall.putExtra("Question3", Question3s);
                            intentall.putExtra("Question4", Question4s);
                            intentall.putExtra("Question5", Question5s);
                            intentall.putExtra("PartCvoice", PartCvoices);
                            intentall.putExtra("stringInfo", mStringInfo);
                            intentall.putExtra("fileInfo", mFileInfo);
                            startActivity(intentall);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // 全选和全不选按钮设置
        cb_selectAllPart.setOnClickListener(v -> {
            // flag mirrors the checkbox after the click. Every position from 0 to infos.size() - 1
            // is then set to true or false, and the map is handed to KaotiAdapter.setIsSelected on
            // each pass.
            flag = cb_selectAllPart.isChecked();
            if (flag == true) {
                int len = infos.size();
                for (int i = 0; i < len; i++) {
                    isCheckeds.put(i, true);
                    KaotiAdapter.setIsSelected(isCheckeds);
                }
            } else {
                int len = infos.size();
                for (int i = 0; i < len; i++) {
                    isCheckeds.put(i, false);
                    KaotiAdapter.setIsSelected(isCheckeds);
                }
            }
            // Redraws the rows so their checkboxes follow the new selection.
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void checkAll(SparseBooleanArray checkAll) {
        int a = checkAll.indexOfValue(false);
        int b = checkAll.indexOfValue(true);
        System.out.println(a + "----" + b);
        // The adapter reports its selection map after a row changes. No true value, which includes
        // an empty map, unchecks select-all; no false value checks it; a mix also unchecks it. For
        // example, {0:true, 1:false} holds both values, so a checked box is cleared. setChecked
        // does not fire the checkbox's click listener, so the map is not rewritten here.
        if (checkAll.indexOfValue(true) < 0) {
            if (cb_selectAllPart.isChecked()) {
                flag = false;
                cb_selectAllPart.setChecked(false);
            }
        } else {
            if (checkAll.indexOfValue(false) < 0) {
                if (!cb_selectAllPart.isChecked()) {
                    flag = false;
                    cb_selectAllPart.setChecked(true);
                }
            } else {
                if (checkAll.indexOfValue(false) >= 0 && checkAll.indexOfValue(true) >= 0) {
                    if (cb_selectAllPart.isChecked()) {
                        flag = true;
                        cb_selectAllPart.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * 设置UI状态变换
     *
     * @param hidden <p> 传递一个标记，0：显示多选相关视图和下载按钮，1：隐藏多选相关视图和下载按钮
     */
    private void setViewsState(int hidden) {
        // Only 0 and 1 have any effect. 0 swaps the count and more icon for the download-all text
        // and select-all row and grows the button; 1 reverses that and shrinks the button.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // On WiFi the selections are read from KaotiAdapter's static map before the
            // multi-select views close, which rebuilds the adapter and empties the map. Off WiFi
            // the views close when the non-WiFi dialog does, after its 是 has read them.
            case R.id.btn_downloadSelected:
//	        判断当前的网络状态
                boolean isWifi = CheckIntent.isWifi(getActivity());
                if (isWifi) {
//		          如果是WIFI状态直接下载
                    CheckedCount();
//                设置全选框，全不选不选框隐藏，多选按钮显示，下载按钮隐藏
                    showAllChecked(false);
                } else {
//		          弹出对话框是否继续下载
                    showAskUserIsDownload(null);
                }
                break;
            case R.id.ib_moreImg:
//                设置全选框，全不选不选框显示，多选按钮隐藏，下载按钮显示
                showAllChecked(true);
                break;
            // This branch only leaves multi-select mode and clears select-all; it starts no
            // download.
            case R.id.tv_allDownload:
                showAllChecked(false);
                break;
            default:
                break;
        }
    }

    /**
     * The Handler is created along with the field, so it is bound to the looper of the thread that
     * builds the fragment. The adapter swaps it carries run on a later pass of that looper, after
     * the current click handler has returned.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message goes to showAllChecked(Message), whatever its what value.
            showAllChecked(msg);
        }
    };

    /**
     * 根据消息切换是否显示多选框的适配器
     *
     * @param msg what为1显示多选框，为0隐藏
     */
    private void showAllChecked(Message msg) {
        // Each switch builds a new KaotiAdapter over the same infos and listUrls and attaches it
        // to the list, with true meaning multi-select mode. What values other than 0 and 1 are
        // ignored.
        if (msg.what == 1) {
            adapter = new KaotiAdapter(getActivity(), infos, lv_part, true, this, listUrls);
//            设置全选状态的监听
            adapter.setCheckedAllListener(this);
            lv_part.setAdapter(adapter);
        } else if (msg.what == 0) {
            adapter = new KaotiAdapter(getActivity(), infos, lv_part, false, this, listUrls);
            adapter.setCheckedAllListener(this);
            lv_part.setAdapter(adapter);
        }
    }

    /**
     * 是否显示全部按钮的点击事件。即点击全部显示选择框，点击全部下载则又恢复过来
     *
     * @param flag true表示显示，false表示隐藏
     */
    private void showAllChecked(boolean flag) {
        // The visible controls change at once, but the adapter swap is queued through handler and
        // runs only after this method returns.
        if (flag) {
//            设置"显示全部按钮"按钮隐藏，"全部下载"按钮显示
            setViewsState(0);
            // Message.obtain takes a message from the shared pool; what 1 asks the handler for the
            // multi-select adapter.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else {
//          设置"显示全部按钮"按钮显示，"全部下载"按钮隐藏
            setViewsState(1);
            Message message = Message.obtain();
            message.what = 0;
            handler.sendMessage(message);
//            设置取消全选
            cb_selectAllPart.setChecked(false);
        }
    }

    /**
     * 隐藏按钮
     */
    private void hideDownloadView() {
        // The animation is posted to a new Handler on the current looper, so it starts on a later
        // pass. It shrinks the button from height to 0 over 100 ms, setting the layout height and
        // requesting layout on each frame. va holds only the latest animator.
        new Handler().post(() -> {
            va = ValueAnimator.ofInt(height, 0);
            va.addUpdateListener(animation -> {
                btn_downloadSelectedPart.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                btn_downloadSelectedPart.requestLayout();
            });
            va.setDuration(100);
            va.start();
            // If the button already measures 0, its height is pinned at 0 and the animator is
            // cancelled, so a closed button is not animated again.
            if (btn_downloadSelectedPart.getHeight() == 0) {
                btn_downloadSelectedPart.getLayoutParams().height = 0;
                va.cancel();
            }
        });

    }

    /**
     * 显示按钮
     */
    private void showDownloadView() {
        // Mirror of hideDownloadView: it grows the button from 0 to height over 100 ms, for
        // example 0 to 137 pixels on a 1920-pixel display.
        new Handler().post(() -> {
            va = ValueAnimator.ofInt(0, height);
            va.addUpdateListener(animation -> {
                btn_downloadSelectedPart.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                btn_downloadSelectedPart.requestLayout();
            });
            va.setDuration(100);
            va.start();
            // A button that already measures height is pinned there and its animator is cancelled.
            if (btn_downloadSelectedPart.getHeight() == height) {
                btn_downloadSelectedPart.getLayoutParams().height = height;
                va.cancel();
            }
        });
    }

    /**
     * 统计选中的条目
     */
    private void CheckedCount() {
        ArrayList<Integer> selectedList = new ArrayList<>();
        // Reads KaotiAdapter's static selection map, so this must run before the adapter is
        // rebuilt. Keys 0 to size() - 1 are looked up, which matches a map written for every
        // position from 0, as the select-all listener writes it.
        SparseBooleanArray arrayList = KaotiAdapter.getIsSelected();
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i) == true) {
                selectedList.add(i);
                // dealPosition acts by row type. A selected row that is running is paused, a
                // paused one resumes, a new one starts, and type-3 rows are left alone.
                dealPosition(i);
            }
        }
    }

    /**
     * 条目点击事件的处理
     */
    @Override
    public void click(View v) {
        // The row's tag holds an action prefix and a position. The WiFi check decides whether the
        // action runs at once or only after the user agrees in the dialog.
        String tag = v.getTag().toString();
//	    判断当前的网络状态
        boolean isWifi = CheckIntent.isWifi(getActivity());
        if (isWifi) {
//		      如果是WIFI状态直接下载
            dealSelectionTag(tag);
        } else {
//		      弹出对话框是否继续下载
            showAskUserIsDownload(tag);
        }
    }

    private void dealSelectionTag(String tag) {
        // The first two characters name the action and the rest is the position. For example, tag
        // "下载5" goes to dealPosition(5) and "回放3" to playTape(3). Any other prefix does nothing,
        // and a non-numeric remainder makes parseInt throw.
        String s = tag.substring(0, 2);
        int position = Integer.parseInt(tag.substring(2, tag.length()));
        int i = -1;
        switch (s) {
            case "回放":
                i = 0;
                break;
            case "下载":
                i = 1;
                break;
            default:
                break;
        }
        switch (i) {
            case 0:
                playTape(position);
                break;
            case 1:
                dealPosition(position);
                break;
            default:
                break;
        }
    }

    /**
     * 根据条目的类型做不同的处理
     *
     * @param position 当前的条目
     */
    private void dealPosition(int position) {
        // Type 0 starts a fresh download and then records it, type 1 resumes and type 2 pauses;
        // type 3 and any other value do nothing. startDownload runs before checkSqlData, which may
        // then switch this paper to a soq download.
        StringInfo s = infos.get(position);
        int type = s.getType();
        switch (type) {
            case 0:
//                开启下载
                startDownload(position, s);
//                检查数据库
                checkSqlData(s, position);
                break;
            case 1:
//                开启下载
                String name = s.getName();
                String type_kaoti = name + part;
                // The stored row is marked running (kaoti_state 1) before resuming. queryDownloadState
                // maps state 1 back to type 2 when progress arrives, which keeps the table and the
                // icon in step.
                db = helper.getWritableDatabase();
                ContentValues value = new ContentValues();
                value.put("kaoti_state", 1);
                db.update("downloaded", value, "kaoti_type=?", new String[]{type_kaoti + ""});
                db.close();
//                更改图标类型
                infos.get(position).setType(2);
                // The icon changes at once, and later broadcasts recompute the type from the
                // table.
                adapter.notifyDataSetChanged();
                startDownload(position, s);
                break;
            case 2:
//                停止下载并修改图标由暂停下载改成开始下载
                pauseDownload(position, s);
                break;
        }
    }

    /**
     * 暂停下载
     *
     * @param position
     * @param s
     */
    private void pauseDownload(int position, StringInfo s) {
        String name = s.getName();
        String type_kaoti = name + part;
        // Every file task of the row is paused before kaoti_state 0 is stored; queryDownloadState maps
        // that state back to type 1.
        int[] ids = listDownloadIds.get(position);
        // The ids come from listDownloadIds, which intData computed from the same URLs and paths,
        // so every file task of this paper is paused.
        for (int id : ids) {
            FileDownloader.getImpl().pause(id);
        }
        db = helper.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("kaoti_state", 0);
        db.update("downloaded", value, "kaoti_type=?", new String[]{type_kaoti + ""});
        db.close();
//                更改图标类型
        infos.get(position).setType(1);
        adapter.notifyDataSetChanged();
    }

    /**
     * 开始下载
     *
     * @param position
     * @param s
     */
    private void startDownload(int position, StringInfo s) {
        String name = s.getName();
        // URLs and sizes are looked up by position, so they follow the file order intData set for
        // this part.
        String[] urls = listUrls.get(position);
        String[] fileSizes = listFileSize.get(position);
//        开启下载
        Intent reStartIntent = new Intent(getActivity(), DownloadService.class);
        reStartIntent.putExtra("part", part);
        reStartIntent.putExtra("command", "start");
        reStartIntent.putExtra("grade", grade);
        reStartIntent.putExtra("position", position);
        reStartIntent.putExtra("name", name);
        reStartIntent.putExtra("urls", urls);
        reStartIntent.putExtra("fileSizes", fileSizes);
        getActivity().startService(reStartIntent);
    }

    /**
     * 在非WiFi状态下弹出对话框询问用户是否继续下载
     */
    @SuppressLint("SetTextI18n")
    private void showAskUserIsDownload(final String tag) {
        // The dialog uses a custom layout. The button with id btn_positive is labelled 否 and only
        // closes the dialog, while btn_negative is labelled 是 and carries out the download.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        tv_title.setText("非WIFI状态是否继续下载？");
        bt_positive.setText("否");
        bt_negative.setText("是");

//	    设置按钮的点击监听器
        bt_positive.setOnClickListener(v -> {
//	        取消弹出框
            alertDialog.dismiss();
        });
        bt_negative.setOnClickListener(v -> {
            // A tag means a single row action; a null tag means the multi-select button, so every
            // selected row is handled.
            if (tag != null) {
                dealSelectionTag(tag);
            } else {
                CheckedCount();
            }
//	        取消弹出框
            alertDialog.dismiss();
        });
        // A null tag came from the multi-select download button, whose views close with the dialog.
        if (tag == null) alertDialog.setOnDismissListener(d -> showAllChecked(false));
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * 回放试题录音
     *
     * @param position
     */
    private void playTape(int position) {
        // Each recording path is built from one source URL and the paper name through
        // CheckState.amrPath. All ten paths are passed whatever part this fragment shows.
        StringInfo stringInfo = infos.get(position);
        FileInfo fileInfo = listData.get(position).getFileInfo();
        String name = stringInfo.getName();
        String id = stringInfo.getId();
//        跳转到显示回放音频界面
        Intent intent = new Intent(getActivity(), TapePartActivity.class);
        intent.putExtra("title", name);// 试题名字------kaoti_name
        intent.putExtra("ktid", id);// 试题id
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
    public void onDestroyView() {
        try {
            // Unregistering pairs with the registration in onCreateView. The catch absorbs the
            // exception unregisterReceiver throws when setup failed before the receiver was
            // registered.
            super.onDestroyView();
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 注册广播接收者
     */
    private void registBroadCastReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        // Each part listens on its own action, and soq uses "com.galvevo.partp". Any other part
        // registers a filter with no action, so no progress arrives.
        switch (part) {
            case "partA":
                intentFilter.addAction("com.galvevo.parta");
                break;
            case "partB":
                intentFilter.addAction("com.galvevo.partb");
                break;
            case "partC":
                intentFilter.addAction("com.galvevo.partc");
                break;
            case "soq":
                intentFilter.addAction("com.galvevo.partp");
                break;
            default:
                break;
        }
        // The receiver is registered on the host activity, so it keeps receiving until
        // onDestroyView unregisters it.
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取Service所传过来的数据
            String progress_intent = String.valueOf(intent.getIntExtra("progress", 0));
            // A missing position extra means row 0, and a missing progress extra shows as "0".
            int position = intent.getIntExtra("position", 0);
            String part_intent = intent.getStringExtra("part");
            String grade_intent = intent.getStringExtra("grade");
            String name_intent = intent.getStringExtra("name");
            String[] urls_intent = intent.getStringArrayExtra("urls");
            int len = listData.size();
            // The loop only acts when i equals position, so a position outside 0 to size - 1
            // updates nothing.
            for (int i = 0; i < len; i++) {
                if (i == position) {
                    // The broadcast applies only when grade, part and paper name all match.
                    // Progress meant for another part, or another paper at the same index, is
                    // ignored.
                    if (grade.equals(grade_intent) && part_intent.equals(part) && name_intent.equals(infos.get(position).getName())) {
                        StringInfo mStringInfo_baocun = listData.get(position).getStringInfo();
                        // The copy takes the paper fields from listData's StringInfo, the download
                        // fields from the current infos entry, and then the broadcast progress.
                        StringInfo info = new StringInfo();
                        info.setName(mStringInfo_baocun.getName());
                        info.setCreateDate(mStringInfo_baocun.getCreateDate());
                        info.setImage(mStringInfo_baocun.getImage());
                        info.setLastScore(mStringInfo_baocun.getLastScore());
                        info.setId(mStringInfo_baocun.getId());
                        info.setChecked(mStringInfo_baocun.getChecked());
                        info.setDownloadType(infos.get(position).getDownloadType());
                        info.setType(infos.get(position).getType());
                        info.setState(infos.get(position).getState());
                        info.setProgress(mStringInfo_baocun.getProgress());
                        info.setCreateTime(mStringInfo_baocun.getCreateTime());
                        info.setProgress(progress_intent);
                        // This state is read from listData's StringInfo, not from the infos entry
                        // built by intData. When it is 1, the broadcast is dropped and the row
                        // keeps its old progress.
                        if (mStringInfo_baocun.getState() == 1) {
                            return;
                        }
                        // The stored kaoti_state overrides the cached type: 1 gives type 2 and 0
                        // gives type 1. -1, meaning no row for this paper and part, keeps the
                        // previous type.
                        int sqlState = queryDownloadState(info.getName());
                        if (sqlState == 1) {
                            info.setType(2);
                        } else if (sqlState == 0) {
                            info.setType(1);
                        }
                        // A finished set of files overrides all of that with state 2 and type 3,
                        // the same mapping intData uses.
                        if (2 == CheckState.checkState(urls_intent, name_intent)) {
                            info.setState(2);
                            info.setType(3);
                        }
                        // The entry is replaced at the same index, so infos stays aligned with
                        // listData and the parallel lists.
                        infos.remove(position);
                        infos.add(position, info);
                        // No adapter exists when the list was empty, so the update is stored
                        // without a redraw.
                        if (null == adapter || null == lv_part) {
                            return;
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * 检查数据库
     *
     * @param s 每个子条目的数据
     */
    private void checkSqlData(StringInfo s, int position) {
        // Rows in downloaded are keyed by kaoti_type, which is the paper name plus the part. For
        // example, "T1" plus "partB" gives "T1partB". This method scans every row of the paper and
        // notes which of its partA, partB, partC and soq rows exist. Once a soq row exists,
        // nothing further is inserted.
        Boolean[] hasTag = {false, false, false};
        // hasTag[0] to hasTag[2] mark this paper's partA, partB and partC rows, and hasTaoti marks
        // its soq row.
        boolean hasTaoti = false;
        db = helper.getWritableDatabase();
        String name = s.getName();
        String infoFlag = name + s.getDownloadType();
        String infoFlagA = name + "partA";
        String infoFlagB = name + "partB";
        String infoFlagC = name + "partC";
        String infoFlagS = name + "soq";
        // Every row of the table is read, not only this paper's; rows of other papers simply match
        // none of the keys.
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                // Column 3 of downloaded is read as kaoti_type. This position depends on the
                // table's column order, so reordering columns breaks this read.
                String kaoti_type = cursor.getString(3);
                if (kaoti_type.equals(infoFlagA)) {
                    hasTag[0] = true;
                } else if (kaoti_type.equals(infoFlagB)) {
                    hasTag[1] = true;
                } else if (kaoti_type.equals(infoFlagC)) {
                    hasTag[2] = true;
                } else if (kaoti_type.equals(infoFlagS)) {
                    hasTaoti = true;
                    continue;
                }
            }
        }
        cursor.close();
        db.close();
        // When a soq row exists the method ends here, and this is also what ends the recursive
        // call below.
        if (!hasTaoti) {
            String[] sizes = listFileSize.get(position);
            // A soq download first deletes every row of this paper, so any separate part rows give
            // way to a single soq row.
            if (!hasTaoti && infoFlag.equals(infoFlagS)) {
                deleteSqlData(name);
                String size = "";
                // Each size is followed by a comma, so sizes {"10","20"} give "10,20,".
                for (String size1 : sizes) {
                    size += size1 + ",";
                }
                // A null url makes insertData join listUrls at this position, which for a soq
                // fragment holds the twelve soq URLs.
                insertData(s, position, infoFlagS, null, size);
            } else if (!hasTag[0] && infoFlag.equals(infoFlagA)) {
                String size = "";
                for (String size1 : sizes) {
                    size += size1 + ",";
                }
                // Each part row is inserted only once. hasTag is set right after, so the all-parts
                // check below counts the row just added.
                insertData(s, position, infoFlagA, null, size);
                hasTag[0] = true;
            } else if (!hasTag[1] && infoFlag.equals(infoFlagB)) {
                String size = "";
                for (String size1 : sizes) {
                    size += size1 + ",";
                }
                insertData(s, position, infoFlagB, null, size);
                hasTag[1] = true;
            } else if (!hasTag[2] && infoFlag.equals(infoFlagC)) {
                String size = "";
                for (String size1 : sizes) {
                    size += size1 + ",";
                }
                insertData(s, position, infoFlagC, null, size);
                hasTag[2] = true;
            }
            // When partA, partB and partC rows all exist, the paper switches to a single soq
            // download. For example, if partA and partB rows were stored earlier and this call
            // added partC, the switch happens now.
            if (hasTag[0] && hasTag[1] && hasTag[2]) {
                infos.get(position).setType(2);
                adapter.notifyDataSetChanged();
                ToastUtil.show(getActivity(), "已转为套题下载");
                // Every row of the paper is deleted before the soq row with its twelve URLs and
                // sizes is inserted.
                deleteSqlData(name);
                FileInfo f = listData.get(position).getFileInfo();
                FileSize fileSize = listData.get(position).getFileSize();
                // urlss and fileSizes are paired by index and follow the same order as the soq
                // case in intData.
                String[] urlss = {f.getPartAvideo(), f.getPartAvideoXy(), f.getAnswer1(), f.getAnswer2(), f.getAnswer3(),
                        f.getPartBvideo(), f.getQuestion1(), f.getQuestion2(), f.getQuestion3(), f.getQuestion4(),
                        f.getQuestion5(), f.getPartCvoice()};
                String[] fileSizes = new String[12];
                fileSizes[0] = fileSize.getPartAvideoSize();
                fileSizes[1] = fileSize.getPartAvideoXySize();
                fileSizes[2] = fileSize.getAnswer1Size();
                fileSizes[3] = fileSize.getAnswer2Size();
                fileSizes[4] = fileSize.getAnswer3Size();
                fileSizes[5] = fileSize.getPartBvideoSize();
                fileSizes[6] = fileSize.getQuestion1Size();
                fileSizes[7] = fileSize.getQuestion2Size();
                fileSizes[8] = fileSize.getQuestion3Size();
                fileSizes[9] = fileSize.getQuestion4Size();
                fileSizes[10] = fileSize.getQuestion5Size();
                fileSizes[11] = fileSize.getPartCvoiceSize();
                // The recursive call that follows finds this soq row and returns without
                // inserting, so the recursion stops after one level.
                insertData(s, position, infoFlagS, TextUtils.join(",", urlss) + ",", TextUtils.join(",", fileSizes) + ",");
//                暂停所有下载，然后开始下载套题
                checkSqlData(s, position);
//                先暂停所有下载
                for (String urls1 : urlss) {
                    // Ids are derived from URL and path in the same way as intData, so any task
                    // for these files is paused before the soq start.
                    int id = FileDownloader.getImpl().create(urls1).setPath(CheckState.getPlayfilePath(urls1, name)).getId();
                    FileDownloader.getImpl().pause(id);
                }
//                        再下载所有套题
                Intent reStartIntent = new Intent(getActivity(), DownloadService.class);
                // The service is told part soq. This fragment's receiver accepts broadcasts
                // carrying soq only when its own part is soq.
                reStartIntent.putExtra("part", "soq");
                reStartIntent.putExtra("command", "start");
                reStartIntent.putExtra("grade", grade);
                reStartIntent.putExtra("position", position);
                reStartIntent.putExtra("name", name);
                reStartIntent.putExtra("urls", urlss);
                reStartIntent.putExtra("fileSizes", fileSizes);
                getActivity().startService(reStartIntent);
            }
        }
    }

    /**
     * 数据库插入选项
     *
     * @param s
     * @param position
     * @param type
     * @param url
     * @param size
     */
    private void insertData(StringInfo s, int position, String type, String url, String size) {
        // The whole Kaoti at this position is stored as JSON next to the separate columns.
        String kaotiTojson = ObjectToJson.javabeanToJson(listData.get(position));
        String urlss = "";
        // With no url given, the paper's URLs are joined with trailing commas, so {"u1","u2"}
        // gives "u1,u2,". A given url string is stored unchanged.
        if (url == null) {
            // 当下载添加到数据库中时，生成一个url字段(各个下载链接用逗号拼接)
            String[] urls = listUrls.get(position);
            for (String url1 : urls) {
                urlss += url1 + ",";
            }
        } else {
            urlss = url;
        }
        db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("kaoti_id", s.getId());
        values.put("kaoti_name", s.getName());
        values.put("kaoti_type", type);
        values.put("kaoti_image", s.getImage());
        values.put("kaoti_flag", s.getFlag());
        values.put("kaoti_urls", urlss);
        values.put("kaoti_date", s.getCreateDate());
        values.put("kaoti_size", size);
        // New rows start at kaoti_state 1, which the receiver turns into type 2 through
        // queryDownloadState.
        values.put("kaoti_state", 1);
        values.put("kaoti_tojson", kaotiTojson);
        values.put("kaoti_position", position);
        values.put("kaoti_grade", grade);
        db.insert("downloaded", null, values);
        db.close();
    }

    /**
     * 删除试卷
     *
     * @param arg
     */
    private void deleteSqlData(String arg) {
        db = helper.getWritableDatabase();
        // Rows are deleted by kaoti_name, so every row of the paper goes, whatever its part.
        String DELETE_INFO = "Delete From downloaded Where kaoti_name=?";
        db.execSQL(DELETE_INFO, new String[]{arg});
        db.close();
    }

    /**
     * 查询数据库中试题的状态
     *
     * @param name
     * @return
     */
    private int queryDownloadState(String name) {
        // Returns -1 when no row matches. If several rows share the key, the last one read wins.
        // The key is name plus part, so "T1" with "partC" gives "T1partC", and column 9 of the
        // matching row is parsed as the int state.
        int state = -1;
        db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select distinct * from downloaded", null);
        if (cursor.getCount() != 0) {
            String type = name + part;
            while (cursor.moveToNext()) {
                String kaoti_type = cursor.getString(3);
                if (type.equals(kaoti_type)) {
                    state = Integer.parseInt(cursor.getString(9));
                }
            }
        }
        cursor.close();
        db.close();
        return state;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads nothing: it only redraws the rows from infos and then ends the
        // refresh indicator.
        if (lv_part != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
        lv_part.onRefreshComplete();
    }
}
