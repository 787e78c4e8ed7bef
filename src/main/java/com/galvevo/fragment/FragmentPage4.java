/*
 * Builds the profile page: the user's name, photo, school and class, points, cache size and app
 * version, plus the sign-in button and menu rows that open other screens. Tapping sign-in POSTs
 * the saved token. The success callback rebuilds the local one-row-per-day sign table, marks the
 * days the server reports, and messages mHandler. The handler then shows a points dialog or the
 * month calendar popup, and writes the new sign flag and point total into userMap and the
 * preferences. A worker thread fetches the update JSON; a newer remote version makes the handler
 * reveal the version marker, and the update log is kept for the about screen. A typeId of "2"
 * switches labels, visible rows and click destinations to the teacher set.
 */
package com.galvevo.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.activity.AboutAppActivity;
import com.galvevo.activity.CheckStudentsInfoActivity;
import com.galvevo.activity.CheckTeacherInfoActivity;
import com.galvevo.activity.CreateNewInfoActivity;
import com.galvevo.activity.FeedbackActivity;
import com.galvevo.activity.HelpActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PersonalActivity;
import com.galvevo.activity.ResetPWActivity;
import com.galvevo.activity.TapeManagerActivityCopy;
import com.galvevo.activity.TmallActivity;
import com.galvevo.activity.UserDataActivity;
import com.galvevo.adapter.SignAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.SignEntity;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.BitmapUtils;
import com.galvevo.util.CheckIntent;
import com.galvevo.util.CleanMessageUtil;
import com.galvevo.util.Constants;
import com.galvevo.util.HttpUtils;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.ResolutionUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.CircleImageView;
import com.galvevo.view.SignView;

import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.github.rockerhieu.emojiconize.Emojiconize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FragmentPage4 extends Fragment implements View.OnClickListener {
    private CircleImageView civ_personal;
    private ImageView iv_checkVersion;
    private TextView tv_cacheSize;
    private EmojiconTextView tv_studentName;
    private TextView tv_teacherSign;
    private TextView tv_gold;
    /**
     * Login token read from PreferencesService, sent as the body parameter of both the sign-in and
     * profile POSTs.
     */
    private String token;
    /**
     * "2" selects the teacher layout and teacher click targets; any other value, including the
     * empty default, takes the student path.
     */
    private String typeId = "";
    /**
     * User data from App; the "jifen", "sign", "nickName", "username", "photo", "school", "gradea"
     * and "classa" keys drive the display, and "sign" and "jifen" are rewritten here after sign-in
     * and after leaving the mall.
     */
    private Map<String, String> userMap;
    /**
     * Installed version name as text, shown on the version row and passed to the feedback screen;
     * checkAppVersion parses its own copy.
     */
    private String versionNameOld = "";
    private PopupWindow popWindow;
    private SqlDBHelper helper = null;
    /**
     * Reopened from helper for each table operation and closed when that operation finishes.
     */
    private SQLiteDatabase db;
    /**
     * The table keeps one row per day of the current month, with "date" as the day number and
     * "flag" as 0, or as the day number once that day is signed.
     */
    private static final String TABLE_NAME = "sign";
    private Button btn_sign;
    /**
     * Private preferences that keep the last sign-in day string ("date"), the button label
     * ("sign"), the month of the last table reset ("month") and the point total ("jifen").
     */
    private SharedPreferences sharedPreferences;
    private String cacheSize;
    /**
     * Day string of the last sign-in; initViews compares it with OtherUtils.getTimeByCalendar() to
     * choose the button label.
     */
    private String date;
    /**
     * Update log text from the version check, passed to AboutAppActivity; stays empty when there
     * is no network or the fetch fails.
     */
    private String json = "";

    /**
     * Request code for the mall screen; onActivityResult refetches the point total only for this
     * code.
     */
    private static final int UPDATE_JIFEN = 0x0A81;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page4, null);
        Emojiconize.view(view).go();
        // Any exception during setup is printed and the view is still returned, so later fields
        // such as tv_studentName can stay null; onResume checks for that.
        try {
            App app = (App) getActivity().getApplicationContext();
            // This helper backs resetSign, showSignDate and the sign-in callback, so it must be
            // set before any of them runs.
            helper = Constants.createSqlHelperAndRequestPower(getActivity());
            userMap = app.getUserData();

            PreferencesService mService = new PreferencesService(getActivity());
            token = (String) mService.getPreferences().get("token");

            typeId = (String) mService.getPreferences().get("type");
            // This stored sign value is read before initViews, which compares it with "" and "2"
            // when choosing the button label.
            sign = (String) mService.getPreferences().get("sign");

            sharedPreferences = getActivity().getSharedPreferences("com.muco.jifen", Context.MODE_PRIVATE);
            // Calendar.MONTH is zero-based (0 to 11), and the stored month defaults to 0. Example:
            // in March mon is 2, the stored 0 differs, so the table is rebuilt and 2 is saved. On
            // a first launch in January both are 0, so no reset runs.
            int mon = Calendar.getInstance().get(Calendar.MONTH);
            date = sharedPreferences.getString("date", "");
            int month = sharedPreferences.getInt("month", 0);
            // A new month rebuilds the table with the right day count, so last month's flags do
            // not show in this month's calendar.
            if (month != mon) {
                resetSign();
                sharedPreferences.edit().putInt("month", mon).apply();
            }

            // The cache size is measured before initViews, which displays it; cleanCache and the
            // dialog's cancel button reuse or refresh this value.
            cacheSize = CleanMessageUtil.getTotalCacheSize(getActivity());
            PackageInfo packageInfo = null;
            try {
                packageInfo = getActivity().getPackageManager().
                        getPackageInfo(getActivity().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            versionNameOld = packageInfo.versionName;


            // initViews must run before checkAppVersion, because the handler's version message
            // makes iv_checkVersion visible and needs that field set.
            initViews(view);
            checkAppVersion();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Clears every row and inserts one row per day of the current month with flag 0. Example: for
     * a 30-day month it leaves rows date 1 to 30, all with flag 0. The sign-in callback calls it
     * first, so the table holds only the days in the latest server response.
     */
    private void resetSign() {
        int size = OtherUtils.getCurrentMonthDay();
        db = helper.getWritableDatabase();
        db.execSQL("delete from sign");
        for (int i = 0; i < size; i++) {
            ContentValues values = new ContentValues();
            values.put("date", (i + 1));
            values.put("flag", 0);
            db.insert(TABLE_NAME, null, values);
        }
        db.close();
    }

    /*
    * 检查版本是否更新
     */
    private void checkAppVersion() {
        // Versions are compared as integers after removing the dots. Example: installed "1.2.3"
        // becomes 123, and a remote "1.3.0" becomes 130, which is larger, so the marker is shown.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionNameOld = Integer.parseInt(packageInfo.versionName.replace(".", ""));
        // Without a network, nothing is fetched: the marker stays hidden, json stays empty and
        // isShowMall stays false.
        if (CheckIntent.isNetworkAvailable(getActivity())) {
            // The request runs on a worker thread. The result reaches the views only through
            // mHandler, while json and isShowMall are assigned directly here and read later by
            // click handlers.
            new Thread(() -> {
                try {
                    String jsonDataToString = HttpUtils.isToString(HttpUtils.get("https://api.example/update/tingshuosongsongupdate.json"));
                    JSONObject obj = new JSONObject(jsonDataToString);
                    json = obj.has("update_log") ? obj.getString("update_log") : "";
                    String appVersionLater = obj.has("new_version") ? obj.getString("new_version") : "";
                    // The mall opens only when the key is present and true; otherwise mall taps
                    // show the not-ready toast.
                    isShowMall = obj.has("isShowMall") && obj.getBoolean("isShowMall");
                    // A missing new_version leaves "", so parseInt throws, the catch prints the
                    // error and no marker message is sent.
                    int userVersion = Integer.parseInt(appVersionLater.replace(".", ""));

                    // Only a strictly larger remote number sends message 1; an equal version does
                    // nothing.
                    if (userVersion > versionNameOld) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Looks up the page's views, fills them from userMap, sets the sign button label, registers
     * this fragment as the click listener, then switches rows and labels for the teacher or
     * student account.
     */
    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        LinearLayout ll_voice = (LinearLayout) view.findViewById(R.id.ll_voice);
        LinearLayout ll_tapeManager = (LinearLayout) view.findViewById(R.id.ll_tapeManager);
        LinearLayout ll_head = (LinearLayout) view.findViewById(R.id.ll_head);
        View vv_tapeManager = view.findViewById(R.id.vv_tapeManager);
        LinearLayout ll_signMall = (LinearLayout) view.findViewById(R.id.ll_myIntegral);
        LinearLayout ll_mall = (LinearLayout) view.findViewById(R.id.ll_mall);
        iv_checkVersion = (ImageView) view.findViewById(R.id.iv_checkVersion);
        final ImageView iv_gold = (ImageView) view.findViewById(R.id.iv_gold);
        // The new-version marker starts hidden and becomes visible only through the handler's
        // message 1.
        iv_checkVersion.setVisibility(View.GONE);
        LinearLayout ll_education = (LinearLayout) view.findViewById(R.id.ll_education);
        LinearLayout ll_resetPw = (LinearLayout) view.findViewById(R.id.ll_resetPw);
        LinearLayout ll_clear = (LinearLayout) view.findViewById(R.id.ll_clear);
        LinearLayout ll_teacherMall = (LinearLayout) view.findViewById(R.id.ll_teacherMall);
        LinearLayout ll_help = (LinearLayout) view.findViewById(R.id.ll_help);
        LinearLayout ll_feedback = (LinearLayout) view.findViewById(R.id.ll_feedback);
        LinearLayout ll_aboutApp = (LinearLayout) view.findViewById(R.id.ll_aboutApp);
        civ_personal = (CircleImageView) view.findViewById(R.id.civ_userIco);
        btn_sign = (Button) view.findViewById(R.id.btn_sign);
        tv_cacheSize = (TextView) view.findViewById(R.id.tv_cacheSize);
        tv_studentName = (EmojiconTextView) view.findViewById(R.id.tv_studentName);
        tv_teacherSign = (TextView) view.findViewById(R.id.tv_teacherSign);
        TextView tv_checkVersion = (TextView) view.findViewById(R.id.tv_checkVersion);
        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        TextView tv_userInfo = (TextView) view.findViewById(R.id.tv_userInfo);
        final ImageView iv_1 = (ImageView) view.findViewById(R.id.iv_1);
        final ImageView iv_2 = (ImageView) view.findViewById(R.id.iv_2);
        ImageView iv_play_tapes = (ImageView) view.findViewById(R.id.iv_play_tapes);
        ImageView iv_teacherMall = (ImageView) view.findViewById(R.id.iv_teacherMall);
        tv_checkVersion.setText(versionNameOld);
        TextView tv_schoolAndClassName = (TextView) view.findViewById(R.id.tv_schoolAndClassName);
        tv_gold = (TextView) view.findViewById(R.id.tv_gold);
        tv_gold.setText(userMap.get("jifen"));
        // The label shows signed when userMap's sign is "1". Otherwise it also shows signed when
        // the saved date is today, the stored sign is neither "" nor "2", and userMap's sign is
        // not "0". In every other case it shows the plain sign-in label.
        if (userMap.get("sign").equals("1")) {
            btn_sign.setText("已签到");
        } else if (date.equals(OtherUtils.getTimeByCalendar()) && !sign.equals("") && !sign.equals("2") && !userMap.get("sign").equals("0")) {
            btn_sign.setText("已签到");
        } else {
            btn_sign.setText("签到");
        }
        // The profile values come from userMap. A missing key returns null, the resulting
        // exception is printed here, and any fields after it stay unset.
        try {
            tv_cacheSize.setText(cacheSize);
            // An empty nickname falls back to the username.
            tv_studentName.setText(userMap.get("nickName").equals("") ? userMap.get("username") : userMap.get("nickName"));
            tv_schoolAndClassName.setText(userMap.get("school") + "  " + userMap.get("gradea") + userMap.get("classa"));
            String imagePath = userMap.get("photo");
            // An empty photo path shows the bundled logo; otherwise the image is loaded as 100 by
            // 100 and set in the callback.
            if (imagePath.equals("")) {
                civ_personal.setImageResource(R.drawable.logo_180);
            } else {
                BitmapUtils.loadBitmap(getActivity(), imagePath, 100, 100, (bitmap) -> {
                    civ_personal.setImageBitmap(bitmap);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every row listed here is routed to onClick by view id; for the teacher mall, only
        // iv_teacherMall is registered, not its ll_teacherMall row.
        ll_voice.setOnClickListener(this);
        ll_signMall.setOnClickListener(this);
        ll_education.setOnClickListener(this);
        ll_resetPw.setOnClickListener(this);
        ll_clear.setOnClickListener(this);
        ll_help.setOnClickListener(this);
        ll_feedback.setOnClickListener(this);
        ll_aboutApp.setOnClickListener(this);
        ll_tapeManager.setOnClickListener(this);
        civ_personal.setOnClickListener(this);
        btn_sign.setOnClickListener(this);
        ll_mall.setOnClickListener(this);
        iv_teacherMall.setOnClickListener(this);
        // Teacher accounts hide the gold icon and count, show the tape manager and the second mall
        // row, relabel the two entries as the student check and account creation, and show points
        // in tv_teacherSign instead of tv_gold.
        if (typeId.equals("2")) {
            tv_schoolAndClassName.setText(userMap.get("school"));
            iv_gold.setVisibility(View.GONE);
            tv_gold.setVisibility(View.GONE);
            ll_tapeManager.setVisibility(View.VISIBLE);
            tv_userInfo.setText("教师认证");
            vv_tapeManager.setVisibility(View.VISIBLE);
            textView1.setText("查看学生");
            textView2.setText("创建账号");
            iv_1.setImageResource(R.drawable.check_students);
            iv_2.setImageResource(R.drawable.creat_account);
            iv_play_tapes.setImageResource(R.drawable.replay_icon);
            // Minimum header height in pixels for the taller teacher header.
            ll_head.setMinimumHeight(450);
            ll_mall.setVisibility(View.GONE);
            ll_teacherMall.setVisibility(View.VISIBLE);
            ll_signMall.setVisibility(View.VISIBLE);
            tv_teacherSign.setText("可用积分  " + userMap.get("jifen"));
        } else {
            // Student accounts keep the default labels, hide the teacher-only rows and show the
            // regular mall row.
            vv_tapeManager.setVisibility(View.GONE);
            ll_signMall.setVisibility(View.GONE);
            ll_mall.setVisibility(View.VISIBLE);
            ll_teacherMall.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the sign calendar popup, if one was shown, whenever the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popWindow != null) {
            popWindow.dismiss();
        }
    }

    /**
     * Dispatches every registered click by view id; rows that differ by account type check typeId
     * again here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The current label is saved in signed so the callback can restore it on failure or a
            // plain response, and the button is disabled until the handler or the callback enables
            // it again.
            case R.id.btn_sign:
                requestServiceData();
                signed = btn_sign.getText().toString();
                btn_sign.setText("签到…");
                btn_sign.setEnabled(false);
                break;
            case R.id.iv_teacherMall:
            case R.id.ll_mall:
                // isShowMall stays false until the version fetch sets it, so mall taps before that
                // only show the toast.
                if (!isShowMall) {
                    ToastUtil.show(getActivity(), "积分商城尚在筹备中，敬请期待！");
                    return;
                }
                Intent inTmall = new Intent(getActivity(), TmallActivity.class);
                // The mall receives the point total as currently displayed; its RESULT_OK return
                // triggers updateUserDate through UPDATE_JIFEN.
                inTmall.putExtra("integral", tv_gold.getText().toString());
                startActivityForResult(inTmall, UPDATE_JIFEN);
                break;
            case R.id.ll_education:
                if (typeId.equals("2")) {
                    Intent inEducation = new Intent(getActivity(), CheckTeacherInfoActivity.class);
                    startActivity(inEducation);
                } else {
                    Intent inEducation = new Intent(getActivity(), UserDataActivity.class);
                    startActivity(inEducation);
                }
                break;
            case R.id.ll_tapeManager:
                Intent inVoices = new Intent(getActivity(), TapeManagerActivityCopy.class);
                startActivity(inVoices);
                break;
            // This row is visible only for teachers and opens CreateNewInfoActivity.
            case R.id.ll_myIntegral:
                Intent inIntegral = new Intent(getActivity(), CreateNewInfoActivity.class);
                startActivity(inIntegral);
                break;
            case R.id.ll_resetPw:
                Intent inResetPw = new Intent(getActivity(), ResetPWActivity.class);
                startActivity(inResetPw);
                break;
            case R.id.ll_clear:
                showAlertDialog("确定清除缓存？");
                break;
            case R.id.ll_help:
                Intent inHelp = new Intent(getActivity(), HelpActivity.class);
                startActivity(inHelp);
                break;
            case R.id.ll_feedback:
                Intent inFB = new Intent(getActivity(), FeedbackActivity.class);
                inFB.putExtra("version", versionNameOld);
                startActivity(inFB);
                break;
            case R.id.ll_aboutApp:
                // The about screen gets "yes" when the new-version marker is visible and "no"
                // otherwise, together with the update log in json.
                int vis = iv_checkVersion.getVisibility();
                String s = "";
                if (vis == View.VISIBLE) {
                    s = "yes";
                } else {
                    s = "no";
                }

                Intent inUpApp = new Intent(getActivity(), AboutAppActivity.class);
                inUpApp.putExtra("show", s);
                inUpApp.putExtra("json", json);
                startActivity(inUpApp);
                break;
            // Teachers open the student info list here; students open the tape manager.
            case R.id.ll_voice:
                if (typeId.equals("2")) {
                    Intent inVoice = new Intent(getActivity(), CheckStudentsInfoActivity.class);
                    startActivity(inVoice);
                } else {
                    Intent inVoice = new Intent(getActivity(), TapeManagerActivityCopy.class);
                    startActivity(inVoice);
                }
                break;
            case R.id.civ_userIco:
                Intent inPersonal = new Intent(getActivity(), PersonalActivity.class);
                startActivity(inPersonal);
                break;
        }
    }


    /**
     * Refreshes the name and photo from userMap each time the page resumes, so edits made on the
     * personal screen show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Both views are null when onCreateView failed before initViews, so the refresh is skipped
        // then.
        if (tv_studentName != null && civ_personal != null) {
            tv_studentName.setText(userMap.get("nickName").equals("") ? userMap.get("username") : userMap.get("nickName"));
            BitmapUtils.loadBitmap(getActivity(), userMap.get("photo"), 100, 100, (bitmap) -> {
                civ_personal.setImageBitmap(bitmap);
            });
        }
    }

    private boolean isShowMall = false;

    /*
    *
    * 签到按钮提交后显示日期
     */
    @SuppressLint("SetTextI18n")
    private void showSignDate() {

        // Reads every row's flag from the sign table, builds one calendar entry per day of the
        // month, and shows them in a full-screen popup with the year, month and point total.
        ArrayList<Integer> dates = new ArrayList<>();

        db = helper.getReadableDatabase();
        // Column index 2 is taken as the flag, which depends on the table's column order.
        Cursor cursor = db.rawQuery("select distinct * from " + TABLE_NAME, null);
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                String flag = cursor.getString(2);
                // A flag is 0 for an unsigned day and the day number for a signed one.
                dates.add(Integer.parseInt(flag));
            }
        }
        cursor.close();
        db.close();

        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        // The popup is anchored to the first child of the activity's content view.
        ViewGroup vg = ((ViewGroup) getActivity().findViewById(android.R.id.content));
        View parent = vg.getChildAt(0);
        View popView = View.inflate(getActivity(), R.layout.dialog_sign_layout, null);
        SignView signView = (SignView) popView.findViewById(R.id.activity_main_cv);
        TextView tv_years = (TextView) popView.findViewById(R.id.activity_main_tv_year);
        TextView tv_month = (TextView) popView.findViewById(R.id.activity_main_tv_month);
        TextView tv_count = (TextView) popView.findViewById(R.id.tv_thisMonthCount);
        ResolutionUtil resolutionUtil = ResolutionUtil.getInstance();
        // The calendar height is 818 units, scaled to the screen by ResolutionUtil.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, resolutionUtil
                .formatVertical(818));
        signView.setLayoutParams(layoutParams);
        tv_years.setText(String.valueOf(calendar.get(Calendar.YEAR)) + "年");
        // The zero-based month indexes month_array directly, so that array needs twelve entries.
        tv_month.setText(getResources().getStringArray(R.array.month_array)[month]);
        Calendar calendarToday = Calendar.getInstance();
        int dayOfMonthToday = calendarToday.get(Calendar.DAY_OF_MONTH);

        ArrayList<SignEntity> data = new ArrayList<>();
        // Today and every signed day get dayType 0; every other day gets 1. Example: when the row
        // for day 5 has flag 5, index i=4 gives 5 == 5, so day 5 is marked. This depends on rows
        // coming back in date order, so that dates.get(i) is day i+1.
        for (int i = 0; i < OtherUtils.getCurrentMonthDay(); i++) {
            SignEntity signEntity = new SignEntity();
            if (dayOfMonthToday == (i + 1)) {
                signEntity.setDayType(0);
            } else if ((i + 1) == dates.get(i)) {
                signEntity.setDayType(0);
            } else {
                signEntity.setDayType(1);
            }
            data.add(signEntity);
        }
        // The count field shows the point total from userMap, not a count of signed days.
        tv_count.setText(userMap.get("jifen"));
        if (data.size() > 0) {
            SignAdapter signAdapter = new SignAdapter(data);
            signView.setAdapter(signAdapter);
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // The popup covers the whole screen, with a black background at alpha 0x30.
        popWindow = new PopupWindow(popView, width, height);
        popWindow.setAnimationStyle(R.style.dialog_animation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(
                0x30000000);
        popWindow.setBackgroundDrawable(dw);
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Any tap on the popup closes it; touches outside are not passed to close it.
        popView.setOnClickListener(v -> popWindow.dismiss());
    }

    /**
     * status and message are set by the sign-in callback and read by the handler's message 0 on
     * the main thread.
     */
    String status = "";
    String message = "";
    /**
     * Button label saved before a sign-in tap, restored when the response brings no day list or
     * the request fails.
     */
    String signed;
    /**
     * Points added by this sign-in; the handler parses it as an int for the dialog.
     */
    private String addjifen = "";
    private String jifen = "";
    /**
     * Stored sign value from PreferencesService, compared only when initViews chooses the label.
     */
    private String sign = "";

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so view
     * updates posted here run there. Message 0 carries a sign-in result and message 1 carries a
     * newer app version.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // "99" finishes every activity and opens login, and the rest of this case
                    // still runs.
                    if (status.equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                    // Success: a one-second TimeCount later dismisses the points dialog, and the
                    // new sign flag "1" and point total go into userMap and the preferences.
                    if (status.equals("0")) {
                        // One tick of one second, so only onFinish does anything, dismissing the
                        // dialog.
                        TimeCount timeCount = new TimeCount(1000, 1000);
                        timeCount.start();
                        int jifen1 = Integer.parseInt(addjifen);
                        showDialogJifen(jifen1);
                        userMap.remove("sign");
                        userMap.put("sign", "1");
                        userMap.remove("jifen");
                        userMap.put("jifen", "" + jifen);
                        sharedPreferences.edit().putString("jifen", "" + jifen).apply();
                    } else if (status.equals("1")) {
                        // "1" shows the server message and the month calendar instead of the
                        // points dialog.
                        ToastUtil.show(getActivity(), message);
                        showSignDate();
                    }
                    // Whatever the status, today's date and the signed label are saved, so the
                    // next initViews shows signed for the rest of the day.
                    sharedPreferences.edit().putString("date", OtherUtils.getTimeByCalendar()).apply();
                    sharedPreferences.edit().putString("sign", "已签到").apply();

                    // The total goes to tv_gold for students and tv_teacherSign for teachers,
                    // matching the views initViews shows.
                    if (!typeId.equals("2")) {
                        tv_gold.setText(userMap.get("jifen"));
                    } else {
                        tv_teacherSign.setText("可用积分  " + userMap.get("jifen"));
                    }

                    // The button takes the saved signed label and is enabled again.
                    btn_sign.setText(sharedPreferences.getString("sign", ""));
                    btn_sign.setEnabled(true);
                    break;
                case 1:
                    iv_checkVersion.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * POSTs the token to the sign-in endpoint. On success it rebuilds the table, marks the
     * reported days and messages the handler; other responses restore the button.
     */
    private void requestServiceData() {
        RequestParams params = new RequestParams("https://api.example/app/newsign");
        params.addBodyParameter("token", token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // The table is rebuilt before the days are applied, so only days in this
                    // response end up flagged.
                    resetSign();
                    JSONObject obj = new JSONObject(result);
                    status = obj.has("status") ? obj.getString("status") : "";
                    message = obj.has("message") ? obj.getString("message") : "";
                    addjifen = obj.has("addjifen") ? obj.getString("addjifen") : "";
                    jifen = obj.has("jifen") ? obj.getString("jifen") : "";
                    // Missing keys become "", so a response without days skips the table update
                    // and goes to the branches below.
                    String days = obj.has("days") ? obj.getString("days") : "";
                    // A days value shorter than 25 characters is treated as having no days.
                    // Otherwise the first and last characters are removed and the rest is parsed
                    // as a JSON object keyed by day.
                    if (!days.equals("") && days.length() >= 25) {
                        String dates = days.substring(1, days.length() - 1);

                        db = helper.getWritableDatabase();
                        JSONObject jsonObject = new JSONObject(dates);
                        Iterator<String> it = jsonObject.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // The last two characters of each key give the day. Example: a key
                            // ending "07" gives 7, so the row with date 7 gets flag 7.
                            int day = Integer.parseInt(key.substring(key.length() - 2, key.length()));
                            ContentValues values = new ContentValues();
                            values.put("flag", day);
                            db.update(TABLE_NAME, values, "date=?", new String[]{day + ""});
                            // The handler message is sent once, after the last key, and the
                            // database is closed there.
                            if (!it.hasNext()) {
                                Message msg = new Message();
                                msg.what = 0;
                                mHandler.sendMessage(msg);
                                db.close();
                            }
                        }
                    } else if (status.equals("99")) {
                        // An ended session comes without days; the handler sends it to login.
                        mHandler.sendEmptyMessage(0);
                    } else {
                        // Any other response without days restores the previous label and enables
                        // the button.
                        btn_sign.setEnabled(true);
                        btn_sign.setText(signed);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On network failure, a toast is shown and the button gets back its enabled state
                // and old label.
                ToastUtil.show(getActivity(), R.string.not_net);
                btn_sign.setEnabled(true);
                btn_sign.setText(signed);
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
     * Clears the app cache. If the label already reads "0.0k" only a done toast is shown;
     * otherwise the toast names the last measured cacheSize and the label is set to "0.0k".
     */
    @SuppressLint("SetTextI18n")
    private void cleanCache() {
        CleanMessageUtil.clearAllCache(getActivity());
        if (tv_cacheSize.getText().toString().equals("0.0k")) {
            ToastUtil.show(getActivity(), "缓存已清除!");
        } else {
            try {
                // cacheSize holds the size from onCreateView or from the last cancel in
                // showAlertDialog, not one measured just before clearing.
                ToastUtil.show(getActivity(), "已清除缓存" + cacheSize);
                tv_cacheSize.setText("0.0k");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a confirm dialog with a custom layout and the given title. Confirm clears the cache;
     * cancel measures the size again and shows it. Each button also dismisses the dialog.
     */
    public void showAlertDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final android.app.AlertDialog alertDialog = builder.create();
        View view = View.inflate(getActivity(), R.layout.dialog_show, null);
        final TextView tv_title = (TextView) view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = (Button) view.findViewById(R.id.btn_negative);
        Button bt_positive = (Button) view.findViewById(R.id.btn_positive);
        bt_negative.setTextColor(Color.parseColor("#20C993"));
        bt_positive.setTextColor(Color.parseColor("#3C3B3C"));
        tv_title.setText(title);
        bt_positive.setOnClickListener(v -> {
            cleanCache();
            alertDialog.dismiss();
        });
        bt_negative.setOnClickListener(v -> {
            try {
                cacheSize = CleanMessageUtil.getTotalCacheSize(getActivity());
                tv_cacheSize.setText(cacheSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialog.dismiss();
        });
        alertDialog.setView(view);
        alertDialog.show();

    }

    /**
     * The points dialog from showDialogJifen, kept in a field so TimeCount can dismiss it.
     */
    private Dialog dialog;

    /**
     * One-shot countdown whose onFinish dismisses the points dialog; onTick does nothing.
     */
    class TimeCount extends CountDownTimer {

        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            try {
                // If dismissing fails, for example when the dialog was never created, the
                // exception is printed.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toasts the server message, then shows a translucent dialog with "+" and the points added.
     * Example: 5 shows "+5积分". The dialog sits at top centre, 300 pixels down.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogJifen(int jifen1) {
        ToastUtil.show(getActivity(), message);
        dialog = new Dialog(getActivity(), R.style.activity_translucent);
        View view = View.inflate(getActivity(), R.layout.dialog_show_sign, null);
        ImageView iv_sign = (ImageView) view.findViewById(R.id.iv_sign_pic);
        TextView tv_sign = (TextView) view.findViewById(R.id.tv_num_gold);
        tv_sign.setText("+" + jifen1 + "积分");
        iv_sign.setImageResource(R.drawable.gold_png);

        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER);
        p.y = 300;  //可根据实际情况设定控件的最终位置
        dialogWindow.setAttributes(p);
        dialog.show();
    }

    /**
     * POSTs the token to the profile endpoint and copies its jifen, or "0" when missing, into
     * userMap, the preferences and the label for the current account type; errors and bad JSON are
     * ignored.
     */
    private void updateUserDate() {
        RequestParams params = new RequestParams("https://api.example/app/my");
        params.addBodyParameter("token", token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(String resalt) {
                try {
                    JSONObject obj = new JSONObject(resalt);
                    String jifen = obj.has("jifen") ? obj.getString("jifen") : "0";


                    userMap.remove("jifen");
                    userMap.put("jifen", "" + jifen);
                    sharedPreferences.edit().putString("jifen", "" + jifen).apply();
                    if (typeId.equals("2")) {
                        tv_teacherSign.setText("可用积分  " + jifen);
                    } else {
                        tv_gold.setText(jifen);
                    }

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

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
     * Only RESULT_OK results are handled; for UPDATE_JIFEN the point total is refetched, so the
     * page matches the server after the mall closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case UPDATE_JIFEN:
                    updateUserDate();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
