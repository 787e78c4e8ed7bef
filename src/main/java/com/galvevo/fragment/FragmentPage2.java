/*
 * Shows today's word-learning progress: a daily batch of words kept in the words_list table, and
 * the running total of remembered words from the server. initDataAndViews uses the stored date to
 * choose between fetching a new batch (postRequestData, which also rewrites the table) and
 * reloading the day's rows locally. In every branch it also requests the remembered words
 * (postRequestData2). Each successful answer posts message 0 to mHandler, which recomputes the
 * counts, texts, seek bar and progress image from the shared lists words, trueORfalse and words2
 * and the shared status. Taps, a returning learning screen and pull-to-refresh all re-enter this
 * same load path.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.R;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.StartLearningActivity;
import com.galvevo.activity.WordsListActivity;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.CircleImageView;
import com.galvevo.view.NoslideSeekbar;
import com.galvevo.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FragmentPage2 extends Fragment implements View.OnClickListener, PullToRefreshView.OnRefreshListener {

    /**
     * Shows one of seven images, br00 to br06, chosen by changeBRbitmap from today's learned
     * share.
     */
    private ImageView iv_processImg;

    /**
     * Holds the number of remembered words, the same value that drives the seek bar.
     */
    private TextView tv_allHadFinish;
    /**
     * Holds the sentence giving today's learned count and the size of today's batch.
     */
    private TextView tv_planTodayFinish;
    /**
     * Holds today's learned count on its own.
     */
    private TextView tv_todayFinish;
    //进度条
    private NoslideSeekbar seekbar;
    //today_words
    private ArrayList<String> words;
    //已记住的单词
    private ArrayList<String> words2;
    //根据trueORfalse判断学习进度，false表示未学习，其他表示已学
    private ArrayList<String> trueORfalse;


    /**
     * Set while a batch fetch is pending and cleared by mHandler; while it is set, taps refetch
     * instead of opening the learning screens.
     */
    private boolean isRequesting = false;
    private PreferencesService mService;
    /**
     * Created once in onCreate and shared by every read and write of words_list in this fragment.
     */
    private SqlDBHelper helper = null;
    private SQLiteDatabase db;
    // 滑动刷新
    private PullToRefreshView refreshView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before onCreateView, because initDataAndViews opens the database
        // through it.
        helper = Constants.createSqlHelperAndRequestPower(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page2, null);
        try {
            // Loading starts before the views are bound. This works because results reach the
            // views only later, through mHandler, after initViews has set the fields.
            initDataAndViews();
            initViews(view);
            DisplayMetrics dm = new DisplayMetrics();
            // 获取屏幕信息
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * 初始化数据及views操作
     */
    private void initDataAndViews() throws Exception {
        try {
            mService = new PreferencesService(getActivity());
            // This preferences file keeps under "date" the day on which the last batch was
            // fetched.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.muco.isZero", Context.MODE_PRIVATE);

            // Kept in the field and read again by mHandler. There it still holds the previously
            // stored day, not the one written just below.
            date = sharedPreferences.getString("date", "");
            //首次使用app,请求服务器获取数据
            if (date.equals("")) {
                postRequestData();
                sharedPreferences.edit().putString("date", OtherUtils.getTimeByCalendar()).apply();
                postRequestData2();
            }
            //如果当前日期与存值的日期不同
            else if (!date.equals(OtherUtils.getTimeByCalendar())) {
                sharedPreferences.edit().putString("date", OtherUtils.getTimeByCalendar()).apply();
                postRequestData();
                postRequestData2();
            } else {
                // Same day: rebuild the lists from the table. Column 1 gives the word and column 2
                // its flag, so the two lists stay index-aligned.
                words = new ArrayList<String>();
                trueORfalse = new ArrayList<String>();
                db = helper.getReadableDatabase();
                Cursor cursor = db.rawQuery("select distinct * from words_list", null);
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String word = cursor.getString(1);
                        String flag = cursor.getString(2);
                        words.add(word);
                        trueORfalse.add(flag);
                    }
                }
                cursor.close();
                db.close();
                // The remembered total comes from the server even when the batch is local.
                postRequestData2();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化请求服务器数据
     */
    private void postRequestData() {
        // Blocks the start and list buttons until mHandler handles the answer.
        isRequesting = true;
        // Fresh, empty lists let the empty check in onSuccess accept only the first answer after
        // this call.
        words = new ArrayList<String>();
        trueORfalse = new ArrayList<String>();
        db = helper.getWritableDatabase();
        // The table is emptied before the request is sent, so until an answer arrives neither the
        // table nor the lists hold any words.
        db.execSQL("delete from words_list");
        RequestParams params = new RequestParams("https://api.wordapp.example/app/randomWords");
        // The login token stored by PreferencesService authenticates the request.
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        // Asks the server for a batch of 30 words.
        params.addBodyParameter("size", "30");
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    // A tap while loading starts a second fetch into the same emptied list; only the
                    // first answer fills it, so the words are not counted twice.
                    if (!words.isEmpty()) {
                        return;
                    }
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    // Every top-level key of the response except "status" is taken as a word, and
                    // each starts with the flag "false".
                    Iterator<String> it = obj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        if (!key.equals("status")) {
                            words.add(key);
                            trueORfalse.add("false");
                        }
                        // Rows are inserted only after the last key has been read. If no word keys
                        // came back, nothing is inserted and the message is sent after the loop.
                        if (!it.hasNext()) {
                            // Each row starts unlearned, with flag "false" and content 0. The
                            // message is sent after the last insert, so mHandler sees the full
                            // table.
                            db = helper.getWritableDatabase();
                            int leng = words.size();
                            for (int i = 0; i < leng; i++) {
                                ContentValues value = new ContentValues();
                                value.put("word", words.get(i));
                                value.put("flag", "false");
                                value.put("content", 0);
                                db.insert("words_list", null, value);
                                if (i == leng - 1) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                    // A reply with no word keys, such as a bare {"status":"99"}, still reaches
                    // the handler.
                    if (words.isEmpty()) {
                        mHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(getActivity(), R.string.not_net);
                // No message reaches mHandler on this path, so the count texts keep their previous
                // values.
                isRequesting = true;
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Written by both request callbacks, so the most recent answer decides. A value of "99" makes
     * mHandler send the user to LoginActivity.
     */
    String status = "";

    /**
     * 之前已学单词
     */
    private void postRequestData2() throws Exception {
        // A new list per call, filled only by its own answer, so repeated refreshes do not add the
        // same remembered words twice.
        final ArrayList<String> list = new ArrayList<String>();
        // The field is switched to the new, still empty list at once. A handler run before this
        // answer arrives therefore shows a total of 0.
        words2 = list;
        RequestParams params = new RequestParams("https://api.wordapp.example/app/rememberWords");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    Iterator<String> it = obj.keys();
                    // Every top-level key except "status" counts as one remembered word. The list
                    // size drives the seek bar and the total.
                    while (it.hasNext()) {
                        String key = it.next();
                        if (!key.equals("status")) {
                            list.add(key);
                        }
                    }
                    // Posted after every successful answer, so on a new day the handler runs once
                    // per request and the screen settles only after both have replied.
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed refresh only stops the pull-to-refresh spinner; the displayed numbers
                // stay as they were.
                if (isRefreshing) {
                    isRefreshing = false;
                    refreshView.onRefreshComplete();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 线程handler
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(android.os.Message msg) {
            try {
                // Stays 0 on a new day, because the new batch has not been studied yet.
                int count = 0;
                switch (msg.what) {
                    case 0:
                        // Re-enables the buttons, whichever of the two requests produced this
                        // message.
                        isRequesting = false;
                        //重新登录
                        if (status.equals("99")) {
                            // Closes the tracked activities before opening the login screen.
                            ManageUtil.finishAll();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        }
                        // A date different from today means this load fetched a new batch, so
                        // today's learned count is shown as 0.
                        if (!date.equals(OtherUtils.getTimeByCalendar())) {
                            tv_todayFinish.setText("0");
                            tv_planTodayFinish.setText("今日已学" + count + "个，需学" + words.size() + "个");
                        } else {
                            // Counts every word whose flag is not "false". For example, flags
                            // [false, true, false] give 1 learned out of 3.
                            for (int i = 0; i < trueORfalse.size(); i++) {
                                if (!trueORfalse.get(i).equals("false")) {
                                    count++;
                                }
                            }
                            tv_todayFinish.setText(count + "");
                            tv_planTodayFinish.setText("今日已学" + count + "个，需学" + words.size() + "个");
                        }

                        //设置累计已学
                        seekbar.setProgress(words2.size());
                        tv_allHadFinish.setText(words2.size() + "");
                        try {
                            changeBRbitmap(count);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Ends any pull-to-refresh in progress so onRefresh can start a new one.
                        isRefreshing = false;
                        refreshView.onRefreshComplete();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 切换图片
     */
    private void changeBRbitmap(int count) throws Exception {
        // Example: 13 learned of 30 gives 0.433, which falls in [0.4, 0.6) and shows br03. With an
        // empty batch, 0.0 / 0 is NaN, which fails every test, so the image is left unchanged.
        int size = words.size();
        double percent = count * 1.0 / size;
        if (percent == 0)
            iv_processImg.setImageResource(R.drawable.br00);
        else if (percent == 1)
            iv_processImg.setImageResource(R.drawable.br06);
        else if (percent < 1 && percent >= 0.8)
            iv_processImg.setImageResource(R.drawable.br05);
        else if (percent < 0.8 && percent >= 0.6)
            iv_processImg.setImageResource(R.drawable.br04);
        else if (percent < 0.6 && percent >= 0.4)
            iv_processImg.setImageResource(R.drawable.br03);
        else if (percent < 0.4 && percent >= 0.2)
            iv_processImg.setImageResource(R.drawable.br02);
        else if (percent < 0.2 && percent > 0)
            iv_processImg.setImageResource(R.drawable.br01);
    }

    /**
     * Its background is set once in initViews.
     */
    private LinearLayout ll_f2bg;

    private void initViews(View view) throws Exception {
        refreshView = (PullToRefreshView) view.findViewById(R.id.prv_refresh);
        CircleImageView civ_startLearning = (CircleImageView) view.findViewById(R.id.civ_startLearning);
        civ_startLearning.setImageResource(R.drawable.start_bg_ico);
        RelativeLayout rl_planRec = (RelativeLayout) view.findViewById(R.id.rl_planRec);
        iv_processImg = (ImageView) view.findViewById(R.id.iv_processImg);
        // Starts at the 0% image until mHandler picks one from the counts.
        iv_processImg.setImageResource(R.drawable.br00);
        tv_allHadFinish = (TextView) view.findViewById(R.id.tv_planPre);
        tv_todayFinish = (TextView) view.findViewById(R.id.tv_planRecFinished);
        tv_planTodayFinish = (TextView) view.findViewById(R.id.tv_planRec_today);
        seekbar = (NoslideSeekbar) view.findViewById(R.id.sb_play);
        ll_f2bg = (LinearLayout) view.findViewById(R.id.ll_f2bg);
        ll_f2bg.setBackgroundResource(R.drawable.background_ico);
        // The start button, the plan row and the refresh view all report back to this fragment.
        civ_startLearning.setOnClickListener(this);
        rl_planRec.setOnClickListener(this);
        refreshView.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //开始学习
            case R.id.civ_startLearning:
                // Opens the learning screen only when a batch is present and no fetch is pending.
                // Request code 111 is the one handled in onActivityResult.
                if (words.size() > 0 && !isRequesting) {
                    Intent inStart = new Intent(getActivity(), StartLearningActivity.class);
                    startActivityForResult(inStart, 111);
                } else {
                    // Otherwise a new fetch starts; it empties the table and both lists again.
                    postRequestData();
                    ToastUtil.show(getActivity(),"正在获取单词，请稍后重试");
                }
                break;
            //学习计划单词
            case R.id.rl_planRec:
                // Same condition as the start button, but opens the word list without waiting for
                // a result.
                if (words.size() > 0 && !isRequesting) {
                    Intent inPlan = new Intent(getActivity(), WordsListActivity.class);
                    startActivity(inPlan);
                } else {
                    postRequestData();
                    ToastUtil.show(getActivity(),"正在获取单词，请稍后重试");
                }
                break;
        }
    }

    /**
     * 界面交互返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a learning screen that finished with RESULT_OK triggers a reload. On the same day
        // this rereads the flags it changed in words_list.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 111:
                    // 重新刷新完数据，刷新界面
                    try {
                        initDataAndViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
    }

    /**
     * Set by each initDataAndViews call and compared with today by mHandler.
     */
    private String date;
    /**
     * Set after a refresh starts and cleared by mHandler or by a failed remembered-words request.
     * It prevents overlapping refresh loads.
     */
    private boolean isRefreshing = false;

    @Override
    public void onRefresh() {
        // A pull that arrives while a refresh is still running is ignored.
        if (!isRefreshing) {
            try {
                initDataAndViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            isRefreshing = true;
        }
    }
}
