/*
 * Pages through two guide fragments in a ViewPager and shows the enter button only on the last
 * page. Tapping the button opens LoginActivity and finishes this screen. Back from login therefore
 * does not return to the guide.
 */
package com.galvevo.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.MyViewPagerAdapter;
import com.galvevo.fragment.GuidOne;
import com.galvevo.fragment.GuidTwo;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import java.util.ArrayList;

/**
 * 引导页：两页功能演示，最后一页进入登录
 */
public class GuideActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }

        ViewPager vp_guide = (ViewPager) findViewById(R.id.vp_guide);
        final Button btn_enter = (Button) findViewById(R.id.btn_enter);
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(new GuidOne());
        fragments.add(new GuidTwo());
        vp_guide.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager(), fragments));
        vp_guide.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Visible only when the selected page is the last; with two fragments that is
                // position 1. The listener reacts only to page changes, so the button's starting
                // visibility comes from the layout.
                btn_enter.setVisibility(position == fragments.size() - 1 ? View.VISIBLE : View.GONE);
            }
        });
        btn_enter.setOnClickListener(v -> {
            startActivity(new Intent(GuideActivity.this, LoginActivity.class));
            // Removing the guide from the back stack keeps it from reappearing when the user
            // presses back on the login screen.
            finish();
        });
    }
}
