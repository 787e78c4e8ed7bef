/*
 * Runs a teacher account binding screen: the user enters a phone number, requests an SMS code,
 * picks one or more taught classes from a wheel dialog, and submits everything to activate the
 * account on this device. Network replies arrive on xUtils callbacks. Those callbacks fill fields
 * such as jsonMessage, bindMessage, phoneNumber and sign, then post a numbered Message to
 * mHandler, which shows a tip or, on success, saves preferences and opens HomeActivity. The class
 * list infos is shared by the add dialog, the delete dialog and the JSON builder used on submit.
 * Submitting needs a code of at least four characters and at least one class, and after
 * confirmation it also needs flag, which is set true only by a successful code request.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.ClassInfoAdapter;
import com.galvevo.entity.ClassInfo;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.PhoneFormatCheckUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.ListViewNoslide;
import com.galvevo.view.WheelViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Also serves as the ClassInfoAdapter callback, so taps on a row's delete control arrive in click
 * and open the delete dialog for that row.
 */
public class AuthenticationT_Activity extends Activity implements View.OnClickListener, ClassInfoAdapter.Callback {
    private EditText et_phone;
    private EditText et_idCode;
    private EditText et_email;
    private Button btn_commit;
    private Button btn_getCode;
    private Button btn_addClass;
    private TextView tv_schoolName;
    private TextView tv_teacherName;
    /**
     * Phone number captured when the code is requested; it is the one sent in the activation
     * request, while PhoneNum, read on commit, is what gets saved to preferences.
     */
    private String PhoneNumC = "";
    private String PhoneNum;
    private String idCode;
    private String trueName = "";
    private String school = "";
    /**
     * Becomes true when the code request answers with status "0" or "1" and false on any other
     * status; checkInputAndShowDialog refuses to submit while it is false.
     */
    private boolean flag = false;
    /**
     * Device identifier sent as the "no" parameter on activation and saved through pService on
     * success.
     */
    private String IMEI = Constants.IMEI;
    /**
     * Server "message" text from the last code request, shown by handler case 0.
     */
    private String jsonMessage;
    /**
     * Server "message" text (or a generic failure text) from the last activation attempt, shown by
     * handler case 3.
     */
    private String bindMessage;
    private RelativeLayout iv_return;

    private String setGradeName;
    private String setClassName;
    private String setGradeType;
    private String[] WV_GRADE;
    private String[] WV_TYPE;
    private String[] WV_CLASS;
    private ListViewNoslide lv_class;
    private ClassInfoAdapter adapter;
    private List<ClassInfo> infos;
    private String token = "";
    private String userId;
    /**
     * 30-second countdown that locks the get-code button; created at the end of onCreate, so it
     * exists before any user edit reaches the TextWatcher.
     */
    TimeCount timer;
    private SharedPreferences sharedPreferences;
    private LinearLayout ll_tips_select;

    /**
     * Rejects any inserted text containing a character from the listed ranges: returning "" drops
     * the whole inserted chunk, while returning null keeps the input unchanged.
     */
    InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Only the newly inserted source text is scanned, not the existing content in dest.
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastUtil.show(AuthenticationT_Activity.this, "不支持输入表情");
                // Pasting "hi" together with one emoji therefore discards all of it, including
                // "hi".
                return "";
            }
            return null;
        }
    };

    /**
     * Bound to the looper of the thread that builds the activity; the network callbacks post here
     * and the numbered cases below change the UI.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {//获取验证码
                // Status "0" and status "1" both land here and only display the server text; only
                // "0" also starts the countdown.
                case 0:
                    showTips(jsonMessage);
                    break;
                case 1://获取失败
                    showTips(getString(R.string.tipsFailed));
                    break;
                // phoneNumber and sign were copied from the activation reply before this message
                // was posted; "2" is saved alongside them as the account type value.
                case 2: //登录  绑定成功
                    Anim.stopAnim();
                    pService.save(token, IMEI, school, "2", phoneNumber, sign);
                    // The "hasFinish" and "phone" entries are written through two separate
                    // editors, each applied on its own.
                    sharedPreferences.edit().putBoolean("hasFinish", true).apply();
                    sharedPreferences.edit().putString("phone", PhoneNum).apply();
                    Toast.makeText(AuthenticationT_Activity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    //跳转到主页
                    Intent intent = new Intent(AuthenticationT_Activity.this, HomeActivity.class);
                    startActivity(intent);
                    // Finishing keeps the Back button from returning to this screen after a
                    // successful bind.
                    finish();
                    break;
                // Re-enables and restyles the commit button that checkInputAndShowDialog disabled,
                // so the user can retry.
                case 3: //绑定失败
                    Anim.stopAnim();
                    btn_commit.setEnabled(true);
                    btn_commit.setBackgroundResource(R.drawable.shape_bgf13);
                    showTips(bindMessage);
                    break;
                default:
                    break;
            }
        }
    };
    private PreferencesService pService;
    private App app;
    private String phoneNumber = "";
    private String sign = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_authentication_t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorF13);
        ManageUtil.addActivity(this);
        // protectApp runs only when App.flag holds -1.
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        app = (App) this.getApplicationContext();
        // The preference file is opened in private mode; case 2 later records "hasFinish" and
        // "phone" in it.
        sharedPreferences = getSharedPreferences("com.muco.firstTimeLogin", Context.MODE_PRIVATE);
        //获取上一个页面传来的姓名、token、学校名称和id
        Intent intent = getIntent();
        // These extras come from the previous screen; school and trueName are shown read-only and
        // are later read back from those TextViews for the request.
        trueName = intent.getStringExtra("trueName");
        token = intent.getStringExtra("token");
        school = intent.getStringExtra("school");
        userId = intent.getStringExtra("userId");
        infos = new ArrayList<>();
        pService = new PreferencesService(this);
        //固定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //初始化控件
        intiViews();
        //获取数据
        initDatas();
        // Ticks every 1000 ms for 30000 ms; onTick uses integer division, so 12,400 ms left shows
        // "12s".
        timer = new TimeCount(30000, 1000);

    }

    //获取数据
    private void initDatas() {
        // Grade labels for the first wheel; the defaults in showWheelView index into these arrays.
        WV_GRADE = new String[]{"高一", "高二", "高三"};
        WV_TYPE = new String[]{"无", "文", "理"};
        // Builds the 50 class labels "1班" through "50班".
        WV_CLASS = new String[50];
        for (int i = 0; i < WV_CLASS.length; i++) {
            WV_CLASS[i] = (i + 1) + "班";
        }
        // The adapter is handed the infos list itself, so the add and remove calls on infos
        // followed by notifyDataSetChanged refresh the list view.
        adapter = new ClassInfoAdapter(infos, this, this);
        lv_class.setAdapter(adapter);

    }

    //初始化控件
    private void intiViews() {
        iv_return = findViewById(R.id.iv_returnATTT);
        btn_commit = findViewById(R.id.btn_commitNew);
        btn_addClass = findViewById(R.id.btn_addClass);
        et_phone = findViewById(R.id.et_phone);
        et_idCode = findViewById(R.id.et_idCode);
        btn_getCode = findViewById(R.id.btn_getCode);
        et_email = findViewById(R.id.et_email);
        tv_schoolName = findViewById(R.id.tv_schoolName);
        tv_teacherName = findViewById(R.id.tv_teacherName);
        lv_class = findViewById(R.id.lv_select_class);
        ll_tips_select = findViewById(R.id.ll_tips_select);
        // setFilters replaces any filters already on the field, so emojiFilter becomes the only
        // filter on each of these three inputs.
        et_phone.setFilters(new InputFilter[]{emojiFilter});
        et_idCode.setFilters(new InputFilter[]{emojiFilter});
        et_email.setFilters(new InputFilter[]{emojiFilter});
        tv_schoolName.setText(school);
        tv_teacherName.setText(trueName);
        //设置监听
        iv_return.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        btn_getCode.setOnClickListener(this);
        btn_addClass.setOnClickListener(this);
        //监听输入内容，改变获取验证码按钮状态
        et_idCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before each code edit, using the old text: if the code already has more
                // than three characters or the phone is not 11 characters, the countdown is
                // stopped. onFinish is called directly because cancel does not invoke it, and that
                // call resets the button text, color and enabled state.
                if (et_idCode.getText().toString().length() > 3 || et_phone.getText().toString().length() != 11) {
                    timer.cancel();
                    timer.onFinish();
                    btn_getCode.setEnabled(true);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //获取验证码
            case R.id.btn_getCode:
                checkInputPhone();
                break;
            //提交绑定
            case R.id.btn_commitNew:
                // Only the code length is checked here; the phone format and flag are checked
                // after the user confirms the dialog.
                PhoneNum = et_phone.getText().toString().trim();
                 idCode = et_idCode.getText().toString().trim();
                // For example, "123" fails this check and shows the finishPhone tip instead of the
                // dialog.
                if (idCode.length() >= 4) {
                    if (infos != null && infos.size() > 0) {
                        //弹窗判断用户是否绑定本机
                        String builder = "是否使用本机绑定账号\n" + userId + "？\n一旦绑定此账号只能在本机使用";
                        showAlertDialog(builder);
                    } else {
                        ToastUtil.show(getApplicationContext(),"请选择至少一个任教班级");
                    }
                } else {
                    ToastUtil.show(getApplicationContext(),getString(R.string.finishPhone));
                }
                break;
            case R.id.iv_returnATTT:
                // Blanks all six saved values before going back to login; onBackPressed does the
                // same.
                pService.save("", "", "", "", "", "");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_addClass:
                showWheelView();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks so onTick no longer updates the button of a destroyed activity.
        timer.cancel();
    }

    /**
     * Inner, non-static class so its callbacks can reach btn_getCode directly.
     */
    class TimeCount extends CountDownTimer {
        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {//计时过程显示
            btn_getCode.setText(millisUntilFinished / 1000 + "s");
            btn_getCode.setBackgroundColor(Color.parseColor("#D4D7D7"));
            // The button is disabled again on every tick, so it stays locked for the whole
            // countdown.
            btn_getCode.setEnabled(false);
        }

        @Override
        public void onFinish() {//计时完毕时触发
            btn_getCode.setText("获取验证码");
            // Also called directly from the TextWatcher to reset the button early.
            btn_getCode.setBackgroundColor(Color.parseColor("#ffa101"));
            btn_getCode.setEnabled(true);
        }
    }

    //获取验证码
    private void checkInputPhone() {
        // Stored in a field so the activation request later sends this exact number, even if the
        // phone field is edited afterwards.
        PhoneNumC = et_phone.getText().toString().trim();
        if (PhoneFormatCheckUtils.isMobileNO(PhoneNumC)) {
            RequestParams params = new RequestParams("https://edu.service.example/app/phone_code");
            params.addBodyParameter("phone", PhoneNumC);
            params.addBodyParameter("type", "s");
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        jsonMessage = object.getString("message");
                        // Any reply without "message" or "status" throws JSONException. That
                        // exception is only logged, so no tip is shown and flag keeps its previous
                        // value.
                        if (object.getString("status").equals("0") || object.getString("status").equals("1")) {
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);  //发送消息
                            flag = true;
                            //开始计时
                            if (object.getString("status").equals("0")) {
                                timer.start();
                            }
                        } else {//验证失败
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                            flag = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network error shows the generic failure tip through case 1 but leaves flag
                    // unchanged.
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            showTips(getString(R.string.tipsInsertPhone));
        }
    }

    //验证
    private void checkInputAndShowDialog() {
        // Builds the bjArr JSON by string concatenation. Each class becomes
        // {"banji":"<type><class>","nianji":"<grade>"} followed by a comma. The trailing comma is
        // then cut off and the whole is wrapped in brackets. For example, 高二 + 文 + 3班 gives
        // [{"banji":"文3班","nianji":"高二"}].
        StringBuilder jsonString = new StringBuilder();
        //获取班级列表  拼接json数据
        if (infos != null && infos.size() > 0) {
            String head = "{";
            String banji = "banji";
            String nianji = "nianji";
            String end = "}";
            for (int i = 0; i < infos.size(); i++) {
                ClassInfo info = infos.get(i);
                 jsonString.append(head + "\"" + banji + "\":\"" + info.getClassType() + info.getClassName() + "\",\"" + nianji + "\":\"" + info.getGrade() + "\"" + end + ",");
            }
            if (jsonString.length() > 0) {
                String s1 = jsonString.substring(0, jsonString.length() - 1);
                jsonString = new StringBuilder("[" + s1 + "]");
            }

        } else {
            // With no classes the builder stays empty, and the check below then omits the bjArr
            // parameter.
            jsonString = new StringBuilder();
        }
        PhoneNum = et_phone.getText().toString().trim();
        idCode = et_idCode.getText().toString().trim();
        String email = et_email.getText().toString().trim();
        String schoolName = tv_schoolName.getText().toString().trim();
        String teacherName = tv_teacherName.getText().toString().trim();
        if (!flag) {
            showTips(getString(R.string.finishPhone));
        } else if (flag && et_idCode.getText().toString().trim().length() >= 4) {
            //发送请求   将信息提交至服务器
            Anim.startAnim(this);
            btn_commit.setEnabled(false);
            btn_commit.setBackgroundResource(R.drawable.shape_select_f2);
            RequestParams params = new RequestParams("https://edu.service.example/app/activate");
            params.addBodyParameter("name", teacherName);
            params.addBodyParameter("school", schoolName);
            params.addBodyParameter("phone", PhoneNumC);
            params.addBodyParameter("yzcode", idCode);
            params.addBodyParameter("no", IMEI);
            params.addBodyParameter("token", token);
            params.addBodyParameter("email", email);
            //List   bjArr    [{"banji":"1班","nianji":"高一"},{"banji":"2班","nianji":"高一"},{"banji":"3班","nianji":"高一"}]
            if (!jsonString.toString().equals("")) {
                params.addBodyParameter("bjArr", jsonString.toString());//班级信息，通过保存的信息年级、班级自动生成
            }
            x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        bindMessage = obj.getString("message");
                        String status = obj.getString("status");
                        // Only status "0" counts as a successful bind. Missing optional fields
                        // default to "", except gradea, which defaults to "高三".
                        if (status.equals("0")) {
                            phoneNumber = obj.has("phone") ? obj.getString("phone") : "";
                            sign = obj.has("sign") ? obj.getString("sign") : "";
                            Map<String, String> map = new HashMap<>();
                            map.put("id", obj.has("id") ? obj.getString("id") : "");
                            map.put("token", obj.has("token") ? obj.getString("token") : "");
                            map.put("type", obj.has("type") ? obj.getString("type") : "");
                            map.put("email", obj.has("email") ? obj.getString("email") : "");
                            map.put("jifen", obj.has("jifen") ? obj.getString("jifen") : "");
                            map.put("StudyTime", obj.has("StudyTime") ? obj.getString("StudyTime") : "");
                            map.put("photo", obj.has("photo") ? obj.getString("photo") : "");
                            map.put("nickName", obj.has("nickName") ? obj.getString("nickName") : "");
                            map.put("city", obj.has("city") ? obj.getString("city") : "");
                            map.put("school", obj.has("school") ? obj.getString("school") : "");
                            map.put("gradea", obj.has("gradea") ? obj.getString("gradea") : "高三");
                            map.put("classa", obj.has("classa") ? obj.getString("classa") : "");
                            map.put("phone", obj.has("phone") ? obj.getString("phone") : "");
                            map.put("username", obj.has("username") ? obj.getString("username") : "");
                            map.put("name", obj.has("name") ? obj.getString("name") : "");
                            map.put("sign", obj.has("sign") ? obj.getString("sign") : "");
                            map.put("truename", obj.has("truename") ? obj.getString("truename") : "");
                            // User data is stored on the App before the success message is posted,
                            // so it is already set when case 2 opens HomeActivity.
                            app.setUserData(map);
                            Message message = new Message();
                            message.what = 2;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 3;
                            mHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        // A malformed reply is shown with the generic failure text, and case 3
                        // re-enables the commit button.
                        e.printStackTrace();
                        bindMessage = getString(R.string.tipsFailed);
                        Message message = new Message();
                        message.what = 3;
                        mHandler.sendMessage(message);
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Shows a no-network toast, then posts case 3 so the spinner stops and the
                    // commit button is re-enabled.
                    ToastUtil.show(getApplication(),R.string.not_net);
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

        }

    }

    //弹窗提示
    private void showTips(String s) {
        // Plain message dialog whose "确定" button only closes it.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("确定", null).create().show();
    }

    /**
     * Confirmation dialog built from the dialog_show layout: the positive button closes it and
     * runs checkInputAndShowDialog, and the negative button only closes it.
     */
    public void showAlertDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(this, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        tv_title.setText(title);
        // The color carries alpha a0, so the title is drawn as semi-transparent black.
        tv_title.setTextColor(Color.parseColor("#a0000000"));
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
            checkInputAndShowDialog();
        });
        bt_negative.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the lines after it also clear the saved values and
        // open LoginActivity, just like the return button.
        super.onBackPressed();
        pService.save("", "", "", "", "", "");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    //wheelView的显示
    private void showWheelView() {
        // These defaults match the initial wheel selections below (grade index 1 → 高二, type index
        // 1 → 文, class index 2 → 3班), so confirming without scrolling adds exactly what the wheels
        // show.
        setGradeName = "高二";
        setClassName = "3班";
        setGradeType = "文";
        final Dialog bottomDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.wheel_layout, null);
        bottomDialog.setContentView(view);
        WheelViews wv_grade = view.findViewById(R.id.wv_grade);
        WheelViews wv_type = view.findViewById(R.id.wv_type);
        WheelViews wv_class = view.findViewById(R.id.wv_class);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_chose = view.findViewById(R.id.tv_sure);
        //设置各wheelView数据及监听
        wv_grade.setOffset(2);
        wv_grade.setItems(Arrays.asList(WV_GRADE));
        wv_grade.setSeletion(1);
        wv_grade.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                setGradeName = item;
            }
        });
        wv_type.setOffset(2);
        wv_type.setItems(Arrays.asList(WV_TYPE));
        wv_type.setSeletion(1);
        wv_type.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // "无" is stored as an empty type, so that class is keyed as grade + class, for
                // example "高一3班", and sent as banji "3班".
                setGradeType = item.equals("无") ? "" : item;
            }
        });

        wv_class.setOffset(2);
        wv_class.setItems(Arrays.asList(WV_CLASS));
        wv_class.setSeletion(2);
        wv_class.setOnWheelViewListener(new WheelViews.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                setClassName = item;
            }
        });
        tv_cancel.setOnClickListener(v -> bottomDialog.dismiss());
        tv_chose.setOnClickListener(v -> {
            bottomDialog.dismiss();
            // Classes are compared by the concatenated grade + type + class text.
            String info = setGradeName + setGradeType + setClassName;
            // flags marks each existing entry that equals the new one, while flags1 stays all
            // false. Equal joined strings therefore mean there is no duplicate. For example, with
            // two entries where the second matches, "falsetrue" differs from "falsefalse" and the
            // duplicate toast is shown.
            boolean[] flags = new boolean[infos.size()];
            boolean[] flags1 = new boolean[infos.size()];
            for (int i = 0; i < infos.size(); i++) {
                flags1[i] = false;
                ClassInfo info1 = infos.get(i);
                String grade = info1.getGrade();
                String type = info1.getClassType();
                String className = info1.getClassName();
                String infoo = grade + type + className;
                flags[i] = infoo.equals(info) ;
            }
            if (infos.size() > 0) {
                StringBuilder f1 = new StringBuilder();
                StringBuilder f2 = new StringBuilder();
                for (int i = 0; i < flags.length; i++) {
                    f1.append(flags[i]);
                    f2.append(flags1[i]);
                }
                if (f1.toString().equals(f2.toString())) {
                    ClassInfo info1 = new ClassInfo();
                    info1.setGrade(setGradeName);
                    info1.setClassType(setGradeType);
                    info1.setClassName(setClassName);
                    infos.add(info1);
                    adapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(this,getString(R.string.tipsTheClassHadBeChose));
                }
            } else{
                ClassInfo info1 = new ClassInfo();
                info1.setGrade(setGradeName);
                info1.setClassType(setGradeType);
                info1.setClassName(setClassName);
                infos.add(info1);
                adapter.notifyDataSetChanged();
            }
            // The "select a class" hint is hidden while at least one class is listed.
            if (infos.size() > 0) {
                ll_tips_select.setVisibility(View.GONE);
            } else {
                ll_tips_select.setVisibility(View.VISIBLE);
            }
        });
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Stretches the dialog content to the full screen width; the window is then pinned to the
        // bottom with the slide animation style.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();
    }

    @Override
    public void click(View view) {
        // The adapter must set the row position as an Integer tag on the clicked view, because
        // that tag becomes the index removed from infos.
        int positon = (int) view.getTag();
        showDeleteClassDialog(positon);
    }

    //删除班级时弹窗
    public void showDeleteClassDialog(int positon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        View view = View.inflate(this, R.layout.dialog_show, null);
        TextView tv_title = view.findViewById(R.id.tv_dialogTitle);
        Button bt_negative = view.findViewById(R.id.btn_negative);
        Button bt_positive = view.findViewById(R.id.btn_positive);
        tv_title.setText(R.string.tipsDeleteClass);
        bt_positive.setOnClickListener(v -> {
            alertDialog.dismiss();
            // Uses the remove-by-index overload because positon is an int.
            infos.remove(positon);
            adapter.notifyDataSetChanged();
            if (infos.size() > 0) {
                ll_tips_select.setVisibility(View.GONE);
            } else {
                ll_tips_select.setVisibility(View.VISIBLE);
            }
        });
        bt_negative.setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.setView(view);
        alertDialog.show();
    }
}
