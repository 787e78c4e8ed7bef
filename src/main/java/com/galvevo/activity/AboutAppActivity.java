/*
 * Shows the installed version name and, when the launching intent reports a newer version, the
 * update log passed with it. Like the other screens, it registers with ManageUtil and locks
 * portrait orientation. While App.flag is still -1 it calls ManageUtil.protectApp.
 */
package com.galvevo.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

/**
 * 关于：当前版本，有新版本时显示更新日志
 */
public class AboutAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        CheckState.check99(this, HomeActivity.token);

        // Stays empty if the package lookup throws, so the label then reads just "当前版本 V".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        TextView tv_newVersion = (TextView) findViewById(R.id.tv_newVersion);
        TextView tv_updateLog = (TextView) findViewById(R.id.tv_updateLog);
        tv_version.setText("当前版本 V" + versionName);
        // "show" 为 "yes" 时 FragmentPage4 已发现新版本，"json" 是它的更新日志
        if ("yes".equals(getIntent().getStringExtra("show"))) {
            tv_newVersion.setText("发现新版本");
            // A missing "json" extra gives null, which the TextView shows as empty text.
            tv_updateLog.setText(getIntent().getStringExtra("json"));
        } else {
            // Any other value of "show", including a missing extra, counts as already up to date.
            tv_newVersion.setText("已是最新版本");
        }
        findViewById(R.id.iv_returnAbout).setOnClickListener(v -> finish());
    }
}
