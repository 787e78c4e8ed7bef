/*
 * Resets a password in two steps. checkInputPhone validates the number, starts a 60-second
 * countdown on the code button and asks the server to send a code. resetPassword then posts the
 * phone, new password, code and IMEI. Both replies are stored in status and jsonMessage and handed
 * to mHandler as codes 0 and 1; code 2 restores the code button. PhoneNumC and isFlag link the two
 * steps: submission needs the phone field to still match the number the code was requested for,
 * and that request must have returned status "0". Status "99" from either reply clears activities
 * and opens login.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.util.Anim;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.PhoneFormatCheckUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 忘记密码
 */
public class FindPwActivity extends Activity implements View.OnClickListener{

    /**
     * Single countdown reused for every code request; start() on a running timer restarts it from
     * 60 seconds.
     */
    TimeCount timer;
    /**
     * Trimmed number from the last "get code" tap. While it is still null, the commit check
     * "equals(PhoneNumC)" is false, so submitting shows the wrong-number toast.
     */
    String PhoneNumC;
    /**
     * Status string from the most recent reply of either request. It is written only in onSuccess,
     * before the Handler message is sent.
     */
    String status;
    private ImageView iv_vz;
    private EditText et_newPw;
    private EditText et_phone;
    private EditText et_code;
    private Button btn_commitPwL;
    /**
     * Password visibility state: false means masked, which is the starting state.
     */
    boolean flag;
    private String jsonMessage;
    /**
     * Set to true only when a code request returns status "0". A failed reset clears it, so a new
     * code must be requested.
     */
    private boolean isFlag = false;

    /**
     * Device id copied from Constants when the activity is created and sent as "no" with the reset
     * request.
     */
    private String IMEI = Constants.IMEI;
    private Button btn_getCode;

    InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastUtil.show(FindPwActivity.this,"不支持输入表情");
                return "";
            }
            return null;
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_find_pw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(FindPwActivity.this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(FindPwActivity.this);
        }
        // 60000 ms total with a tick every 1000 ms, so the button counts down from about 59s.
        timer = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        intiViews();
    }

    private void intiViews() {
        RelativeLayout iv_return = findViewById(R.id.iv_returnLost);
        RelativeLayout rl_vz = findViewById(R.id.rl_fp_vz);
        iv_vz = findViewById(R.id.iv_vzOldL);
        et_newPw = findViewById(R.id.et_newPwL);
        et_phone = findViewById(R.id.et_phoneL);
        et_code = findViewById(R.id.et_idCodeL);
        btn_getCode = findViewById(R.id.btn_getCodeL);
        btn_commitPwL = findViewById(R.id.btn_commitPwL);

        btn_getCode.setOnClickListener(this);
        btn_commitPwL.setOnClickListener(this);
        rl_vz.setOnClickListener(this);
        // The back view gets a lambda instead of this, so the iv_returnLost case in onClick is not
        // the path that runs for it.
        iv_return.setOnClickListener(v -> finish());

        // setFilters replaces the view's whole filter array, so any filters declared in the layout
        // for these fields no longer apply.
        et_newPw.setFilters(new InputFilter[] { emojiFilter });
        et_phone.setFilters(new InputFilter[] { emojiFilter });
        et_code.setFilters(new InputFilter[] { emojiFilter });

        et_newPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current length on every change. Five characters keep the
                // commit button disabled with the grey shape; the sixth enables it.
                if (et_newPw.length() >= 6){
                    btn_commitPwL.setEnabled(true);
                    btn_commitPwL.setBackgroundResource(R.drawable.shape_login);
                }else{
                    btn_commitPwL.setBackgroundResource(R.drawable.shape_select_f2);
                    btn_commitPwL.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_getCodeL:
                checkInputPhone();
                break;

            case R.id.iv_returnLost:
                finish();
                break;

            case R.id.rl_fp_vz: // 密码可见

                // Toggles between masked and plain display, swapping the eye icon to match. The
                // text itself is unchanged.
                if (flag) {
                    iv_vz.setImageResource(R.drawable.password_eye_off);
                    et_newPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    flag = false;
                } else {
                    iv_vz.setImageResource(R.drawable.password_eye_on);
                    et_newPw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    flag = true;
                }

                break;

            case R.id.btn_commitPwL:

                    // Checks run in order and only the first failure is shown: length under 6,
                    // phone changed since the code request, code not confirmed (isFlag), then code
                    // shorter than 4 characters.
                    if (et_newPw.getText().toString().length() < 6){

                        ToastUtil.show(this,"密码长度在6-18位，由字母和数字组成");

                    }else if(!et_phone.getText().toString().trim().equals(PhoneNumC))
                    {
                        ToastUtil.show(this,"电话号码不正确");

                    } else if (!isFlag ) {
                        ToastUtil.show(this,"请完成手机验证");
                    } else if ( et_code.getText().toString().length() < 4) {
                        ToastUtil.show(this,"验证码格式错误");
                    } else {
                        resetPassword();
                    }

                break;


            default:
                break;
        }
    }

    private void resetPassword() {
        // The loading animation is stopped in onSuccess, onError and Handler case 1.
        Anim.startAnim(FindPwActivity.this);
        RequestParams params = new RequestParams("https://edu.example/app/pwd");
        // Sends the remembered PhoneNumC. The commit check has already ensured it equals the
        // field's current trimmed text.
        params.addBodyParameter("phone", PhoneNumC);
        params.addBodyParameter("password", et_newPw.getText().toString());
        params.addBodyParameter("yzcode", et_code.getText().toString());
        params.addBodyParameter("no", IMEI);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                try {

                    JSONObject obj = new JSONObject(result);

                    // Missing keys become "", which falls to the default branch of Handler case 1
                    // and shows an empty message.
                    status = obj.has("status") ? obj.getString("status") : "";

                    jsonMessage = obj.has("message") ? obj.getString("message") : "";


                    Message msg = new Message();
                    msg.what = 1;
                    // Always code 1; the Handler, not this callback, decides from status whether
                    // the reset succeeded.
                    mHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtil.show(FindPwActivity.this, R.string.not_net);
                Anim.stopAnim();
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
     * 手机号验证
     */
    private void checkInputPhone() {

        // Stored before the format check, so an invalid entry still replaces the remembered number
        // and makes the next commit fail the phone-match check.
        PhoneNumC = et_phone.getText().toString().trim();

        if (PhoneFormatCheckUtils.isMobileNO(PhoneNumC)) {
            // The countdown starts before the request. A failed request stops it and re-enables
            // the button.
            timer.start();
            RequestParams params = new RequestParams("https://edu.example/app/phone_code");
            params.addBodyParameter("phone", PhoneNumC);

            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    Anim.stopAnim();

                    try {
                        JSONObject object = new JSONObject(result);

                        // No status check here; Handler case 0 interprets status and sets isFlag.
                        jsonMessage = object.has("message")? object.getString("message"):"";
                        status = object.has("status")? object.getString("status"):"";

                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Cancelling the timer stops its onFinish from running, so code 2 is sent
                    // directly to restore the button's text, colour and enabled state.
                    timer.cancel();
                    mHandler.sendEmptyMessage(2);
                    ToastUtil.show(FindPwActivity.this, R.string.not_net);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                }

                @Override
                public void onFinished() {

                }
            });
        } else {
            ToastUtil.show(this, "请输入正确的手机号码");
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        // Runs on the main thread's looper, so view and activity calls here are made from the UI
        // thread.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Status "99" sends the user to login. Any other status sets isFlag from this
                    // reply, and the server message is shown in both cases.
                    if (status.equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(FindPwActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        // For example, status "1" sets isFlag to false, so a later correct code is
                        // still refused until a new request returns "0".
                        isFlag = status.equals("0") ? true : false;
                    }
                    ToastUtil.show(FindPwActivity.this,jsonMessage);
                    break;

                case 1:
                    Anim.stopAnim();
                    // Result of the reset request: "99" goes to login, "0" shows the message and
                    // closes the screen, anything else shows the message and drops the verified
                    // state.
                    switch (status){
                        case "99":
                            ManageUtil.finishAll();
                            Intent intent = new Intent(FindPwActivity.this, LoginActivity.class);
                            startActivity(intent);
                            break;

                        case "0":
                            ToastUtil.show(FindPwActivity.this,jsonMessage);
                            finish();
                            break;

                        default:
                            ToastUtil.show(FindPwActivity.this,jsonMessage);
                            // Forces a fresh code request before another reset attempt.
                            isFlag = false;
                            break;

                    }



                    break;

                case 2:
                    // Shared restore path for both the natural end of the countdown and a failed
                    // code request.
                    btn_getCode.setText("获取验证码");
                    btn_getCode.setBackgroundColor(Color.parseColor("#41d7a7"));
                    btn_getCode.setEnabled(true);
                    break;

                default:
                    break;
            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update the button of a destroyed screen.
        timer.cancel();
    }

    /**
     * Inner, non-static class so its callbacks can reach btn_getCode and mHandler.
     */
    class TimeCount extends CountDownTimer {

        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("SetTextI18n")
        public void onTick(long millisUntilFinished) {

            // Integer division truncates: 59000 ms shows "59s" and 58999 ms shows "58s". Disabling
            // on every tick keeps the button locked while the countdown runs.
            btn_getCode.setText(millisUntilFinished / 1000 + "s");
            btn_getCode.setBackgroundColor(Color.parseColor("#D4D7D7"));
            btn_getCode.setEnabled(false);
        }

        /**
         * Ends through Handler code 2, the same path used when the code request fails.
         */
        public void onFinish() {
            Message msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
