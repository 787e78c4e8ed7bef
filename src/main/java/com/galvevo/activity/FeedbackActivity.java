/*
 * Collects a feedback text, appends a device and app-version summary built once in onCreate, and
 * posts both with the stored token. The server reply is parsed on the xUtils callback: its
 * "message" is kept in a field, and a Handler code (0 when status is "0", 1 otherwise) picks which
 * toast to show before the screen closes. A network error only shows a toast and leaves the screen
 * open so the user can retry.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 意见反馈页面
 */

public class FeedbackActivity extends Activity implements View.OnClickListener {

    /**
     * Server "message" from the latest reply. Handler case 1 reads it, so onSuccess assigns it
     * before sending the Handler message.
     */
    private String message;
    private PreferencesService mService;
    /**
     * Device and version summary built by requestSysMsg during onCreate and appended to every
     * submission.
     */
    private String phoneMsg;
    private EmojiconEditText et_feedbackContent;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        // Both codes close the screen after the toast. Code 0 shows a fixed thank-you text; code 1
        // shows whatever message the server returned.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(getApplicationContext(), "感谢，反馈成功！松松将努力做得更好！");
                    finish();
                    break;

                case 1:

                    ToastUtil.show(getApplicationContext(), message);
                    finish();
                    break;

                default:
                    break;
            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_feedback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(FeedbackActivity.this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(FeedbackActivity.this);
        }
        // getStringExtra returns null when the "version" extra is absent, and string concatenation
        // then writes "null" into phoneMsg.
        String versionAPP = getIntent().getStringExtra("version");
        mService = new PreferencesService(getApplication());
        CheckState.check99(FeedbackActivity.this, HomeActivity.token);
        // Runs before initViews, so phoneMsg is ready before the submit button can be clicked.
        requestSysMsg(versionAPP);
        initViews();

    }

    private void requestSysMsg(String versionAPP) {
        String deviceBrand = SystemUtil.getDeviceBrand();
        String model = SystemUtil.getSystemModel();
        String version = SystemUtil.getSystemVersion();
        // Four values joined with fixed labels and dash separators into one string that is added
        // after the user's text.
        phoneMsg = "----手机型号:" + deviceBrand + "--------设备型号:" + model + "---------手机版本:" + version
                + "---------软件版本:" + versionAPP;
    }

    private void initViews() {

        RelativeLayout iv_returnFb = (RelativeLayout) findViewById(R.id.iv_returnFeedback);
        et_feedbackContent = (EmojiconEditText) findViewById(R.id.et_feedbackContent);
        Button btn_commitFB = (Button) findViewById(R.id.btn_commitFB);

        iv_returnFb.setOnClickListener(this);
        btn_commitFB.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_returnFeedback:
                finish();
                break;

            case R.id.btn_commitFB:
                // Trimming before the length check means surrounding spaces are not counted; "
                // short   " counts as 5 characters and is rejected.
                String content = et_feedbackContent.getText().toString().trim();

                // Both bounds are inclusive, so 10 and 200 characters pass. phoneMsg is appended
                // only after this check, so the device summary never counts toward the limit.
                if (content.length() >= 10 && content.length() <= 200) {
                    commitContent(content + phoneMsg);

                } else {

                    ToastUtil.show(getApplication(), "请进行详细描述，字符长度（10~200）");
                }

                break;

            default:
                break;
        }
    }

    private void commitContent(String content) {
        RequestParams params = new RequestParams("https://edu.example/app/liuyan");
        params.addBodyParameter("content", content);
        // The token is read from the preferences map and cast to String. A missing key sends a
        // null value.
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                try {

                    JSONObject obj = new JSONObject(result);

                    message = obj.getString("message");

                    // Only the string "0" counts as success; any other status goes to code 1 so
                    // the server's own message is shown. If "message" or "status" is missing,
                    // getString throws, the catch only logs it, and the screen stays open with no
                    // toast.
                    if (obj.getString("status").equals("0")) {
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // No Handler message is sent here, so the activity stays open with the typed text
                // intact.
                ToastUtil.show(FeedbackActivity.this, R.string.not_net);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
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
