/*
 * Shows a leaderboard screen: the signed-in user's own rank, score and avatar, a header that can
 * show a downloaded background, and a pull-to-refresh list of ranked users. onCreate reads the
 * token, user type and grade, binds the views, then sends two POST requests: one for the
 * background image URLs and one for the ranking data. Their callbacks store the parsed values in
 * fields and post a code to mHandler, which then updates the views. Two popups change the period
 * and grade and send a new ranking request. A request counter drops replies that a newer request
 * has replaced, and the isRefreshing flag ends the list's refresh header once.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.RankAdapter;
import com.galvevo.entity.RankingData;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.BitmapUtils;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.CircleImageView;
import com.galvevo.view.RefreshListView;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojiconize.Emojiconize;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Listens for clicks on its own views and for pull-to-refresh from the ranking list, so every new
 * ranking load goes through requestData.
 */
public class RankingActivity extends AppCompatActivity implements android.view.View.OnClickListener, RefreshListView.OnRefreshListener {

    /**
     * Grade-selection popup; stays null until the grade selector is first tapped, which is why
     * onBackPressed checks for null.
     */
    private PopupWindow popupWindowT;
    /**
     * Ranking period sent to the server: "1" for day (the default), "2" for week, "3" for month.
     */
    private String type = "1";
    /**
     * Own rank as text; requestData sets it to "" when the reply lacks "pm", and
     * setUserRankingInfo then leaves the rank view unchanged.
     */
    private String pm = "0";
    private String paiming = "";
    private String score = "";
    private String token = "";
    private String status = "";
    private String imageAdv = "";
    private String imageDown = "";
    /**
     * Account type read from preferences; type "3" pins the grade to the stored one and adds the
     * grade to the period titles.
     */
    private String userType;

    private TextView tv_myRanking, tv_dayOrWeek, tv_marqureeTextView, tv_myScore, tv_grade;
    private EmojiconTextView tv_nicName;
    private CircleImageView civ_myRankingPic;
    private RefreshListView lv_ranking;
    private ArrayList<RankingData> Rankings;
    /**
     * Day/week/month popup; stays null until the period selector is first tapped.
     */
    private PopupWindow popupWindow;
    private ImageView iv_flag, iv_grade, iv_adv, iv_down;
    private RelativeLayout rl_dayOrWeek;
    private LinearLayout ll_myRanking, ll_grade, ll_bgTips, ll_title;

    private View viewBackground;

    private App app;
    /**
     * Screen width in pixels, set in onCreate, used to scale the header image to full width.
     */
    private int width = 0;

    private boolean isRefreshing = false; // 标记是否已经请求数据
    /**
     * Raised by one for each ranking request. Each callback keeps its own copy and discards its
     * reply if a newer request has started. Example: choosing 高一 then 高二 gives seq 2 and 3, so a
     * late reply for 2 sees 2 != 3 and is ignored.
     */
    private int requestSeq = 0;
    private String grade = "";

    /**
     * 消息回调
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        // Message codes: 0 means ranking data is ready, 1 means the background URLs are known, 2
        // means the server reported status "99" and the user must log in again.
        public void handleMessage(android.os.Message msg) {
            int id = msg.what;
            switch (id) {
                // Fills the own-rank header first, then the list and avatar; all three read fields
                // that requestData has just set.
                case 0:
                    setUserRankingInfo();
                    setViewAdapter();
                    setImageUserHead();
                    break;
                case 1:

                    // An empty URL (a missing key or a failed parse) falls back to the plain theme
                    // color for the title bar and the status bar.
                    if ("".equals(imageAdv)) {// 如果图片为""
                        ll_title.setBackgroundColor(Color.parseColor("#41d7a7"));
                        SystemUtil.setWindowStatusBarColor(RankingActivity.this, R.color.colorMain);
                    } else {
                        try {
                            BitmapUtils.loadBitmap(RankingActivity.this, imageAdv, 100, 100,
                                    bitmap -> {
                                        if (bitmap != null) {

                                            // Scales the image to the screen width while keeping
                                            // its aspect ratio.
                                            int hB = bitmap.getHeight();
                                            int wB = bitmap.getWidth();
                                            // Example: width 1080 and a 200×100 bitmap give
                                            // 1080*100/200 = 540; integer division truncates.
                                            int height = width * hB / wB;// 计算按给default的宽度得到的高度。
                                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_adv.getLayoutParams();
                                            params.height = height;
                                            iv_adv.setLayoutParams(params);
                                            iv_adv.setImageBitmap(bitmap);
                                        } else {
                                            ll_title.setBackgroundColor(Color.parseColor("#41d7a7"));
                                            SystemUtil.setWindowStatusBarColor(RankingActivity.this, R.color.colorMain);
                                        }
                                    });
                        } catch (Exception e) {
                            ll_title.setBackgroundColor(Color.parseColor("#41d7a7"));
                            SystemUtil.setWindowStatusBarColor(RankingActivity.this, R.color.colorMain);
                        }
                    }
                    if ("".equals(imageDown)) {// 如果图片为""
                        ll_myRanking.setBackgroundColor(Color.parseColor("#41d7a7"));
                    } else {

                        // Measures the own-rank row with unconstrained specs to get its natural
                        // height before layout, so the background image can be sized to cover
                        // exactly that row.
                        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        ll_myRanking.measure(w, h);
                        int height = ll_myRanking.getMeasuredHeight();// 获取布局的高度
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_down.getLayoutParams();
                        params.height = height;
                        iv_down.setLayoutParams(params);
                        try {
                            // Makes the row transparent so the image behind it shows; a null
                            // bitmap or an exception restores the solid color.
                            ll_myRanking.setBackgroundColor(Color.parseColor("#00000000"));
                            BitmapUtils.loadBitmap(RankingActivity.this, imageDown, 100, 100,
                                    bitmap -> {
                                        if (bitmap != null) {
                                            iv_down.setImageBitmap(bitmap);
                                        } else {
                                            ll_myRanking.setBackgroundColor(Color.parseColor("#41d7a7"));
                                        }
                                    });
                        } catch (Exception e) {
                            ll_myRanking.setBackgroundColor(Color.parseColor("#41d7a7"));
                        }

                    }
                    break;
                // Closes every activity registered through ManageUtil.addActivity, then opens the
                // login screen.
                case 2:
                    ManageUtil.finishAll();
                    Intent intent = new Intent(RankingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 请求广告图信息
     */
    private void requestAdv() {
        // Fetches the image URLs for the title background and the own-rank row; the reply is used
        // only through message 1.
        RequestParams params = new RequestParams("https://edu.example/app/hdgm");
        params.setAutoResume(true);// 有必要
        params.setConnectTimeout(30000); // 连接超时 ms
        params.setReadTimeout(30000); // 读取超时 ms
        params.addBodyParameter("token", token);
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {

                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                    // A missing key becomes "", which message 1 treats as no image.
                    imageAdv = jsonObj.has("background") ? jsonObj.getString("background") : "";
                    imageDown = jsonObj.has("pmbackground") ? jsonObj.getString("pmbackground") : "";

                    // Only a reply that parses is reported. Network errors and bad JSON send no
                    // message, so the header keeps its layout look.
                    android.os.Message msg = new android.os.Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Failures are ignored; the screen just shows no custom background.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }
        });

    }

    /**
     * 请求数据信息
     */
    private void requestData(String type, final int t, String grade) {
        // Marked before sending, so onRefresh ignores pull gestures until this request ends.
        isRefreshing = true;
        // Calls with t 0 show the refreshing header themselves; pull-to-refresh passes 1 and skips
        // this change.
        if (t == 0) {
            lv_ranking.changeHeaderViewByState(2);// 改变刷新界面状态

        }
        // The list is replaced before the request is sent, and only this request's response fills
        // it. setViewAdapter reads it only after message 0 arrives.
        final ArrayList<RankingData> list = new ArrayList<>();
        Rankings = list;
        // Taken after the list is swapped, so the newest request owns both the list and the
        // highest sequence number.
        final int seq = ++requestSeq;
        RequestParams params = new RequestParams("https://edu.example/app/pmyxIndex");
        params.addBodyParameter("type", type);
        params.addBodyParameter("token", token);
        params.addBodyParameter("gra", grade);
        x.http().post(params, new CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                // Stale replies return before touching any field, so pm, score and status always
                // come from the latest request.
                if (seq != requestSeq) {
                    return;
                }
                try {
                    JSONObject jsonObj;
                    JSONArray jsonArray;
                    jsonObj = new JSONObject(result);
                    status = jsonObj.has("status") ? jsonObj.getString("status") : "";

                    // Status "99" skips all parsing and sends the user to login; the refresh
                    // header is not ended on this path.
                    if (status.equals("99")) {
                        android.os.Message msg = new android.os.Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        pm = jsonObj.has("pm") ? jsonObj.getString("pm") : "";
                        paiming = jsonObj.has("paiming") ? jsonObj.getString("paiming") : "";
                        score = jsonObj.has("score") ? jsonObj.getString("score") : "0";
                        // A missing "users" array throws. The catch below then only ends the
                        // refresh, and the old adapter stays on screen.
                        jsonArray = jsonObj.getJSONArray("users");
                        for (int i = 0, len = jsonArray.length(); i < len; i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            RankingData data = new RankingData();
                            // The first entry gets item type 0 and all later ones type 1, so the
                            // adapter can draw the top entry differently.
                            if (i == 0) {
                                data.setType(0);
                            } else {
                                data.setType(1);
                            }
                            // Ranks are zero-based list positions, not values sent by the server.
                            data.setRank(i);
                            data.setImage(obj.has("image") ? obj.getString("image") : "");
                            data.setSchool(obj.has("school") ? obj.getString("school") : "");

                            // The display name falls back from nickName to username to "".
                            data.setUsername(obj.has("nickName") ? obj.getString("nickName") : obj.has("username") ? obj.getString("username") : "");
                            data.setTotal(obj.has("total") ? obj.getString("total") : "");
                            list.add(data);
                        }

                        // Message 0 goes out only after the whole array is parsed, so
                        // setViewAdapter never sees a half-filled list.
                        android.os.Message msg = new android.os.Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any parse failure still ends the refresh header, so the list cannot stay
                    // stuck in the refreshing state.
                    isRefreshing = false;
                    lv_ranking.onRefreshComplete();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Shows the no-network toast on every failure, but ends the header only if a
                // refresh is still marked as running.
                ToastUtil.show(getApplication(), R.string.not_net);
                if (isRefreshing) {
                    isRefreshing = false;
                    lv_ranking.onRefreshComplete();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {
            }

        });

    }

    /**
     * 设置用户的排名信息
     */
    @SuppressLint("SetTextI18n")
    private void setUserRankingInfo() {
        // 圈子用户排名
        if (!pm.equals("")) {

            // Ranks above 100 are shown as "99" with a flag icon. Example: pm "150" shows 99 with
            // the flag, while pm "7" shows 7 and hides the flag.
            if (Integer.parseInt(pm) > 100) {
                tv_myRanking.setText("99");
                iv_flag.setVisibility(View.VISIBLE);
            } else {
                tv_myRanking.setText(pm);
                iv_flag.setVisibility(View.INVISIBLE);
            }
        }
        // 设置轮滚字幕滚动

        if (!paiming.equals("") && userType.equals("3")) {
            // Type "3" users with a non-empty paiming see the server text and their score. Other
            // types always see a fixed motto and 满分. Type "3" without paiming sees encouragement
            // and 0分.
            tv_marqureeTextView.setText(paiming);
            tv_myScore.setText(score + "分");
        } else if (!userType.equals("3")) {
            tv_marqureeTextView.setText("深藏功与名，桃李芬芳");
            tv_myScore.setText("满分");
        } else {
            tv_marqureeTextView.setText("加油，力争上游。");
            tv_myScore.setText("0分");
        }

        // 设置用户的昵称

        tv_nicName.setText(!((String) app.getUserData().get("nickName")).equals("") ? (String) app.getUserData().get("nickName") : !((String) app.getUserData().get("username")).equals("") ? (String) app.getUserData().get("username") : (String) app.getUserData().get("truename"));

    }

    /**
     * 设置用户头像 异步加载
     */
    private void setImageUserHead() {
        // Loads the avatar from the stored user data on every ranking update; the callback sets
        // whatever bitmap it gets.
        String imagePath = (String) app.getUserData().get("photo");

        BitmapUtils.loadBitmap(RankingActivity.this, imagePath, 20, 20,
                bitmap -> {
                    // 加载成功.
                    civ_myRankingPic.setImageBitmap(bitmap);
                });

    }

    /**
     * 设置适配器
     */
    private void setViewAdapter() {
        // Clears the flag before ending the header, so a later pull can start a new request.
        if (lv_ranking != null && isRefreshing) {
            isRefreshing = false;
            lv_ranking.onRefreshComplete();
        }
        // A new adapter is built for each result. An empty list hides the list and shows the
        // empty-state tips instead.
        if (Rankings.size() > 0 && lv_ranking != null) {
            lv_ranking.setVisibility(View.VISIBLE);
            ll_bgTips.setVisibility(View.GONE);
            RankAdapter rankAdapter = new RankAdapter(RankingActivity.this, Rankings, lv_ranking);
            lv_ranking.setAdapter(rankAdapter);
        } else {
            lv_ranking.setVisibility(View.GONE);
            ll_bgTips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setup order matters: the views must be bound before requestData runs, because it changes the
     * list header at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 设置EmojiconEditText的属性
         */
        Emojiconize.activity(this).go();
        // Emoji setup runs before super.onCreate and before the layout is inflated.
        super.onCreate(savedInstanceState);
        try {
            // A failed inflation is only logged; the later findViewById calls would then return
            // null.
            setContentView(R.layout.activity_ranking);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        // Registers this screen so that finishAll on message 2 can close it.
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        // 获取屏幕宽
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stored for message 1, which may arrive long after this point.
        width = dm.widthPixels;
        // 获取存储的token
        PreferencesService mService = new PreferencesService(this.getApplicationContext());
        // Token and type come from preferences; the grade comes from the user data held by App
        // under "gradea".
        token = (String) mService.getPreferences().get("token");
        userType = (String) mService.getPreferences().get("type");
        // 获取存储的用户详细信息
        app = (App) this.getApplicationContext();

        // Initial grade filter; for non-type-3 users it changes only through the grade popup.
        grade = (String) app.getUserData().get("gradea");

        // 初始化布局
        initViews();

        // 请求广告图信息
        requestAdv();

        // 请求数据
        requestData(type, 0, grade);

    }

    /**
     * 初始化布局
     */
    @SuppressLint("SetTextI18n")
    private void initViews() {
        // Binds every view field; mHandler and the popups expect these fields to be set.
        lv_ranking = (RefreshListView) findViewById(R.id.lv_ranking);
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnRanking);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        ll_bgTips = (LinearLayout) findViewById(R.id.ll_bgTips);
        ll_grade = (LinearLayout) findViewById(R.id.ll_grade);
        ll_myRanking = (LinearLayout) findViewById(R.id.ll_myRanking);
        viewBackground = findViewById(R.id.view_background);
        rl_dayOrWeek = (RelativeLayout) findViewById(R.id.rl_dayOrWeek);
        tv_dayOrWeek = (TextView) findViewById(R.id.tv_dayOrWeek);

        civ_myRankingPic = (CircleImageView) findViewById(R.id.civ_myRankingPic);
        tv_nicName = (EmojiconTextView) findViewById(R.id.tv_myNicName);

        tv_myRanking = (TextView) findViewById(R.id.tv_myRanking);
        iv_flag = (ImageView) findViewById(R.id.iv_flag);
        iv_adv = (ImageView) findViewById(R.id.iv_adv);
        iv_down = (ImageView) findViewById(R.id.iv_down);
        tv_marqureeTextView = (TextView) findViewById(R.id.tv_tips);
        iv_grade = (ImageView) findViewById(R.id.iv_grade_select);
        tv_myScore = (TextView) findViewById(R.id.tv_myScore);
        tv_grade = (TextView) findViewById(R.id.tv_grade);

        // 添加监听事件
        rl_dayOrWeek.setOnClickListener(this);
        iv_return.setOnClickListener(this);
        ll_grade.setOnClickListener(this);
        lv_ranking.setonRefreshListener(this);
        // Puts the header in the refreshing state at once, because onCreate starts a load right
        // after this.
        lv_ranking.changeHeaderViewByState(2);// 改变刷新界面状态

        // 如果用户是概念生，则年级为他的班级，并且不可改变其年级
        if (userType.equals("3") && grade != null) {
            // Type "3" users with a known grade get a fixed, hidden grade selector and a title
            // that includes the grade.
            tv_grade.setText(grade);
            ll_grade.setEnabled(false);
            ll_grade.setVisibility(View.INVISIBLE);
            tv_dayOrWeek.setText(grade + "日排行");
        } else {
            // Other users (or type 3 with no grade) see the dropdown icon instead of grade text
            // until they pick a grade.
            tv_grade.setText("年级");
            tv_grade.setVisibility(View.GONE);
            iv_grade.setVisibility(View.VISIBLE);
            ll_grade.setEnabled(true);

        }

    }

    @Override
    public void onClick(View v) {
        // Opening either popup disables the other selector and shows the dimming overlay, so only
        // one popup can be open at a time.
        switch (v.getId()) {
            case R.id.iv_returnRanking:
                finish();
                break;
            case R.id.ll_grade:
                // Re-enabled by the popup's buttons, the overlay tap, or back.
                rl_dayOrWeek.setEnabled(false);
                viewBackground.setVisibility(View.VISIBLE);
                showGrade();
                break;
            case R.id.rl_dayOrWeek:
                ll_grade.setEnabled(false);
                // The grade selector is disabled here and re-enabled on dismiss only for
                // non-type-3 users.
                viewBackground.setVisibility(View.VISIBLE);
                showDayAndWeekPopWindow();
                break;
        }
    }

    /**
     * 显示popWindow
     */
    @SuppressLint("NewApi")
    private void showGrade() {

        final Button btn_gaoyi, btn_gaoer, btn_gaosan;
        // Blocks a second tap from stacking another popup while this one is open.
        ll_grade.setEnabled(false);
        View view = View.inflate(this, R.layout.dialog_select_grade, null);
        popupWindowT = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        // The popup takes no focus and ignores outside touches. Tapping the overlay closes it, and
        // the back key reaches onBackPressed.
        popupWindowT.setOutsideTouchable(false);
        popupWindowT.setFocusable(false);
        popupWindowT.setTouchable(true);

        btn_gaoyi = (Button) view.findViewById(R.id.btn_one);
        btn_gaoer = (Button) view.findViewById(R.id.btn_two);
        btn_gaosan = (Button) view.findViewById(R.id.btn_three);

        // Each grade button sets the grade, reloads with the current period, swaps the icon for
        // the grade text, and re-enables both selectors.
        btn_gaoyi.setOnClickListener((v) -> {
            grade = "高一";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);
            ll_grade.setEnabled(true);
            iv_grade.setVisibility(View.GONE);
            tv_grade.setVisibility(View.VISIBLE);
            tv_grade.setText("高一");
            rl_dayOrWeek.setEnabled(true);
            popupWindowT.dismiss();

        });
        btn_gaoer.setOnClickListener((v) -> {
            grade = "高二";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);

            ll_grade.setEnabled(true);
            tv_grade.setText("高二");
            iv_grade.setVisibility(View.GONE);
            tv_grade.setVisibility(View.VISIBLE);
            rl_dayOrWeek.setEnabled(true);
            popupWindowT.dismiss();

        });
        btn_gaosan.setOnClickListener((v) -> {
            grade = "高三";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);

            ll_grade.setEnabled(true);
            tv_grade.setText("高三");
            iv_grade.setVisibility(View.GONE);
            tv_grade.setVisibility(View.VISIBLE);
            rl_dayOrWeek.setEnabled(true);
            popupWindowT.dismiss();

        });
        // Replaces any overlay listener set by the period popup, because the overlay always closes
        // whichever popup opened last.
        viewBackground.setOnClickListener((v) -> {
            if (popupWindowT != null && popupWindowT.isShowing()) {
                popupWindowT.dismiss();
                viewBackground.setVisibility(View.GONE);
                rl_dayOrWeek.setEnabled(true);
                if (!userType.equals("3")) {
                    ll_grade.setEnabled(true);
                }
            }
        });

        // Placed right below the title bar.
        popupWindowT.showAsDropDown(ll_title);
    }

    /**
     * 显示弹出框
     */
    @SuppressLint("SetTextI18n")
    private void showDayAndWeekPopWindow() {
        // Disabled until the user picks a period or closes the popup.
        rl_dayOrWeek.setEnabled(false);
        final Button btn_day, btn_week, btn_mon;
        View view = View.inflate(this, R.layout.dialog_show_top, null);
        popupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);

        btn_day = (Button) view.findViewById(R.id.btn_dayRanking);
        btn_week = (Button) view.findViewById(R.id.btn_weekRanking);
        btn_mon = (Button) view.findViewById(R.id.btn_monthRanking);
        // 如果登录用户是概念生，则device显示的是对应年级的相关信息
        if (userType.equals("3") && grade != null) {
            // Type "3" users see period labels with their grade in front.
            btn_day.setText(grade + "日排行");
            btn_week.setText(grade + "周排行");
            btn_mon.setText(grade + "月排行");
        }
        // 全屏
        viewBackground.setOnClickListener((v) -> {
            // Type "3" users keep the grade selector disabled, as initViews set it.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                viewBackground.setVisibility(View.GONE);
                rl_dayOrWeek.setEnabled(true);
                if (!userType.equals("3")) {
                    ll_grade.setEnabled(true);
                }
            }
        });
        // Day ranking: type "1". Reloads with the current grade and updates the title, with the
        // grade in front for type "3" users.
        btn_day.setOnClickListener((v) -> {
            type = "1";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);
            rl_dayOrWeek.setEnabled(true);
            // Only non-type-3 users get the grade selector back; type "3" titles use "" when the
            // grade is null.
            if (!userType.equals("3")) {
                ll_grade.setEnabled(true);
                tv_dayOrWeek.setText("日排行");
            } else {
                tv_dayOrWeek.setText((grade != null ? grade : "") + "日排行");
            }
            popupWindow.dismiss();
        });
        // Week ranking: type "2"; same flow as the day button.
        btn_week.setOnClickListener((v) -> {
            type = "2";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);
            rl_dayOrWeek.setEnabled(true);

            tv_dayOrWeek.setText("周排行");
            if (!userType.equals("3")) {
                ll_grade.setEnabled(true);
                tv_dayOrWeek.setText("周排行");
            } else {
                tv_dayOrWeek.setText((grade != null ? grade : "") + "周排行");
            }
            popupWindow.dismiss();
        });

        // Month ranking: type "3"; same flow as the day button.
        btn_mon.setOnClickListener((v) -> {
            type = "3";
            requestData(type, 0, grade);
            viewBackground.setVisibility(View.GONE);
            rl_dayOrWeek.setEnabled(true);

            tv_dayOrWeek.setText("月排行");
            if (!userType.equals("3")) {
                ll_grade.setEnabled(true);
                tv_dayOrWeek.setText("月排行");
            } else {
                tv_dayOrWeek.setText((grade != null ? grade : "") + "月排行");
            }
            popupWindow.dismiss();
        });
        // 这一句代码，传对View: Anchor：相对哪个View展示。

        popupWindow.showAsDropDown(ll_title);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, checking the period popup before the grade popup, and
        // leaves the screen only when neither is showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            viewBackground.setVisibility(View.GONE);
            rl_dayOrWeek.setEnabled(true);
            if (!userType.equals("3")) {
                ll_grade.setEnabled(true);
            }
        } else if (popupWindowT != null && popupWindowT.isShowing()) {
            // Restores the same state as the overlay tap for the grade popup.
            popupWindowT.dismiss();
            viewBackground.setVisibility(View.GONE);
            rl_dayOrWeek.setEnabled(true);
            if (!userType.equals("3")) {
                ll_grade.setEnabled(true);
            }
        } else {
            // No popup is open, so back closes the screen.
            finish();
        }
    }

    @Override
    public void onRefresh() {
        // Ignores pulls while any request is running; requestData clears the flag when it ends.
        if (!isRefreshing) {
            isRefreshing = true;
            // Passes 1 so requestData skips the header change.
            requestData(type, 1, grade);
        }
    }

}
