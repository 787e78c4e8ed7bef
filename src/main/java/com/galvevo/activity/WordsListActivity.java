/*
 * Shows three word-list fragments (today's words, wrong words and mastered words) in a ViewPager
 * that is linked both ways to a radio group. Swiping checks the matching radio button, and
 * checking a button moves the pager. Both directions convert by child index, so the radio group's
 * child order must match the fragment order.
 */
package com.galvevo.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.MyViewPagerAdapter;
import com.galvevo.fragment.FragmentHadFinish;
import com.galvevo.fragment.FragmentToday;
import com.galvevo.fragment.FragmentWrong;
import com.galvevo.mode.CheckState;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

import java.util.ArrayList;

/**
 * 单词列表：今日单词、错词、已掌握，一页一个
 */
public class WordsListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words_list);
        SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (App.flag == -1) {
            ManageUtil.protectApp(this);
        }
        CheckState.check99(this, HomeActivity.token);

        final ViewPager vp_words = (ViewPager) findViewById(R.id.vp_words);
        final RadioGroup rg_words = (RadioGroup) findViewById(R.id.rg_words);
        ArrayList<Fragment> fragments = new ArrayList<>();
        // rg_words must have RadioButtons at child indexes 0 to 2, because the page listener casts
        // getChildAt(position).
        fragments.add(new FragmentToday());
        fragments.add(new FragmentWrong());
        fragments.add(new FragmentHadFinish());
        vp_words.setAdapter(new MyViewPagerAdapter(getSupportFragmentManager(), fragments));
        // 标签与页面的顺序一致：0 今日，1 错词，2 已掌握
        vp_words.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rg_words.getChildAt(position)).setChecked(true);
            }
        });
        // The index of the checked button becomes the page; checking the second button selects
        // page 1. Each listener triggers the other, but checking an already checked button or
        // selecting the current page fires no further change, so the cycle stops after one round.
        rg_words.setOnCheckedChangeListener((group, checkedId) ->
                vp_words.setCurrentItem(group.indexOfChild(group.findViewById(checkedId))));
        findViewById(R.id.iv_returnWords).setOnClickListener(v -> finish());
    }
}
