/*
 * Loads help articles with the stored token and lists them. Tapping an article opens WebActivity
 * with its fields as extras, and a separate icon opens CustomerServiceActivity. The reply is
 * either a JSON array of articles, parsed into list and shown through Handler code 0, or a JSON
 * object whose status goes through code 1, where "99" clears activities and opens login. The
 * Handler reads lv_help, which initViews assigns right after the request is sent.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.HelpAdapter;
import com.galvevo.entity.HelpBean;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 帮助中心
 */

public class HelpActivity extends Activity implements View.OnClickListener {

    /**
     * Replaced with a fresh list on each request, filled in onSuccess and read by Handler case 0.
     */
    private ArrayList<HelpBean> list;
    /**
     * Created only when at least one article arrived; the item click listener reads it, so clicks
     * can only happen once it exists.
     */
    private HelpAdapter adapter;
    private ListView lv_help;
    /**
     * Status from an object-shaped reply, or "" when the key is absent.
     */
    private String status;
    private PreferencesService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_help);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(HelpActivity.this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(HelpActivity.this);
        }

        // Must exist before requestHelpJsonString, which reads the token from it.
        mService = new PreferencesService(this);

        CheckState.check99(HelpActivity.this, HomeActivity.token);
        requestHelpJsonString();
        initViews();

    }

    private void initViews() {
        RelativeLayout iv_returnHelp = (RelativeLayout) findViewById(R.id.iv_returnHelp);
        ImageView iv_customer_service = (ImageView) findViewById(R.id.iv_customer_service);
        lv_help = (ListView) findViewById(R.id.lv_help);

        iv_returnHelp.setOnClickListener(this);
        iv_customer_service.setOnClickListener(this);


        // Passes the five fields of the tapped article under the "webLink..." extra keys that
        // WebActivity receives.
        lv_help.setOnItemClickListener((parent, view, position,id) -> {
                HelpBean bean = adapter.getItem(position);
                Intent intent = new Intent(HelpActivity.this, WebActivity.class);
                intent.putExtra("webLinkId", bean.getId());
                intent.putExtra("webLinkTitle", bean.getTitle());
                intent.putExtra("webLinkContent", bean.getContent());
                intent.putExtra("webLinkHits", bean.getHits());
                intent.putExtra("webLinkTime", bean.getTime());
                startActivity(intent);


        });


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_customer_service:
                //联系客服
                Intent intent = new Intent(HelpActivity.this,CustomerServiceActivity.class);
                startActivity(intent);
                break;

            case R.id.iv_returnHelp:
                finish();
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    // An empty array leaves the list without an adapter and shows no message, only
                    // the stopped animation.
                    if (list.size() > 0) {
                        adapter = new HelpAdapter(HelpActivity.this, list);
                        lv_help.setAdapter(adapter);
                    }
                    break;
                case 1:
                    Anim.stopAnim();
                    // Statuses other than "99" only stop the animation and leave the list empty.
                    if (status.equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(HelpActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                    break;

                default:
                    break;
            }

        }

    };

    private void requestHelpJsonString() {

        Anim.startAnim(HelpActivity.this);
        // A new list per request means the Handler shows only this request's items.
        list = new ArrayList<>();

        RequestParams params = new RequestParams("https://edu.example/app/help_app");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();

                try {
                    // nextValue reveals whether the reply is an array or an object before it is
                    // parsed with the matching class. Any other value sends no Handler message.
                    Object object = new JSONTokener(result).nextValue();
                    if (object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each element must be an object with all five keys. One missing key
                            // throws before the message is sent, so nothing is shown even for
                            // items already added.
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            HelpBean bean = new HelpBean();
                            bean.setId(obj.getString("id"));
                            bean.setTitle(obj.getString("title"));
                            bean.setHits(obj.getString("hits"));
                            bean.setContent(obj.getString("content"));
                            bean.setTime(obj.getString("time"));

                            list.add(bean);
                        }
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    } else {
                        if (object instanceof JSONObject) {
                            JSONObject jsonObject = new JSONObject(result);
                            status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Shows the network-error toast and stops the animation; no Handler message is
                // sent, so the list stays empty.
                ToastUtil.show(HelpActivity.this, R.string.not_net);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
