/*
 * Shows a points history screen: a pull-to-refresh list whose first row states the point total
 * passed in by the launching intent and whose other rows come from a POST to a points list
 * endpoint. requestDataByPost rebuilds msgs with that header row, sends the stored token and a
 * size of 30, and its success callback appends one row per JSON entry. It then posts message 0 so
 * that mHandler stops the animation, ends the refresh and rebinds the list. isRefreshing is shared
 * by onRefresh and the callbacks, so a pull made while a request is in flight is ignored.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.SignDateAdapter;
import com.galvevo.entity.SignMessage;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Anim;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.galvevo.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SignActivity extends Activity implements RefreshListView.OnRefreshListener {

    private ArrayList<SignMessage> msgs;
    private RefreshListView listView;
    private PreferencesService mService;
    private boolean isRefreshing = false;
    private ImageView iv_bag;
    /**
     * Point total for the header row; onCreate replaces this default with the "integral" intent
     * extra.
     */
    private String total = "0";

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled, and it is sent from onSuccess after every entry is
            // parsed, so setAdapter sees the full list.
            switch (msg.what) {
                case 0:
                    Anim.stopAnim();
                    if (listView != null) {
                        isRefreshing = false;
                        listView.onRefreshComplete();
                    }
                    if ("".equals("99")) {
                        ManageUtil.finishAll();
                        Intent intent = new Intent(SignActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    }
                    // A new adapter is bound each time because each request builds a new msgs
                    // list.
                    setAdapter();

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_sign);
        } catch (Exception e) {
            e.printStackTrace();
        }SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        ManageUtil.addActivity(this);
        // Read before requestDataByPost runs, because the header row text built there uses total.
        total = getIntent().getStringExtra("integral");
        mService = new PreferencesService(this);

        initViews();
        requestDataByPost(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // iv_bag is assigned in initViews during onCreate, which runs before onStart, so it is set
        // here.
        iv_bag.setBackgroundResource(R.drawable.background_schilling);
    }

    private void setAdapter() {
        SignDateAdapter adapter = new SignDateAdapter(this, msgs);
        listView.setAdapter(adapter);
    }

    private void requestDataByPost(int t) {
        // Marks a request in flight so onRefresh ignores further pulls; it is cleared by the
        // handler message, by a parse failure or by onError.
        isRefreshing = true;
        // t is 0 for the first load from onCreate and 1 for a pull, so only the first load shows
        // the cancellable loading animation.
        if (t == 0) {
            Anim.startAnimCancellable(this);
        }
        //适配器部分
        msgs = new ArrayList<>();
        // The header row is item type 0 with the total text and an integral of "0", and it is
        // always the first element; data rows use type 1.
        SignMessage msg= new SignMessage();
        msg.setItemType(0);
        msg.setType("已有"+total+"积分\n积分兑换商城即将上线，敬请期待哦！");
        msg.setIntegal("0");
        msgs.add(msg);
        RequestParams params = new RequestParams("https://edu.example/app/integralList");
        params.addBodyParameter("token", (String) mService.getPreferences().get("token"));
        params.addBodyParameter("size", "30");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Anim.stopAnim();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        SignMessage msg = new SignMessage();
                        msg.setItemType(1);
                        // A content value that is the literal string "null" is shown as the
                        // default sign-in label instead.
                        msg.setType(obj.getString("content").equals("null")?"签到积分":obj.getString("content"));
                        msg.setId(obj.getString("id"));
                        // An integral of "5", for example, is shown as "+5分".
                        msg.setIntegal("+" + obj.getString("integral") + "分");
                        // time is parsed as a long and formatted as yyyy-MM-dd; a non-numeric
                        // value throws and is caught below.
                        msg.setDate(OtherUtils.dateToString(Long.parseLong(obj.getString("time")),"yyyy-MM-dd"));
                        msgs.add(msg);
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listView != null) {
                        isRefreshing = false;
                        listView.onRefreshComplete();
                    }
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (listView != null) {
                    isRefreshing = false;
                    listView.onRefreshComplete();
                }
                // 没有网路
                ToastUtil.show(SignActivity.this, R.string.not_net);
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

    private void initViews() {
        RelativeLayout iv_return = (RelativeLayout) findViewById(R.id.iv_returnSign);//返回键
        iv_bag = (ImageView) findViewById(R.id.iv_bag);
        listView = (RefreshListView) findViewById(R.id.lv_sign);
        listView.setonRefreshListener(this);//下拉刷新

        //返回键设置
        iv_return.setOnClickListener(v -> {
            finish();
        });


    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            // Pulls pass 1 so that no loading animation is started.
            requestDataByPost(1);
        }
    }
}
