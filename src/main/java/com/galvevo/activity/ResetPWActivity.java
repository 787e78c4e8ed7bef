/*
 * Changes the signed-in user's password and then sends the user back to LoginActivity. Three
 * password fields share one TextWatcher class, which enables the commit button only once every
 * field holds six or more characters, and an input filter drops any inserted text that matches its
 * emoji pattern. Commit checks that the two new entries are equal, posts the old and new passwords
 * with the stored token, and routes the reply through a main-thread Handler. On success the
 * Handler fires a logout request, calls ManageUtil.finishAll and opens LoginActivity. The logout
 * reply comes back as a second Handler message that clears saved preferences and opens
 * LoginActivity again.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ResetPWActivity extends Activity implements View.OnClickListener {
    private EditText et_oldPw, et_newPw,et_newPwA;
    private Button btn_commitPW;
    private ImageView iv_vzOld,iv_vzNew,iv_vzNewA;
    /**
     * flag1, flag2 and flag3 record whether the old, new and confirm fields show plain text; all
     * start false, so the first tap on each eye reveals the text.
     */
    private boolean flag1, flag2, flag3;
    private PreferencesService mService;
    /**
     * Status of the logout reply, written before message 2 is sent so case 2 can read it.
     */
    private String status_q;
    /**
     * Written by requestFix before message 0 or 1 is sent; only case 1 displays it.
     */
    String message = "";
    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtil.showCenter(getApplication(), message);
                    finish();
                    break;
                case 0:
                    ToastUtil.showCenter(getApplication(), "密码修改成功！请重新登录");
                    // requestQuitLogin reads the token right away, before case 2 later overwrites
                    // the saved preferences, so the logout request still carries it.
                    requestQuitLogin();
                    ManageUtil.finishAll();
                    Intent intent=new Intent(ResetPWActivity.this, LoginActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    // status_q is "" when the logout reply had no status, so in that case nothing
                    // is cleared and LoginActivity is not started a second time.
                    if(status_q.equals("0")){
                        // Overwrites the six saved preference values with empty strings before
                        // returning to login.
                        mService.save("", "", "", "", "", "");
                        ManageUtil.finishAll();
                        Intent intent2 = new Intent(ResetPWActivity.this, LoginActivity.class);
                        startActivity(intent2);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_reset_pw);
        }catch (Exception e){
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        ResetPWActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag==-1){
            ManageUtil.protectApp(this);
        }
        mService=new PreferencesService(this);
        CheckState.check99(this, HomeActivity.token);
        intiViews();
    }

    private void intiViews() {
        RelativeLayout iv_return= (RelativeLayout) findViewById(R.id.iv_returnResetPw);
        et_oldPw=(EditText) findViewById(R.id.et_oldPw);
        et_newPw=(EditText) findViewById(R.id.et_newPw);
        iv_vzOld=(ImageView) findViewById(R.id.iv_vzOld);
        iv_vzNew=(ImageView) findViewById(R.id.iv_vzNew);
        RelativeLayout rl_old=(RelativeLayout) findViewById(R.id.rl_vzOld);
        RelativeLayout rl_new=(RelativeLayout) findViewById(R.id.rl_vzNew);
        btn_commitPW=(Button) findViewById(R.id.btn_commitPW);
        // Starts disabled because all three fields start empty; MyTextWatcher switches it on and
        // off from then on.
        btn_commitPW.setEnabled(false);
        btn_commitPW.setBackgroundResource(R.drawable.shape_select_f2);
        et_newPwA=(EditText) findViewById(R.id.et_newPwA);
        iv_vzNewA=(ImageView) findViewById(R.id.iv_vzNewA);
        RelativeLayout rl_newA=(RelativeLayout) findViewById(R.id.rl_vzNewA);
        rl_old.setOnClickListener(this);
        rl_new.setOnClickListener(this);
        rl_newA.setOnClickListener(this);
        btn_commitPW.setOnClickListener(this);
        iv_return.setOnClickListener(this);
        et_oldPw.addTextChangedListener(new MyTextWatcher());
        et_newPwA.addTextChangedListener(new MyTextWatcher());
        et_newPw.addTextChangedListener(new MyTextWatcher());
        // emojiFilter is a field initializer, so it already exists when intiViews runs; setFilters
        // replaces each field's filter array with this single filter.
        et_oldPw.setFilters(new InputFilter[]{emojiFilter});
        et_newPwA.setFilters(new InputFilter[]{emojiFilter});
        et_newPw.setFilters(new InputFilter[]{emojiFilter});
    }

    /**
     * One class serves all three fields, and each change rechecks the lengths of all three rather
     * than only the field that was edited.
     */
    class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The commit button is enabled only when all three fields hold at least 6 characters
            if (et_newPw.length()>=6 && et_newPwA.length()>=6 && et_oldPw.length()>=6) {
                btn_commitPW.setEnabled(true);
                btn_commitPW.setBackgroundResource(R.drawable.shape_login);
            } else {
                btn_commitPW.setEnabled(false);
                btn_commitPW.setBackgroundResource(R.drawable.shape_select_f2);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl_vzOld:
                // Each eye toggles between PasswordTransformationMethod, which masks the text, and
                // HideReturnsTransformationMethod, which shows it, and swaps the icon to match.
                if (flag1) {
                    iv_vzOld.setImageResource(R.drawable.password_eye_off);
                    et_oldPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    flag1 = false;
                } else {
                    iv_vzOld.setImageResource(R.drawable.password_eye_on);
                    et_oldPw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    flag1 = true;
                }
                break;
            case R.id.rl_vzNew:
                if (flag2) {
                    iv_vzNew.setImageResource(R.drawable.password_eye_off);
                    et_newPw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    flag2 = false;
                } else {
                    iv_vzNew.setImageResource(R.drawable.password_eye_on);
                    et_newPw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    flag2 = true;
                }
                break;
            case R.id.rl_vzNewA:
                if (flag3) {
                    iv_vzNewA.setImageResource(R.drawable.password_eye_off);
                    et_newPwA.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    flag3 = false;
                } else {
                    iv_vzNewA.setImageResource(R.drawable.password_eye_on);
                    et_newPwA.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    flag3 = true;
                }
                break;
            case R.id.btn_commitPW:
                // Only the new and confirm entries are compared, as exact strings; the old
                // password is sent but never checked against the new one here.
                if(et_newPw.getText().toString().equals(et_newPwA.getText().toString()))
                {
                    requestFix(et_oldPw.getText().toString(), et_newPw.getText().toString(), (String)mService.getPreferences().get("token"));
                }else{
                    ToastUtil.show(this, "两次输入密码不一致");
                }
                break;
            case R.id.iv_returnResetPw:
                finish();
                break;
            default:
                break;
        }
    }

    private void requestFix(String oldPw,String newPw,String token) {
        RequestParams params=new RequestParams("https://api.example/app/rep_pwd");
        params.addBodyParameter("oldpassword", oldPw);
        params.addBodyParameter("password", newPw);
        params.addBodyParameter("token",token);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject object=new JSONObject(result);
                    // Both "status" and "message" must be present: a missing key makes getString
                    // throw, the catch only prints it, and no Handler message is sent, so the user
                    // sees no result.
                    String code=object.getString("status");
                    message=object.getString("message");
                    if (code.equals("0")){
                        Message msg=new Message();
                        msg.what=0;
                        mhandler.sendMessage(msg);
                    }else{
                        Message msg=new Message();
                        msg.what=1;
                        mhandler.sendMessage(msg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure leaves the activity open with the entered passwords, so commit
                // can be tapped again.
                ToastUtil.show(getApplication(), "网络请求失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    // Rejects input containing emoji characters
    InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // find scans the whole inserted chunk, so a single match rejects all of it: pasting
            // three letters plus one matching character inserts nothing. Returning "" drops the
            // insertion, while null keeps the source as typed.
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find()) {
                ToastUtil.show(getApplicationContext(),"不支持输入表情");
                return "";
            }
            return null;
        }
    };

    private void requestQuitLogin() {
        // The learning id comes from a private preferences file; if it is missing, an empty string
        // is sent.
        SharedPreferences preferences = getSharedPreferences("com.muco.learningId",MODE_PRIVATE);
        RequestParams params=new RequestParams("https://api.example/app/destroy");
        params.addBodyParameter("learnid",preferences.getString("learningId",""));
        params.addBodyParameter("token",(String) mService.getPreferences().get("token"));
        x.http().post(params,new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try{
                    JSONObject obj=new JSONObject(result);
                    // A missing status becomes "" instead of throwing, so message 2 is still sent
                    // and case 2 simply does nothing.
                    status_q=obj.has("status")?obj.getString("status"):"";
                    Message msg=new Message();
                    msg.what = 2;
                    mhandler.sendMessage(msg);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // If the logout request fails, message 2 never arrives and preferences are not
                // cleared, even though case 0 has already called finishAll and opened
                // LoginActivity.
                ToastUtil.show(ResetPWActivity.this,"请检查网络状态");
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
