/*
 * Signs a student or teacher in, and silently refreshes the profile of a user who already finished
 * a login. onCreate builds the views and, when a finished login and a saved token exist, calls
 * updateUserDate. Otherwise the login button runs requestLogin, which checks the device-id
 * permission, validates the lengths and posts the credentials. Both network callbacks parse the
 * JSON into shared fields and the App user map, save preferences, then post a code to mHandler.
 * mHandler does all navigation: the authentication screens, HomeActivity, an error dialog, or
 * returning a token to the caller through resultData.
 */
package com.galvevo.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * The activity registers itself as the click listener for every clickable view, and as the
 * receiver of the phone-state permission result.
 */
public class LoginActivity extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private Button btn_login, btn_lostPw;
    /**
     * Role code sent to the server as "type": "3" means student and "2" means teacher. Only
     * changeTheUI changes it. Many handlers branch on equals("3") to pick the student or teacher
     * button drawables.
     */
    private String type = "3";
    private ImageView iv_vz, iv_cd;
    private Button rb_student;
    private Button rb_teacher;
    private EditText et_userName, et_userPw;
    /**
     * Starts from the shared Constants.IMEI. It is replaced by the telephony device id, both here
     * and in Constants, once READ_PHONE_STATE is granted.
     */
    private String IMEI = Constants.IMEI;
    private App app;
    private PreferencesService pService;
    private String userName;
    /**
     * Holds the server's message text for the toasts and the dialog in mHandler. Each login
     * response overwrites it, and it becomes "" when the response has no "message" key.
     */
    private String jsonMsg = "登录成功";
    /**
     * trueName, token and school are filled from each login response. Handler case 0 forwards them
     * to the authentication screen.
     */
    private String trueName = "";//teacher
    private String token = "";
    private String school = "";
    private SharedPreferences sharedPreferences;
    private LinearLayout ll_selectId;
    private boolean eyes;
    /**
     * Read from the NEED_TOKEN extra and -1 when absent. A value of 0 means the caller wants the
     * token back as a result instead of having HomeActivity opened.
     */
    private int tokenTag;
    /**
     * Status from the profile refresh. Handler case 3 treats "99" as a rejected saved login.
     */
    private String autoState = "";
    private static final int REQUEST_PHONE_STATE = 102;

    /**
     * Rejects a whole inserted chunk if any character in it falls in the listed symbol ranges.
     * Returning "" drops the insertion and returning null keeps it unchanged. Pasting three
     * characters where only the last is an emoji drops all three.
     */
    InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile(
                "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastUtil.show(getApplicationContext(), "不支持输入表情");
                return "";
            } else {
                return null;
            }
        }
    };
    /**
     * Receives the result codes posted by the two network callbacks and does every screen change.
     * Each code first stops the loading animation. Code 0 is a login that needs authentication, 1
     * is a server refusal, 2 is a full login, 3 is the profile refresh and 404 is an unparseable
     * response.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            //停止播放动画
            Anim.stopAnim();
            switch (msg.what) {
                // Sent when status is "1" and mark is "1". Students and teachers go to different
                // authentication screens, and only the teacher screen also gets trueName. userName
                // is the trimmed text captured by the last login click.
                case 0:
                    ToastUtil.show(LoginActivity.this, jsonMsg);
                    Intent i;
                    if (type.equals("3")) {//学生端
                        i = new Intent(LoginActivity.this,
                                AuthenticationActivity.class);
                        i.putExtra("token", token);
                        i.putExtra("school", school);
                        i.putExtra("userId", userName);
                    } else {
                        i = new Intent(LoginActivity.this,
                                AuthenticationT_Activity.class);
                        i.putExtra("trueName", trueName);
                        i.putExtra("token", token);
                        i.putExtra("school", school);
                        i.putExtra("userId", userName);
                    }
                    startActivity(i);
                    finish();
                    break;
                // The dialog only dismisses itself. The button is re-enabled with the role colour
                // so the user can try again.
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(jsonMsg);
                    builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                    if (type.equals("3")) {//学生
                        btn_login.setBackgroundResource(R.drawable.shape_login);
                    } else {
                        btn_login.setBackgroundResource(R.drawable.shape_login_t);
                    }
                    btn_login.setEnabled(true);
                    break;
                // The first-login flags are written here as well as hasFinish in requestLogin.
                // This keeps the next onCreate taking the auto-refresh path. A caller waiting for
                // a token gets it back instead of opening HomeActivity.
                case 2:
                    ToastUtil.show(LoginActivity.this, jsonMsg);
                    sharedPreferences.edit().putBoolean("isFirstLogin", false).apply();
                    sharedPreferences.edit().putBoolean("hasFinish", true).apply();
                    if (tokenTag == 0) {
                        resultData();
                    } else {
                        Intent il = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(il);
                        finish();
                    }
                    break;
                // When the refresh returns status "99", all six saved preference fields are
                // blanked and the user stays on this screen to log in by hand. Any other status
                // goes straight to HomeActivity.
                case 3:
                    if ("99".equals(autoState)) {
                        pService.save("", "", "", "", "", "");
                    } else {
                        sharedPreferences.edit().putBoolean("isFirstLogin", false).apply();
                        sharedPreferences.edit().putBoolean("hasFinish", true).apply();
                        Intent il = new Intent(LoginActivity.this, HomeActivity.class);
                        startActivity(il);
                        finish();
                    }
                    break;
                // Reached when the login response cannot be parsed. The button is re-enabled with
                // the role's button-shape drawable.
                case 404:
                    ToastUtil.show(LoginActivity.this, "数据出错,请联系松松客服");
                    btn_login.setEnabled(true);
                    if (type.equals("2")) {//老师
                        btn_login.setBackgroundResource(R.drawable.shape_bgf13);
                    } else {
                        btn_login.setBackgroundResource(R.drawable.shape_bgf11);
                    }
                    break;
            }
        }
    };
    private TextView tv_countDown;
    private RelativeLayout rl_vz;
    private TextView tv_countDownTips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_login);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        // 强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        app = (App) getApplicationContext();// 获得全局变量数据类
        pService = new PreferencesService(this);// sp保存对象
        // Must be read before any login finishes, because handler case 2 and onKeyDown branch on
        // it.
        tokenTag = getIntent().getIntExtra("NEED_TOKEN", -1);
        Constants.verifyStoragePermissions(this);
        Constants.createFileDirc();
        initViews();
        setListener();
        // Assigned after initViews, but it is only used in click and network paths that run later.
        sharedPreferences = getSharedPreferences("com.muco.firstTimeLogin", Context.MODE_PRIVATE);
        boolean hasFinish = sharedPreferences.getBoolean("hasFinish", false);
        // An auto refresh runs only when a previous login set hasFinish and a non-empty token was
        // saved by pService.save.
        if (hasFinish && !pService.getPreferences().get("token").equals("")) {
            updateUserDate();
        }
    }

    @Override
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PHONE_STATE
                && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //用户同意，执行操作
            TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = Constants.IMEI = TelephonyMgr.getDeviceId();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets the countdown image each time the screen becomes visible again.
        iv_cd.setImageResource(R.drawable.count_down);
    }

    /**
     * Posts the saved token to refresh the profile. On success it rebuilds the App user map, saves
     * the returned values again, and lets handler case 3 decide whether to go home. A parse
     * failure is only printed, so the screen stays as it is.
     */
    private void updateUserDate() {
        RequestParams params = new RequestParams("https://api.example/app/my");
        params.addBodyParameter("token", (String) pService.getPreferences().get("token"));
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // 判断有没有网络
                if (OtherUtils.exLog(ex).contains("UnknownHostException")) {
                    ToastUtil.show(LoginActivity.this, R.string.not_net);
                } else {
                    ToastUtil.show(LoginActivity.this, R.string.not_service);
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                JSONObject object_;
                try {
                    object_ = new JSONObject(result);
                    // Stored in a field instead of a local because handler case 3 reads it after
                    // this callback returns.
                    autoState = object_.has("status") ? object_.getString("status") : "";
                    Map<String, String> userData = new HashMap<>();
                    userData.put("id", object_.has("id") ? object_.getString("id") : "");// 用户ID
                    userData.put("token", object_.has("token") ? object_.getString("token") : "");// 用户token
                    userData.put("userType", object_.has("userType") ? object_.getString("userType") : "");//类型
                    userData.put("sign", object_.has("sign") ? object_.getString("sign") : "");
                    userData.put("email", object_.has("email") ? object_.getString("email") : "");//邮箱
                    userData.put("jifen", object_.has("jifen") ? object_.getString("jifen") : "");
                    userData.put("StudyTime", object_.has("StudyTime") ? object_.getString("StudyTime") : "");
                    userData.put("photo", object_.has("photo") ? object_.getString("photo") : "");
                    userData.put("nickName", object_.has("nickName") ? object_.getString("nickName") : "");
                    userData.put("city", object_.has("city") ? object_.getString("city") : "");
                    userData.put("school", object_.has("school") ? object_.getString("school") : "");
                    // When the key is missing, gradea defaults to the grade label "高三" instead of
                    // "". Every other key falls back to the empty string.
                    userData.put("gradea", object_.has("gradea") ? object_.getString("gradea") : "高三");
                    userData.put("classa", object_.has("classa") ? object_.getString("classa") : "");
                    userData.put("phone", object_.has("phone") ? object_.getString("phone") : "");
                    userData.put("username", object_.has("username") ? object_.getString("username") : "");
                    userData.put("truename", object_.has("truename") ? object_.getString("truename") : "");//老师姓名，可以为空
                    userData.put("name", object_.has("name") ? object_.getString("name") : "");
                    // 获得全局变量
                    app.setUserData(userData);
                    // Arguments go in the same order as the save in requestLogin: token, device
                    // id, school, user type, phone, sign. Here the type is the server's userType
                    // rather than the local role code.
                    pService.save(
                            object_.has("token") ? object_.getString("token") : "",
                            IMEI,
                            object_.has("school") ? object_.getString("school") : "",
                            object_.has("userType") ? object_.getString("userType") : "",
                            object_.has("phone") ? object_.getString("phone") : "",
                            object_.has("sign") ? object_.getString("sign") : "");
                    // Navigation is left to mHandler so this callback only stores data.
                    Message message = new Message();
                    message.what = 3;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the login button is bound here. The role buttons, forgot-password button and eye toggle
     * are bound in initViews.
     */
    private void setListener() {
        btn_login.setOnClickListener(LoginActivity.this);
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        btn_login = findViewById(R.id.btn_login);
        // The button starts disabled and grey. setText on the saved name below fires the text
        // watcher, so a remembered account enables it right away.
        btn_login.setEnabled(false);
        btn_login.setBackgroundResource(R.drawable.shape_select_f2);
        iv_vz = findViewById(R.id.iv_vz);
        iv_cd = findViewById(R.id.iv_cd);
        et_userName = findViewById(R.id.et_userName);
        et_userPw = findViewById(R.id.et_userPassword);
        btn_lostPw = findViewById(R.id.btn_lostPw);
        rl_vz = findViewById(R.id.rl_vz);
        et_userName.setFilters(new InputFilter[]{emojiFilter});
        et_userPw.setFilters(new InputFilter[]{emojiFilter});
        tv_countDown = findViewById(R.id.tv_countDown);
        ll_selectId = findViewById(R.id.rg_selectId);
        tv_countDownTips = findViewById(R.id.tv_countDownTips);
        rb_student = findViewById(R.id.rb_student);
        rb_teacher = findViewById(R.id.rb_teacher);
        rb_student.setOnClickListener(LoginActivity.this);
        rb_teacher.setOnClickListener(LoginActivity.this);
        // Pre-fills both fields from the stored preferences map under the keys "name" and
        // "password".
        Map<String, String> map = pService.getPreferences();
        et_userName.setText(map.get("name"));
        et_userPw.setText(map.get("password"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Counts the days from now to June 7 of the current year, and Integer.valueOf requires
        // dateDiff to return a plain integer. A result of 30 shows "30" and a 30-day tip. A result
        // of 0 or -1 shows the exam-day greeting. Anything lower, such as -5, means the date has
        // passed, so the count is redone against June 7 of next year.
        String date = OtherUtils.dateDiff(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()), year + "-6-7 00:00:00");
        int timeDate = Integer.valueOf(date);
        if (timeDate > 0) {
            tv_countDown.setText(date);
            tv_countDownTips.setText("距离下次撕书日还有" + tv_countDown.getText().toString() + "天.");
        } else if (timeDate == 0 || timeDate == -1) {
            tv_countDown.setText("今天");
            tv_countDownTips.setText("祝你高考成功，胜利在眼前。");
        } else {
            String date2 = OtherUtils.dateDiff(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()), (year + 1) + "-6-7 00:00:00");
            tv_countDown.setText(date2);
            tv_countDownTips.setText("距离下次撕书日还有" + tv_countDown.getText().toString() + "天.");
        }
        btn_lostPw.setOnClickListener(LoginActivity.this);
        rl_vz.setOnClickListener(LoginActivity.this);
        et_userName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only a non-empty user name enables the button. The password length is checked
                // later in requestLogin.
                if (et_userName.length() != 0) {
                    btn_login.setEnabled(true);
                    if (type.equals("3")) {//学生
                        btn_login.setBackgroundResource(R.drawable.shape_login);
                    } else {
                        btn_login.setBackgroundResource(R.drawable.shape_login_t);
                    }

                } else {
                    btn_login.setBackgroundResource(R.drawable.shape_select_f2);
                    btn_login.setEnabled(false);
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
        et_userPw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // This watcher also tests et_userName, so typing a password re-applies the same
                // rule without changing it.
                if (et_userName.length() != 0) {
                    btn_login.setEnabled(true);
                    if (type.equals("3")) {//学生
                        btn_login.setBackgroundResource(R.drawable.shape_login);
                    } else {
                        btn_login.setBackgroundResource(R.drawable.shape_login_t);
                    }

                } else {
                    btn_login.setBackgroundResource(R.drawable.shape_select_f2);
                    btn_login.setEnabled(false);
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                //登录
                userName = et_userName.getText().toString().trim();
                String passWord = et_userPw.getText().toString().trim();
                // Passes IMEI as it is at click time, before requestLogin may update it.
                requestLogin(userName, passWord, IMEI, type);
                break;
            case R.id.btn_lostPw:
                Intent inPw = new Intent(this, FindPwActivity.class);
                startActivity(inPw);
                break;
            case R.id.rb_student:
                // Role codes map as changeTheUI(1) to student type "3" and changeTheUI(3) to
                // teacher type "2".
                changeTheUI(1);
                break;
            case R.id.rb_teacher:
                changeTheUI(3);
                break;
            case R.id.rl_vz:
                // eyes tracks whether the password is shown in plain text. Each tap flips it and
                // swaps the transformation, and teachers get the icon set with the "1" suffix.
                if (eyes) {
                    if (type.equals("3")) {//学生
                        iv_vz.setImageResource(R.drawable.password_eye_off);
                        et_userPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        eyes = false;
                    } else {
                        iv_vz.setImageResource(R.drawable.password_eye_off1);
                        et_userPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        eyes = false;
                    }
                } else {
                    if (type.equals("3")) {//学生
                        iv_vz.setImageResource(R.drawable.password_eye_on);
                        et_userPw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        eyes = true;
                    } else {
                        iv_vz.setImageResource(R.drawable.password_eye_on1);
                        et_userPw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        eyes = true;
                    }
                }
                break;
        }
    }

    /**
     * Does not wait for the permission grant: if it is missing, the request is shown and the login
     * continues with the current IMEIID. An exception while reading the device id shows a dialog
     * that closes the whole activity. In that case no request is sent.
     */
    @SuppressLint("HardwareIds")
    private void requestLogin(String userName, String passWord,
                              String IMEIID, String type) {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
            } else {
                TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                IMEI = Constants.IMEI = TelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("授权提示：")
                    .setMessage(R.string.permission_read_phone_hint)
                    .setPositiveButton("确定", (dialog, which) -> finish()).create().show();
            return;
        }
        //播放动画 调用Anim类
        Anim.startAnim(LoginActivity.this);
        btn_login.setBackgroundResource(R.drawable.shape_select_f2);
        btn_login.setEnabled(false);
        // Limits apply to the trimmed text. The account must be 6 to 16 characters and the
        // password 6 to 18. For example, "abc12" (5 characters) is rejected, and so is a
        // 17-character account.
        if (userName.length() < 6 || userName.length() > 16) {
            ToastUtil.show(getApplication(), "请检查账号输入是否正确");
            Anim.stopAnim();
            btn_login.setEnabled(true);
            btn_login.setBackgroundResource(type.equals("3") ? R.drawable.shape_login : R.drawable.shape_login_t);
            return;
        } else if (passWord.length() < 6 || passWord.length() > 18) {
            ToastUtil.show(getApplication(), "密码长度为6到18位的英文和数字组合");
            Anim.stopAnim();
            btn_login.setEnabled(true);
            btn_login.setBackgroundResource(type.equals("3") ? R.drawable.shape_login : R.drawable.shape_login_t);
            return;
        }
        // The device id goes in the "no" parameter and the role code in "type".
        RequestParams params = new RequestParams("https://api.example/app/loginxx");
        params.addBodyParameter("username", userName);
        params.addBodyParameter("password", passWord);
        params.addBodyParameter("no", IMEIID);
        params.addBodyParameter("type", type);
        x.http().post(params, new CommonCallback<String>() {
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure only restores the button, with no toast or dialog, so the user
                // can tap again.
                Anim.stopAnim();
                btn_login.setEnabled(true);
                if (type.equals("3")) {//学生
                    btn_login.setBackgroundResource(R.drawable.shape_login);
                } else {
                    btn_login.setBackgroundResource(R.drawable.shape_login_t);
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                //请求数据完成停止播放动画
                Anim.stopAnim();
                JSONObject object_;
                try {
                    object_ = new JSONObject(result);
                    // Set before the status branch, because every handler code except 3 and 404
                    // displays it.
                    jsonMsg = object_.has("message") ? object_.getString("message") : "";
                    String STATUS = object_.has("status") ? object_.getString("status") : "";
                    String mark = object_.has("mark") ? object_.getString("mark") : "";
                    // These fields stay set even when the status is a refusal. They are
                    // overwritten by the next response.
                    token = object_.has("token") ? object_.getString("token") : "";
                    school = object_.has("school") ? object_.getString("school") : "";
                    String phone = object_.has("phone") ? object_.getString("phone") : "";
                    String sign = object_.has("sign") ? object_.getString("sign") : "";
                    trueName = object_.has("truename") ? object_.getString("truename") : "";//老师姓名，可以为空
                    // "0" is a full login, "1" is resolved by mark, and any other status sends
                    // message 1.
                    if (STATUS.equals("0")) {
                        // Marks the first login as finished, so a restart goes through
                        // updateUserDate instead of waiting for manual input.
                        sharedPreferences.edit().putBoolean("hasFinish", true).apply();
                        // 保存获取的用户的数据，要一一对应！
                        Map<String, String> userData = new HashMap<>();
                        userData.put("id", object_.has("id") ? object_.getString("id") : "");// 用户ID
                        userData.put("token", object_.has("token") ? object_.getString("token") : "");// 用户token
                        userData.put("type", object_.has("type") ? object_.getString("type") : "");
                        userData.put("email", object_.has("email") ? object_.getString("email") : "");//邮箱
                        userData.put("jifen", object_.has("jifen") ? object_.getString("jifen") : "");
                        userData.put("StudyTime", object_.has("StudyTime") ? object_.getString("StudyTime") : "");
                        userData.put("photo", object_.has("photo") ? object_.getString("photo") : "");
                        userData.put("nickName", object_.has("nickName") ? object_.getString("nickName") : "");
                        userData.put("city", object_.has("city") ? object_.getString("city") : "");
                        userData.put("school", object_.has("school") ? object_.getString("school") : "");
                        userData.put("gradea", object_.has("gradea") ? object_.getString("gradea") : "高三");
                        userData.put("classa", object_.has("classa") ? object_.getString("classa") : "");
                        userData.put("phone", object_.has("phone") ? object_.getString("phone") : "");
                        userData.put("username", object_.has("username") ? object_.getString("username") : "");
                        userData.put("truename", object_.has("truename") ? object_.getString("truename") : "");//老师姓名，可以为空
                        userData.put("name", object_.has("name") ? object_.getString("name") : "");
                        userData.put("sign", object_.has("sign") ? object_.getString("sign") : "");
                        // 获得全局变量
                        app.setUserData(userData);
                        // 保存配置信息，用下次自动登录
                        pService.save(token, IMEIID, school, type, phone, sign);
                        // The phone is also kept in the first-login preferences, here and in the
                        // mark "1" branch, separate from pService.
                        sharedPreferences.edit().putString("phone", phone).apply();
                        Message message = new Message();
                        message.what = 2;
                        mHandler.sendMessage(message);
                    } else if (STATUS.equals("1")) {
                        // Status "1" is resolved by mark: "1" continues to authentication, and any
                        // other mark shows the server message as a refusal.
                        if (mark.equals("1")) {
                            sharedPreferences.edit().putString("phone", phone).apply();
                            Message msg;
                            msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        } else {
                            Message msg;
                            msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Keys are only read after has() checks, so this mainly catches a body that is
                    // not valid JSON.
                    Message message = new Message();
                    message.what = 404;
                    mHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Reads the token back from preferences rather than the field, returns it as RESULT_OK with a
     * "token" extra, and also copies it into HomeActivity.token. After a full login this is the
     * token just saved. When reached from back with no login, it is whatever was saved before.
     */
    private void resultData() {

        Intent intent = new Intent();
        intent.putExtra("token", (String) (pService.getPreferences().get("token")));
        setResult(RESULT_OK, intent);
        HomeActivity.token = (String) pService.getPreferences().get("token");

        finish();
    }

    /**
     * Only 1 (student) and 3 (teacher) are handled, and any other value leaves everything
     * unchanged. The eye icon is redrawn in the new role's colour but keeps the current show/hide
     * state, so eyes stays in sync.
     */
    private void changeTheUI(int types) {
        switch (types) {
            case 1:
                type = "3";
                btn_lostPw.setTextColor(Color.parseColor("#20C993"));
                iv_vz.setImageResource(eyes ? R.drawable.password_eye_on : R.drawable.password_eye_off);
                btn_login.setBackgroundResource(R.drawable.shape_login);
                rb_student.setBackgroundResource(R.drawable.shape_bgf11);
                rb_teacher.setBackgroundResource(R.drawable.shape_bgf12);
                ll_selectId.setBackgroundResource(R.drawable.shape_bgf12);
                rb_student.setTextColor(Color.parseColor("#FFFFFF"));
                rb_teacher.setTextColor(Color.parseColor("#a0000000"));
                et_userName.setHint("松松账号/已绑定的手机号");
                break;
            case 3:
                type = "2";
                iv_vz.setImageResource(eyes ? R.drawable.password_eye_on1 : R.drawable.password_eye_off1);
                btn_lostPw.setTextColor(Color.parseColor("#ffa101"));
                btn_login.setBackgroundResource(R.drawable.shape_login_t);
                rb_teacher.setBackgroundResource(R.drawable.shape_bgf13);
                rb_student.setBackgroundResource(R.drawable.shape_bgf14);
                ll_selectId.setBackgroundResource(R.drawable.shape_bgf14);
                rb_student.setTextColor(Color.parseColor("#a0000000"));
                rb_teacher.setTextColor(Color.parseColor("#FFFFFF"));
                et_userName.setHint("手机号");
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 需要回传token时返回结果
            if (tokenTag == 0) {
                resultData();
            }
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

}
