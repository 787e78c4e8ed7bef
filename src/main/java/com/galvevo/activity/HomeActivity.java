/*
 * Hosts the app's main screen: a bottom bar of four tabs that swaps four page fragments in one
 * container, a title that follows the selected tab, search and ranking buttons, and one-time guide
 * images. onCreate reads saved flags and the stored token, computes the bar height, binds views,
 * then builds or restores the page list before wiring listeners. A tap sets currentIndex, updates
 * the bar, and calls showFragment, which hides the previous page and adds or shows the new one.
 * currentIndex is saved with the instance state so restoreFragment can reselect the same page
 * after recreation, and a second back press within 1.5 seconds pauses downloads and ends the
 * process.
 */
package com.galvevo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.fragment.FragmentPage1;
import com.galvevo.fragment.FragmentPage2;
import com.galvevo.fragment.FragmentPage3Copy;
import com.galvevo.fragment.FragmentPage4;
import com.galvevo.service.DownloadService;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.PermissionUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;

/**
 * 首页
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
    private LinearLayout ll_page1;
    private LinearLayout ll_page2;
    private LinearLayout ll_page3;
    private LinearLayout ll_page4;
    private ImageView iv_page1;
    private ImageView iv_page2;
    private ImageView iv_page3;
    private ImageView iv_page4;
    private TextView tv_page1;
    private TextView tv_page2;
    private TextView tv_page3;
    private TextView tv_page4;
    private TextView tv_pageName;
    private ImageView iv_search;
    private ImageView iv_ranking;
    private ImageView ll_guide;
    /**
     * Page currently on screen; showFragment hides it before showing the next one, so it must
     * always point at the last page put on screen.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Index 0 to 3 into fragments and into the tab bar, also used as the fragment tag, e.g. index
     * 2 is tagged "2".
     */
    private int currentIndex = 0;
    private PreferencesService mService;
    private SharedPreferences preferences;
    /**
     * Both flags mirror the "fragment2" and "fragment4" entries of the guide preferences; they are
     * cleared in memory as well as on disk so a guide is not shown again in the same session or
     * later ones.
     */
    private boolean fragment2;
    private boolean fragment4;
    /**
     * Bottom bar height in pixels, set in onCreate before initViews copies it into the bar.
     */
    private int height;
    /**
     * Login token read from the stored preferences on each onCreate; being static it can be read
     * without an instance of this activity.
     */
    public static String token;
    Fragment page1,page2,page3,page4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_home);
        }catch (Exception e){
            e.printStackTrace();
        }
        SystemUtil.setWindowStatusBarColor(HomeActivity.this,R.color.colorMain);
        ManageUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // protectApp runs only when App.flag holds -1.
        if(App.flag == -1){
            ManageUtil.protectApp(this);
        }
        try{
            mService = new PreferencesService(this);
            // Guide flags default to true, so on a fresh install every guide is pending until its
            // page is first opened.
            preferences = getSharedPreferences("com.galvevo.guide",MODE_PRIVATE);
            boolean fragment1 = preferences.getBoolean("fragment1",true);
            fragment2 = preferences.getBoolean("fragment2",true);
            fragment4 = preferences.getBoolean("fragment4",true);
            token = (String) mService.getPreferences().get("token");
            DisplayMetrics dm =new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Integer division gives one thirteenth of the screen height, e.g. a 1920 px tall
            // screen yields 147 px; this must run before initViews, which writes it into the bar's
            // layout params.
            height = dm.heightPixels/13;
            Constants.verifyStoragePermissions(this);
            Constants.createFileDirc();
            initViews();
            // setFragments needs fragmentManager and the views from initViews, because
            // restoreFragment updates the bar icons and title.
            setFragments(savedInstanceState);
            setListener();
            page1 = new FragmentPage1();
            page2 = new FragmentPage2();
            page3 = new FragmentPage3Copy();
            page4 = new FragmentPage4();
            if(fragment1){
                Bitmap bitmap = OtherUtils.readBitMap(this,R.drawable.fragment1);
                ll_guide.setImageBitmap(bitmap);
                ll_guide.setVisibility(View.VISIBLE);
                // The flag is written false right after showing, so the first-page guide appears
                // only on the first launch.
                preferences.edit().putBoolean("fragment1",false).apply();
            }
        }
        catch (Exception e){
            // Any exception during setup closes every tracked activity and sends the user to
            // LoadActivity instead of leaving a half-built screen.
            ManageUtil.finishAll();
            Intent intent = new Intent(HomeActivity.this, LoadActivity.class);
            startActivity(intent);
        }
        /**
         * 获取权限
         */
        PermissionUtils.requestPermission(this, 8, mPermissionGrant);
    }



    /**
     * 请求权限结果
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result to PermissionUtils with the same callback used for the
        // request.
        PermissionUtils.requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);

    }
    /**
     * 权限申请回调
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = (requestCode) -> {
        // Every request code falls to the default branch, so a grant triggers no follow-up work
        // here.
        switch (requestCode) {
            default:
                break;
        }
    };

    /**
     * Holds the four pages in tab order; the entry at index 2 is swapped for a new object whenever
     * the download page is shown.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private void setFragments(Bundle savedInstanceState) {
        // Must match the key written in onSaveInstanceState.
        final String CURRENT_FRAGMENT = "STATE_FRAGMENT_SHOW";
        // A bare placeholder, so the first hide in showFragment has an object before any page is
        // current.
        currentFragment = new Fragment();
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(CURRENT_FRAGMENT, 0);
            // Clears the list so it holds exactly four pages in index order, recovered by tag or
            // newly created for a page that was never added.
            fragments.removeAll(fragments);
            // Tags equal the page index assigned when a page was added, so each lookup returns the
            // page the system recreated, or null if that tab was never opened.
            Fragment page = fragmentManager.findFragmentByTag("0");
            fragments.add(page != null ? page : new FragmentPage1());
            page = fragmentManager.findFragmentByTag("1");
            fragments.add(page != null ? page : new FragmentPage2());
            page = fragmentManager.findFragmentByTag("2");
            fragments.add(page != null ? page : new FragmentPage3Copy());
            page = fragmentManager.findFragmentByTag("3");
            fragments.add(page != null ? page : new FragmentPage4());
            restoreFragment();
        } else {
            // Fresh start: currentIndex is still 0, so showFragment adds the first page.
            fragments.add(new FragmentPage1());
            fragments.add(new FragmentPage2());
            fragments.add(new FragmentPage3Copy());
            fragments.add(new FragmentPage4());
            showFragment();
        }

    }

    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always exceed the window.
     */
    private long firstTime = 0;
    /**
     * Created on the main thread, so the delayed runnables re-enable tabs on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();
                // Example: a press at time t shows the hint and stores t; a press at t+1000 is
                // within 1500 ms and exits, while one at t+2000 shows the hint again.
                if (secondTime - firstTime > 1500) {
                    ToastUtil.show(this, "再按一次退出");
                    firstTime = secondTime;// 更新firstTime
                    return true;
                } else {
                    FileDownloader.getImpl().pauseAll();
                    // Broadcasts locally to listeners of "startDownloadAll" with startORpause set
                    // to false, after pausing every FileDownloader task.
                    Intent intent = new Intent("startDownloadAll");
                    intent.putExtra("startORpause", false);
                    LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
                    ManageUtil.finishAll();
                    finish();
                    // killProcess ends the whole app process, so nothing after it runs.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
        }

        // Reached for keys other than back, letting the framework handle them.
        return super.onKeyDown(keyCode, event);
    }

    private void setListener() {
        ll_page1.setOnClickListener(this);
        ll_page2.setOnClickListener(this);
        ll_page3.setOnClickListener(this);
        ll_page4.setOnClickListener(this);
        // Search and ranking open their own activities and do not change the selected tab.
        iv_search.setOnClickListener((view)-> {
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(intent);
        });
        iv_ranking.setOnClickListener((view)-> {
            Intent intent = new Intent(HomeActivity.this, RankingActivity.class);
            startActivity(intent);
        });
    }

    private void initViews() {
        iv_search = findViewById(R.id.iv_search);
        iv_ranking = findViewById(R.id.iv_ranking);
        ll_guide = findViewById(R.id.ll_guide);
        ll_page1 = findViewById(R.id.ll_rb1);
        ll_page2 = findViewById(R.id.ll_rb2);
        ll_page3 = findViewById(R.id.ll_rb3);
        ll_page4 = findViewById(R.id.ll_rb4);
        iv_page1 = findViewById(R.id.iv_rb1);
        iv_page2 = findViewById(R.id.iv_rb2);
        iv_page3 = findViewById(R.id.iv_rb3);
        iv_page4 = findViewById(R.id.iv_rb4);
        tv_page1 = findViewById(R.id.tv_rb1);
        tv_page2 = findViewById(R.id.tv_rb2);
        tv_page3 = findViewById(R.id.tv_rb3);
        tv_page4 = findViewById(R.id.tv_rb4);
        LinearLayout ll_MainBar = findViewById(R.id.ll_MainBar);
        // Writes the computed height into the bar's existing layout params object.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ll_MainBar.getLayoutParams();
        params.height = height;
        tv_pageName = findViewById(R.id.tv_pageName);
        tv_pageName.setText("听说");
        // Tapping the guide image hides it; the same view is reused for each page's guide.
        ll_guide.setOnClickListener((view) -> {
                ll_guide.setVisibility(View.GONE);
        });
        // The first tab starts selected to match currentIndex 0; restoreFragment overrides this
        // after recreation.
        iv_page1.setSelected(true);
        tv_page1.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // Each case sets currentIndex and the bar before the shared showFragment call at the end,
        // so the index must be updated before that call.
        switch (v.getId()) {
            case R.id.ll_rb1:
                currentIndex = 0;
                // The tapped tab is disabled and a runnable re-enables it after 500 ms, ignoring
                // repeat taps on it during that time.
                ll_page1.setEnabled(false);
                mHandler.postDelayed(new SleepThread1(), 500);
                tv_pageName.setText("听说");
                iv_page1.setSelected(true);
                iv_page2.setSelected(false);
                iv_page3.setSelected(false);
                iv_page4.setSelected(false);
                tv_page1.setSelected(true);
                tv_page2.setSelected(false);
                tv_page3.setSelected(false);
                tv_page4.setSelected(false);
                break;
            case R.id.ll_rb2:
                currentIndex = 1;
                /*
                *   显示fragment2指导界面
                 */
                if(fragment2){
                    Bitmap bitmap = OtherUtils.readBitMap(this,R.drawable.fragment2);
                    ll_guide.setImageBitmap(bitmap);
                    ll_guide.setVisibility(View.VISIBLE);
                    preferences.edit().putBoolean("fragment2",false).apply();
                    fragment2 = false;
                }
                ll_page2.setEnabled(false);
                mHandler.postDelayed(new SleepThread2(), 500);
                tv_pageName.setText("词汇");
                iv_page1.setSelected(false);
                iv_page2.setSelected(true);
                iv_page3.setSelected(false);
                iv_page4.setSelected(false);
                tv_page1.setSelected(false);
                tv_page2.setSelected(true);
                tv_page3.setSelected(false);
                tv_page4.setSelected(false);
                break;
            case R.id.ll_rb3:
                currentIndex = 2;
                ll_page3.setEnabled(false);
                mHandler.postDelayed(new SleepThread3(), 500);
                tv_pageName.setText("下载");
                iv_page1.setSelected(false);
                iv_page2.setSelected(false);
                iv_page3.setSelected(true);
                iv_page4.setSelected(false);
                tv_page1.setSelected(false);
                tv_page2.setSelected(false);
                tv_page3.setSelected(true);
                tv_page4.setSelected(false);
                break;
            case R.id.ll_rb4:
                currentIndex = 3;
                /*
                 *  显示fragment4指导界面
                 */
                String type = (String) mService.getPreferences().get("type");
                // The fourth-page guide is shown only when the stored type is "3" and it has not
                // been shown yet.
                if(type.equals("3")){
                    if(fragment4){
                        Bitmap bitmap = OtherUtils.readBitMap(this,R.drawable.fragment4);
                        ll_guide.setImageBitmap(bitmap);
                        ll_guide.setVisibility(View.VISIBLE);
                        preferences.edit().putBoolean("fragment4",false).apply();
                        fragment4 = false;
                    }
                }
                ll_page4.setEnabled(false);
                mHandler.postDelayed(new SleepThread4(), 500);
                tv_pageName.setText("我的");
                iv_page1.setSelected(false);
                iv_page2.setSelected(false);
                iv_page3.setSelected(false);
                iv_page4.setSelected(true);
                tv_page1.setSelected(false);
                tv_page2.setSelected(false);
                tv_page3.setSelected(false);
                tv_page4.setSelected(true);
                break;
            default:
                break;
        }
        // Runs for every click, including ids not handled above, in which case currentIndex is
        // unchanged.
        showFragment();
    }

    private void showFragment() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The download page is replaced with a new instance every time it is selected, so it is
        // rebuilt instead of keeping its earlier state. The old one is removed with its receivers;
        // the new instance is not added yet, so it goes through the add branch below.
        if (currentIndex == 2) {
            Fragment fragment = new FragmentPage3Copy();
            if (fragments.get(2).isAdded()) transaction.remove(fragments.get(2));
            fragments.remove(2);
            fragments.add(2, fragment);
        }
        // A page not yet in the manager is added with its index as tag; an added one is only
        // shown, which keeps its state.
        if (!fragments.get(currentIndex).isAdded()) {
            transaction
                    .hide(currentFragment)
                    .add(R.id.content, fragments.get(currentIndex),
                            "" + currentIndex);
        } else {
            transaction
                    .hide(currentFragment)
                    .show(fragments.get(currentIndex));
        }
        // Updated before commit; commit is scheduled rather than run at once, but the next call
        // only needs the object reference.
        currentFragment = fragments.get(currentIndex);
        transaction.commit();
    }

    private void restoreFragment() {
        FragmentTransaction mBeginTreansaction = fragmentManager.beginTransaction();
        // Same rebuild of the download page as in showFragment, so a restored download page is
        // replaced by a fresh one.
        if (currentIndex == 2) {
            Fragment fragment = new FragmentPage3Copy();
            if (fragments.get(2).isAdded()) mBeginTreansaction.remove(fragments.get(2));
            fragments.remove(2);
            fragments.add(2, fragment);
        }
        // Only the current page is added if missing and then shown; other pages are hidden only if
        // already added, so unopened tabs stay out of the manager.
        for (int i = 0; i < fragments.size(); i++) {
            if (i == currentIndex) {
                if (!fragments.get(i).isAdded()) mBeginTreansaction.add(R.id.content, fragments.get(i), "" + i);
                mBeginTreansaction.show(fragments.get(i));
            } else if (fragments.get(i).isAdded()) {
                mBeginTreansaction.hide(fragments.get(i));
            }
        }
        mBeginTreansaction.commit();
        currentFragment = fragments.get(currentIndex);
        // The bottom bar and the title follow the restored page.
        ImageView[] icons = {iv_page1, iv_page2, iv_page3, iv_page4};
        TextView[] labels = {tv_page1, tv_page2, tv_page3, tv_page4};
        for (int i = 0; i < icons.length; i++) {
            icons[i].setSelected(i == currentIndex);
            labels[i].setSelected(i == currentIndex);
        }
        // The title array is in tab order and indexed by currentIndex, which must lie in 0 to 3.
        tv_pageName.setText(new String[]{"听说", "词汇", "下载", "我的"}[currentIndex]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected tab under the key setFragments reads back, defaulting there to 0 if
        // absent.
        outState.putInt("STATE_FRAGMENT_SHOW", currentIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Downloads are paused and DownloadService stopped whenever this activity is
            // destroyed, including recreation; failures are only printed.
            FileDownloader.getImpl().pauseAll();
            stopService(new Intent(HomeActivity.this, DownloadService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each SleepThread is a Runnable posted to mHandler, not a thread; it re-enables its tab once
     * the 500 ms delay set in onClick has passed.
     */
    class SleepThread1 implements Runnable {
        @Override
        public void run() {
            ll_page1.setEnabled(true);
        }
    }

    class SleepThread2 implements Runnable {
        @Override
        public void run() {
            ll_page2.setEnabled(true);
        }
    }

    class SleepThread3 implements Runnable {
        @Override
        public void run() {
            ll_page3.setEnabled(true);
        }
    }

    class SleepThread4 implements Runnable {
        @Override
        public void run() {
            ll_page4.setEnabled(true);
        }
    }
}
