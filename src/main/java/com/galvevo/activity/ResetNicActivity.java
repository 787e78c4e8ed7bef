/*
 * Lets the user change their nickname. The field is prefilled from the app's user data. Committing
 * checks the text locally, then posts it with the stored token, and the JSON reply is routed
 * through a main-thread Handler. A status of "0" updates the cached nickname, hands the new text
 * back to the caller with RESULT_OK and closes the screen. Any other status shows the server's
 * message and closes. The response callback and the Handler share the nicName and message fields,
 * and both are written before the Handler message is sent.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojiconize.Emojiconize;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ResetNicActivity extends AppCompatActivity implements View.OnClickListener{
    private PreferencesService mService;
    private EmojiconEditText et_newNicName;
    private Button btn_commit;
    private App app;
    /**
     * nicName holds the text just submitted and message the text to toast; commitNewNic and its
     * callback set both before mHandler reads them.
     */
    private String nicName,message;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtil.show(getApplicationContext(), message);
                    finish();
                    break;
                case 0:
                    // Replaces the cached nickname so later reads of app.getUserData() see the new
                    // value without another request.
                    app.getUserData().remove("nickName");
                    app.getUserData().put("nickName", nicName);
                    ToastUtil.show(getApplication(), message);
                    Intent intent = new Intent();
                    // The caller receives the new name under the key "nicNameNew" together with
                    // RESULT_OK.
                    intent.putExtra("nicNameNew",et_newNicName.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Emojiconize.activity(this).go();
        super.onCreate(savedInstanceState);
        try{
            // If inflation throws, the error is only printed and onCreate carries on, so initViews
            // would find no views.
            setContentView(R.layout.activity_change_nic);
        }catch (Exception e){
            e.printStackTrace();
        }

        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        ResetNicActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag==-1){
            ManageUtil.protectApp(this);
        }

        mService=new PreferencesService(getApplication());
        CheckState.check99(this, HomeActivity.token);
        // app must be assigned before initViews, which reads the current nickname from
        // app.getUserData().
        app=(App)this.getApplicationContext();
        initViews();
    }

    private void initViews() {
        RelativeLayout iv_return= (RelativeLayout) findViewById(R.id.iv_returnNic);
        btn_commit=(Button) findViewById(R.id.btn_commitNew);
        et_newNicName=(EmojiconEditText) findViewById(R.id.et_newNicName);
        // If no nickname is stored, setText receives null and the field starts empty.
        et_newNicName.setText((CharSequence)app.getUserData().get("nickName"));
        iv_return.setOnClickListener(v -> finish());
        btn_commit.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_commitNew:
                commitNewNic();
                break;
            default:
                break;
        }
    }

    private void commitNewNic() {
        nicName=et_newNicName.getText().toString();
        // A nickname must be 2 to 8 characters long and contain no spaces
        if (nicName.length()<2||nicName.length()>8||nicName.contains(" "))
        {
            ToastUtil.show(this, "输入不符合规则");
        }else
        {
            ToastUtil.show(this,"正在更改……");
            RequestParams params=new RequestParams("https://api.example/app/nickName");
            params.addBodyParameter("nickName", nicName);
            params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try{
                        JSONObject obj=new JSONObject(result);
                        // A missing "message" falls back to a fixed text, but a missing "status"
                        // makes getString throw; the catch only prints it, so no Handler message
                        // is sent and the screen stays open.
                        if(obj.has("message")){
                            message = obj.getString("message");
                        }else{
                            message="完成操作";
                        }
                        if(obj.getString("status").equals("0")){
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        }else{
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // On a network failure only a toast appears; the activity stays open with the
                    // typed name so the user can retry.
                    ToastUtil.show(getApplication(), R.string.not_net);
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }
}
