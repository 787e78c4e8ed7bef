/*
 * Hosts a three-page swipe screen showing FragmentPartA, B and C, with three radio buttons kept in
 * step with the ViewPager in both directions. On creation it sets up the window and runs the
 * app-level checks, then records a quarter of the screen height. Next it prepares the storage
 * folders, binds the views, attaches the adapter and adds the page listener, in that order,
 * because the later steps use the viewPager that initViews looks up. Any exception in that last
 * stage calls ManageUtil.finishAll and opens LoginActivity.
 */
package com.galvevo.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.MyViewPagerAdapter;
import com.galvevo.entity.StringInfo;
import com.galvevo.fragment.FragmentPartA;
import com.galvevo.fragment.FragmentPartB;
import com.galvevo.fragment.FragmentPartC;
import com.galvevo.mode.CheckState;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;

public class PartActivity extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private ImageView iv_returnPart;
    private ViewPager viewPager;
    private RadioButton rb_partA;
    private RadioButton rb_partB;
    private RadioButton rb_partC;
    private ArrayList<Fragment> fragments;
    private MyViewPagerAdapter myPagerAdapterView;
    private App app;
    /**
     * A quarter of the screen height in pixels, set once in onCreate.
     */
    private int height;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the steps below it, a layout failure here is only printed and start-up continues.
        try {
            setContentView(R.layout.activity_part);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(PartActivity.this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//只显示竖屏
        if (App.flag == -1) {
            ManageUtil.protectApp(PartActivity.this);
        }
        CheckState.check99(this, HomeActivity.token);
        //获取屏幕信息
        DisplayMetrics dm = new DisplayMetrics();//记录屏幕尺寸信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //屏幕高度的四分之一
        height = dm.heightPixels / 4;
        try {
            app = (App) getApplicationContext();
            initViews();
            initFragmentList();
            setListener();
        } catch (Exception e) {
            ManageUtil.finishAll();
            Intent intent = new Intent(PartActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    private void setListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 2 follow the order of the fragment list, and any other position
                // changes nothing; setChecked does not fire a radio's click listener, so this
                // never loops back into setCurrentItem.
                switch (position) {
                    case 0:
                        rb_partA.setChecked(true);
                        break;
                    case 1:
                        rb_partB.setChecked(true);
                        break;
                    case 2:
                        rb_partC.setChecked(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initFragmentList() {
        // Index 0 is part A, 1 is part B and 2 is part C, matching both onPageSelected and
        // onClick.
        fragments = new ArrayList<Fragment>();
        fragments.add(new FragmentPartA());
        fragments.add(new FragmentPartB());
        fragments.add(new FragmentPartC());
        myPagerAdapterView = new MyViewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(myPagerAdapterView);
    }

    //初始化
    private void initViews() throws Exception {
        File file1 = new File(Constants.FILE_PATH);
        // mkdir makes only the last level, so FILE_PATH's parent must already exist. The .nomedia
        // marker, which tells Android's media scanner to skip the folder, is made only when the
        // folder is newly created here, and a failure to create it is ignored.
        if(!file1.exists()){
            file1.mkdir();
            File file2 = new File(Constants.FILE_PATH + "/"+".nomedia");
            if(!file2.exists()){
                try {
                    file2.createNewFile();
                }catch (Exception e){
                }
            }
        }
        //获取自文件集
        ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get("text");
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
        iv_returnPart = (ImageView) findViewById(R.id.iv_returnPart);
        viewPager = (ViewPager) findViewById(R.id.vp_part);
        rb_partA = (RadioButton) findViewById(R.id.rb_partA);
        rb_partB = (RadioButton) findViewById(R.id.rb_partB);
        rb_partC = (RadioButton) findViewById(R.id.rb_partC);
        rb_partA.setOnClickListener(this);
        rb_partB.setOnClickListener(this);
        rb_partC.setOnClickListener(this);
        iv_returnPart.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Radio taps move the pager, and the page listener then re-checks the same radio.
        switch (view.getId()) {
            case R.id.iv_returnPart:
                PartActivity.this.finish();
                break;
            case R.id.rb_partA:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rb_partB:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rb_partC:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    //物理键Back监听方法
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}
