/*
 * Lets the user switch between two exam lists, shown as FragmentPrevious and FragmentSimulations
 * in the fl_manager container. onCreate makes the record root folder and one subfolder per subject
 * name from the "text" list, then shows FragmentPrevious. Any exception during that setup closes
 * all managed activities and opens LoginActivity. Tapping rl_type opens a popup under the title
 * with one button per list. A choice updates the tv_type label, closes the popup and replaces the
 * fragment, reusing the instance kept in the field. While the popup is open, viewBackground covers
 * the screen and rl_type is disabled, so a second popup cannot be opened.
 */
package com.galvevo.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.entity.StringInfo;
import com.galvevo.fragment.FragmentPrevious;
import com.galvevo.fragment.FragmentSimulations;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;

/**
 *	历届真题/模拟试题选择页面
 */
public class TestActivity extends FragmentActivity implements View.OnClickListener {

    private App app;
    private LinearLayout ll_title;
    private RelativeLayout rl_type;	//类型选择
    private TextView tv_type;	//类型
    private ImageView iv_return;	//返回
    private FrameLayout fl_manager;
    private PopupWindow popupWindow;	//标题选择弹框
    private Fragment fragmentPrevious;	//历届真题
    private Fragment fragmentSimulations;	//模拟试题

    private View viewBackground;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer catch covers initViews, which may throw, and the first fragment load; on
        // failure the user lands on the login page.
        try {
            try {
                setContentView(R.layout.activity_part_manager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //设置状态栏颜色
            SystemUtil.setWindowStatusBarColor(TestActivity.this, R.color.colorMain);
            ManageUtil.addActivity(TestActivity.this);    //加入Activity管理
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (App.flag == -1) {
                ManageUtil.protectApp(TestActivity.this);
            }
            app = (App) getApplicationContext();

            CheckState.check99(TestActivity.this, HomeActivity.token);
            initViews();
            setDefaultFragment();	//加载真题
        } catch (Exception e) {
            //初始化失败时返回登录页
            ManageUtil.finishAll();
            Intent intent = new Intent(TestActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 设置默认的
     */
    private void setDefaultFragment() {
        // Creates a new FragmentPrevious and keeps it in the field, so the popup's "历届真题" choice
        // reuses it.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        fragmentPrevious = new FragmentPrevious();
        transaction.replace(R.id.fl_manager, fragmentPrevious);
        transaction.commit();
    }

    //控件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_returnPair:
                finish();
                break;
            case R.id.rl_type:
                showDayAndWeekPopWindow();	//展示PopWindow
                break;

            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //对控件进行初始化
    private void initViews() throws Exception {
        // Subject names become folder names under RECORDS_FILE_PATH, the folders where recordings
        // for each subject are stored and later looked up.
        ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        File file = new File(Constants.RECORDS_FILE_PATH);
        if (!file.exists()) {
            try {
                // mkdirs also creates missing parent folders of the record root; the per-subject
                // folders below use mkdir because the root now exists.
                file.mkdirs();//创建文件夹
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i).getName();
            File file1 = new File(Constants.RECORDS_FILE_PATH + "/" + name);
            if (!file1.exists()) {
                file1.mkdir();
            }
        }
        iv_return = (ImageView) findViewById(R.id.iv_returnPair);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        tv_type = (TextView) findViewById(R.id.tv_type);
        fl_manager = (FrameLayout) findViewById(R.id.fl_manager);
        rl_type = (RelativeLayout) findViewById(R.id.rl_type);
        viewBackground = findViewById(R.id.view_background);
        iv_return.setOnClickListener(this);
        rl_type.setOnClickListener(this);
    }

    /**
     * 显示两个选择框，即"历届真题"和"模拟试题"
     */
    private void showDayAndWeekPopWindow() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // One transaction per popup opening; whichever button is pressed commits it once, and the
        // popup then closes, so it is not committed twice.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        rl_type.setEnabled(false);
        View view = View.inflate(this,R.layout.dialog_show_top2, null);
        // Taps outside the popup are not handled by the popup itself; the viewBackground overlay
        // catches them and closes it.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);

        Button btn_pre = (Button) view.findViewById(R.id.btn_pre);
        Button btn_sim = (Button) view.findViewById(R.id.btn_sim);

        // The button for the type not currently shown gets grey text; the current one keeps its
        // layout colour.
        if (tv_type.getText().toString().equals("历届真题")) {
            btn_sim.setTextColor(Color.parseColor("#9EA3A1"));
        } else {
            btn_pre.setTextColor(Color.parseColor("#9EA3A1"));
        }
        viewBackground.setVisibility(View.VISIBLE);
        viewBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guards against a tap on the overlay after the popup was already closed; it also
                // re-enables rl_type for the next opening.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    viewBackground.setVisibility(View.GONE);
                    rl_type.setEnabled(true);
                }

            }
        });
        btn_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBackground.setVisibility(View.GONE);
                rl_type.setEnabled(true);
                tv_type.setText("历届真题");
                popupWindow.dismiss();
                // Each fragment is created once and then reused, so switching back and forth does
                // not build new fragment objects.
                if (fragmentPrevious == null) {
                    fragmentPrevious = new FragmentPrevious();
                }
                transaction.replace(R.id.fl_manager, fragmentPrevious);
                transaction.commit();
            }
        });
        btn_sim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewBackground.setVisibility(View.GONE);
                rl_type.setEnabled(true);
                tv_type.setText("模拟试题");
                popupWindow.dismiss();
                if (fragmentSimulations == null) {
                    fragmentSimulations = new FragmentSimulations();
                }
                transaction.replace(R.id.fl_manager, fragmentSimulations);
                transaction.commit();
            }
        });
        // Anchored under the title bar so the choices drop down from the header.
        popupWindow.showAsDropDown(ll_title);
    }
}
