/*
 * Runs the download manager screen as a ViewPager with the downloading list at page 0 and the
 * downloaded list at page 1, kept in step with two radio buttons in both directions. onCreateView
 * first gets the App and registers a local receiver that can jump to page 1. Next it makes a
 * records directory with one subfolder per entry name in the App's "text" list. Only then does it
 * attach the adapter and page listener, which need the ViewPager found in intiViews.
 */
package com.galvevo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.adapter.MyViewPagerAdapter;
import com.galvevo.entity.StringInfo;
import com.galvevo.util.Constants;

import java.io.File;
import java.util.ArrayList;

public class FragmentPage3 extends Fragment implements View.OnClickListener {

    private RadioButton rb_downloaded;
    private RadioButton rb_downloading;
    private ViewPager viewPager;
    private MyViewPagerAdapter adapter;
    private ArrayList<Fragment> fragments;
    private LocalBroadcastManager broadcastManager;
    private App app;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_page3, null);

        // All setup steps share this try, so an exception, such as a missing "text" list, skips
        // the later steps and returns a partly wired view.
        try {

            //获得全局变量实例
            app = (App) getActivity().getApplicationContext();

            registBroadCastReceiver();
            // Must run after app is set, because it reads from it, and before setViewPagerAdapter
            // and setListener, which use the viewPager it assigns.
            intiViews(view);
            setViewPagerAdapter();
            setListener();

        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // broadcastManager stays null only if setup failed before registering, and then there is
        // nothing to remove.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(turnPageReceicer);
        }
    }

    private void registBroadCastReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TURN_TO_DOADLOADED_PAGE");

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Each onCreateView registers again; the unregister in onDestroyView keeps a single
        // registration per live view.
        broadcastManager.registerReceiver(turnPageReceicer, intentFilter);

    }

    private BroadcastReceiver turnPageReceicer = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a turnPage extra of 1 acts, moving to page 1; a missing extra reads as 0 and is
            // ignored.
            int tag = intent.getIntExtra("turnPage", 0);
            switch (tag) {
                case 1:
                    viewPager.setCurrentItem(1);
                    break;
            }

        }
    };

    private void setListener() {

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:
                        rb_downloading.setChecked(true);
                        break;
                    case 1:
                        rb_downloaded.setChecked(true);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setViewPagerAdapter() {

        // List order fixes the page indexes, 0 for downloading and 1 for downloaded, which
        // onPageSelected, onClick and the receiver all rely on.
        fragments = new ArrayList<>();
        fragments.add(new FragmentDownloading());
        fragments.add(new FragmentDownloaded());

        adapter = new MyViewPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);

    }

    private void intiViews(View view) {

        ArrayList<StringInfo> infos = (ArrayList<StringInfo>) app.getAllMap().get("text");
        // mkdirs builds the whole records path, so the single-level mkdir calls below have a
        // parent to create in; a name whose folder already exists, including a repeated name, is
        // skipped.
        File file = new File(Constants.RECORDS_FILE_PATH);
        if (!file.exists()){
            try {
                file.mkdirs();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        for (int i = 0; i < infos.size(); i++) {
            String name = infos.get(i).getName();
            File file1 = new File(Constants.RECORDS_FILE_PATH + "/" + name);
            if(!file1.exists()){
                file1.mkdir();
            }

        }
        viewPager = (ViewPager) view.findViewById(R.id.vp_download_manager);
        rb_downloading = (RadioButton) view.findViewById(R.id.rb_downloading);
        rb_downloaded = (RadioButton) view.findViewById(R.id.rb_downloaded);
        rb_downloaded.setOnClickListener(this);
        rb_downloading.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Tapping a button moves the pager, and the page listener then checks that same button
        // again.
        switch (v.getId()) {

            case R.id.rb_downloaded:
                viewPager.setCurrentItem(1);
                break;

            case R.id.rb_downloading:
                viewPager.setCurrentItem(0);
                break;

        }

    }
}
