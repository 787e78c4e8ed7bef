/*
 * Hosts a screen that swaps between two fragments in one frame container, starting with
 * FragmentPrevious and switching through a drop-down popup opened from the title's type row. On
 * creation it sets up the window and runs the app-level checks. It then makes one records
 * subfolder per name in the app's string map, binds the views and shows the default fragment. Any
 * exception on that path calls ManageUtil.finishAll and opens LoginActivity. The popup, a
 * background overlay and the type row share state, so only one popup can be built at a time.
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
import android.view.ViewGroup;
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

public class AllActivity extends FragmentActivity implements View.OnClickListener {
    private FrameLayout fl_manager;
    private ImageView iv_return;
    private LinearLayout ll_title;
    private RelativeLayout rl_type;
    private TextView tv_type;
    private App app;
    /**
     * Created in setDefaultFragment and reused when the popup picks the previous view again, while
     * fragmentSimulations stays null until it is first chosen.
     */
    private Fragment fragmentPrevious;
    private Fragment fragmentSimulations;
    /**
     * Rebuilt each time the popup opens; the overlay's click handler reads this field to close the
     * current one.
     */
    private PopupWindow popupWindow;
    /**
     * Overlay shown under the open popup; tapping it is the only way to close the popup without
     * picking a button, since the popup is set not to close on outside touches.
     */
    private View viewBackground;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A layout failure is only printed so start-up carries on; the views looked up later
            // are then null and throw inside initViews, landing in the outer catch.
            try {
                setContentView(R.layout.activity_part_manager);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SystemUtil.setWindowStatusBarColor(AllActivity.this, R.color.colorMain);
            ManageUtil.addActivity(AllActivity.this);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if(App.flag==-1){
                ManageUtil.protectApp(AllActivity.this);
            }
            app = (App) getApplicationContext();
            CheckState.check99(AllActivity.this,HomeActivity.token);
            initViews();
            setDefaultFragment();
        } catch (Exception e) {
            ManageUtil.finishAll();
            Intent intent = new Intent(AllActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Puts a new FragmentPrevious in fl_manager and keeps the reference for the popup's previous
     * button; no addToBackStack call is made, so the back stack stays empty.
     */
    private void setDefaultFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        fragmentPrevious = new FragmentPrevious();
        transaction.replace(R.id.fl_manager, fragmentPrevious);
        //提交事务
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        // Only the return icon and the type row register this activity as their listener, so no
        // other id reaches here.
        switch (view.getId()) {
            case R.id.iv_returnPair:
                AllActivity.this.finish();
                break;
            case R.id.rl_type:
                showDayAndWeekPopWindow();
                break;
        }
    }

    //物理键Back监听方法
    @Override
    public void onBackPressed() {
        // finish is called after the default handling, so the activity closes either way.
        super.onBackPressed();
        finish();
    }

    //初始化
    private void initViews() throws Exception {
        //获取自文件集
        ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get(getString(R.string.test));
        // mkdirs also creates missing parent folders, so each single-level mkdir in the loop below
        // has its parent in place.
        File file = new File(Constants.RECORDS_FILE_PATH);
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //遍历即判断文件集下是否存在相应的子文件夹
        for (int i = 0; i < infos.size(); i++) {
            StringInfo info = infos.get(i);
            String name = info.getName();
            File sonFile = new File(Constants.RECORDS_FILE_PATH + "/" + name);
            if (!sonFile.exists()) {
                sonFile.mkdir();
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

    //点击之后弹出选择布局
    private void showDayAndWeekPopWindow() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // One transaction is begun per popup and committed by whichever button is tapped; closing
        // through the overlay leaves it uncommitted.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The type row stays disabled while the popup is up, so a second tap cannot build another
        // popup; each closing path below re-enables it.
        rl_type.setEnabled(false);
        View view = View.inflate(this, R.layout.dialog_show_top2, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(false);//点击外部不消失
        // Setting focusable to false here overrides the true passed to the constructor.
        popupWindow.setFocusable(false);
        popupWindow.setTouchable(true);
        Button btn_pre = (Button) view.findViewById(R.id.btn_pre);
        Button btn_sim = (Button) view.findViewById(R.id.btn_sim);
        //查看当前是哪个布局
        String name = tv_type.getText().toString();
        if (name.equals(getString(R.string.previous))) {
            btn_sim.setTextColor(Color.parseColor(getString(R.string.mainC)));
        } else {
            btn_pre.setTextColor(Color.parseColor(getString(R.string.mianC)));
        }
        viewBackground.setVisibility(View.VISIBLE);
        viewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null and showing checks make a tap on the overlay do nothing if the popup is
                // already gone.
                if (null !=  popupWindow&& popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    viewBackground.setVisibility(View.GONE);
                    rl_type.setEnabled(true);
                }
            }
        });
        btn_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewBackground.setVisibility(View.GONE);
                rl_type.setEnabled(true);
                tv_type.setText(R.string.previous);
                popupWindow.dismiss();
                // Usually already set by setDefaultFragment, so the same instance goes back into
                // the frame.
                if (null == fragmentPrevious) {
                    fragmentPrevious = new FragmentPrevious();
                }
                transaction.replace(R.id.fl_manager, fragmentPrevious);
                transaction.commit();
            }
        });
        btn_sim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewBackground.setVisibility(View.GONE);
                rl_type.setEnabled(true);
                tv_type.setText(R.string.simulations);
                popupWindow.dismiss();
                // Created on the first pick and kept, so later picks reuse the same fragment
                // instance.
                if (null == fragmentSimulations) {
                    fragmentSimulations = new FragmentSimulations();
                }
                transaction.replace(R.id.fl_manager, fragmentSimulations);
                transaction.commit();
            }
        });
        // Anchored under the title bar, so the full-width popup drops down beneath it.
        popupWindow.showAsDropDown(ll_title);
    }


}
