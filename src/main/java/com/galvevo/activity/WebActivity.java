/*
 * Shows one help article whose title, time, hit count and HTML body all arrive as intent extras.
 * Nothing is loaded over the network here.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

/**
 * 帮助文章
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_article);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        CheckState.check99(this, HomeActivity.token);

        Intent intent = getIntent();
        TextView tv_webTitle = (TextView) findViewById(R.id.tv_webTitle);
        TextView tv_webInfo = (TextView) findViewById(R.id.tv_webInfo);
        TextView tv_webContent = (TextView) findViewById(R.id.tv_webContent);
        tv_webTitle.setText(intent.getStringExtra("webLinkTitle"));
        // Missing extras are concatenated as the text "null"; for example, with no webLinkHits the
        // line ends in "阅读 null".
        tv_webInfo.setText(intent.getStringExtra("webLinkTime") + "    阅读 " + intent.getStringExtra("webLinkHits"));
        // Html.fromHtml turns the body's tags into formatting instead of showing them as raw
        // markup.
        tv_webContent.setText(Html.fromHtml(intent.getStringExtra("webLinkContent")));
        findViewById(R.id.iv_returnWeb).setOnClickListener(v -> finish());
    }
}
