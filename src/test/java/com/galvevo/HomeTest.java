/*
 * Tests of the home screen, its tabs and first-run tips, the ranking screen for students and
 * teachers, and the week statistics charts, all driven against the fake server held by the base
 * class. Static helpers read widget texts, flatten every row of a list into one '|'-separated
 * string and fake a pull-down gesture. They also find the next started screen while skipping
 * permission requests, and remove one user's sheets from the server. Several tests change the
 * server's state, by clearing its tokens or dropping a user, and then pull to refresh so the
 * screen fetches again and the change becomes visible.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.RankingActivity;
import com.galvevo.activity.SearchActivity;
import com.galvevo.activity.StatisticsActivity;
import com.galvevo.service.PreferencesService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Home tab 1, the rankings and the week statistics. */
public class HomeTest extends AppTestBase {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, permission requests aside. */
    static Intent started(Activity a) {
        // Robolectric records permission requests as started activities with the
        // request-permissions action, so these are skipped; the method returns null when no other
        // screen was started.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    static String startedClass(Activity a) {
        return started(a).getComponent().getClassName();
    }

    /** The texts of all rows the list's adapter holds. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            collect(lv.getAdapter().getView(i, null, lv), sb);
        }
        return sb.toString();
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text followed by '|', so an
     * empty TextView adds a lone '|' (as in "16分||"). Buttons count as TextViews, and other views
     * such as images add nothing.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** A finger pulling the view down and letting go. */
    static void pull(View v) {
        // Pending main-looper work up to 100 ms is run first, so the view is laid out and idle
        // before the gesture begins.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y = 5 and then moves in 16 steps of 50 px to y = 800, with each
        // event's time offset by its y value; it lifts at 900 ms. All events share the same down
        // time t, so they form one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        for (int y = 50; y <= 800; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    /** Waits for log-in to open, and for it to find the session ended. */
    static void loggedOut(Activity from) {
        next(from, LoginActivity.class);
        // Log-in may open before it clears the stored token, so the test also waits for the token
        // preference to become an empty string.
        waitFor(() -> "".equals(new PreferencesService(app()).getPreferences().get("token")));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Entry> points(Activity a, int chart) {
        // The first data set of the chart is read; each chart is expected to hold one line.
        return ((LineChart) a.findViewById(chart)).getData().getDataSets().get(0).getEntries();
    }

    private static void drop(String userId) {
        // Locked on the server object so the removal does not interleave with other code locking
        // it; every sheet of that user goes, so a refreshed ranking or statistics request no
        // longer counts them.
        synchronized (server) {
            server.sheets.values().removeIf(s -> s.user.equals(userId));
        }
    }

    private static View popup(Activity a, int button) {
        // The popup opened last by the shadow application is the one the preceding click showed.
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        return p.getContentView().findViewById(button);
    }

    @Test
    public void homeComesBackOnItsTabWhenTheSystemRecreatesIt() {
        HomeActivity first = home("student01");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup();
        c.get().findViewById(R.id.ll_rb2).performClick();
        idle();
        c.recreate();
        idle();
        HomeActivity home = c.get();
        assertEquals("词汇", text(home, R.id.tv_pageName));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1").isVisible());
        assertFalse(home.getSupportFragmentManager().findFragmentByTag("0").isVisible());
    }

    @Test
    public void homeTabShowsRankingPreviewAdsAndRefreshes() {
        HomeActivity home = home("student01");
        waitFor(() -> text(home, R.id.tv_myRanking_today).equals("2"));
        assertEquals("你在高三排名第2名!", text(home, R.id.tv_planRec_today));
        ListView lv = home.findViewById(R.id.lv_ranking_home);
        assertTrue(rows(lv), rows(lv).matches("小红\\|第一中学\\|16分\\|\\|小明\\|第一中学\\|12分\\|"));

        RollPagerView ads = home.findViewById(R.id.vp_adv);
        ViewPager pager = ads.getViewPager();
        waitFor(() -> ads.getVisibility() == View.VISIBLE && pager.getChildCount() > 1);
        // Collected into a set because the pager can hold more children than there are ads, and
        // repeated links collapse into one entry.
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent web = started(home);
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            urls.add(web.getDataString());
        }
        assertEquals(new HashSet<>(Arrays.asList("https://edu.example/pub/ad?id=1", "https://edu.example/pub/ad?id=2")), urls);

        drop("1002");
        pull(home.findViewById(R.id.sv_sv));
        waitFor(() -> text(home, R.id.tv_myRanking_today).equals("1"));
        assertFalse(rows(lv).contains("小红"));
    }

    @Test
    public void firstRunTipsTabsIconsAndBackKey() {
        HomeActivity home = home("student01");
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.iv_updateCancel).performClick();
        assertFalse(tips.isShowing());
        View guide = home.findViewById(R.id.ll_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        int[] tabs = {R.id.ll_rb2, R.id.ll_rb3, R.id.ll_rb4, R.id.ll_rb1};
        String[] names = {"词汇", "下载", "我的", "听说"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(names[i], text(home, R.id.tv_pageName));
            // Fragment tags are tab indexes starting at 0, so the clicks in the order tab 2, 3, 4,
            // 1 show the tags (i + 1) % 4, that is 1, 2, 3 and finally 0.
            assertTrue(names[i], home.getSupportFragmentManager().findFragmentByTag("" + (i + 1) % 4).isVisible());
            // The guide overlay appears on the first visit to the second and fourth tabs only (i =
            // 0 and i = 2).
            assertEquals(i % 2 == 0 ? View.VISIBLE : View.GONE, guide.getVisibility());
            guide.performClick();
        }

        home.findViewById(R.id.iv_search).performClick();
        assertEquals(SearchActivity.class.getName(), startedClass(home));
        home.findViewById(R.id.iv_ranking).performClick();
        assertEquals(RankingActivity.class.getName(), startedClass(home));
        home.findViewById(R.id.tv_check_more).performClick();
        assertEquals(RankingActivity.class.getName(), startedClass(home));

        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // A single back press only shows the toast and leaves the screen open.
        assertFalse(home.isFinishing());

        int shown = ShadowDialog.getShownDialogs().size();
        HomeActivity again = next(startApp(), HomeActivity.class);
        waitFor(() -> text(again, R.id.tv_myRanking_today).equals("2"));
        // An unchanged count of shown dialogs proves the tips dialog is not shown on the second
        // run, and the guide stays hidden too.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, again.findViewById(R.id.ll_guide).getVisibility());
    }

    @Test
    public void endedSessionGoesToLogin() {
        HomeActivity home = home("student01");
        waitFor(() -> text(home, R.id.tv_myRanking_today).equals("2"));
        server.tokens.clear();
        pull(home.findViewById(R.id.sv_sv));
        loggedOut(home);

        HomeActivity home2 = home("student01");
        home2.findViewById(R.id.iv_ranking).performClick();
        RankingActivity r = next(home2, RankingActivity.class);
        waitFor(() -> text(r, R.id.tv_myRanking).equals("2"));
        server.tokens.clear();
        pull(r.findViewById(R.id.lv_ranking));
        loggedOut(r);
    }

    @Test
    public void studentRankingByDayWeekMonthWithOwnRowAndBackgrounds() {
        HomeActivity home = home("student01");
        home.findViewById(R.id.iv_ranking).performClick();
        RankingActivity r = next(home, RankingActivity.class);
        waitFor(() -> text(r, R.id.tv_myRanking).equals("2"));
        assertEquals("高三日排行", text(r, R.id.tv_dayOrWeek));
        assertEquals("小明", text(r, R.id.tv_myNicName));
        assertEquals("12分", text(r, R.id.tv_myScore));
        assertEquals("你在高三排名第2名", text(r, R.id.tv_tips));
        ListView lv = r.findViewById(R.id.lv_ranking);
        assertTrue(rows(lv), rows(lv).contains("小红|第一中学|16分||小明|第一中学|12分|"));
        ImageView top = r.findViewById(R.id.iv_adv), down = r.findViewById(R.id.iv_down);
        waitFor(() -> top.getDrawable() != null && down.getDrawable() != null);

        r.findViewById(R.id.rl_dayOrWeek).performClick();
        assertEquals("高三周排行", ((TextView) popup(r, R.id.btn_weekRanking)).getText().toString());
        popup(r, R.id.btn_weekRanking).performClick();
        waitFor(() -> text(r, R.id.tv_myScore).equals("88分"));
        assertEquals("高三周排行", text(r, R.id.tv_dayOrWeek));
        assertTrue(rows(lv), rows(lv).contains("小红|第一中学|90分||小明|第一中学|88分|"));

        // The month list is detected by the adapter being replaced, because its rows may read the
        // same as the week's.
        Object week = lv.getAdapter();
        r.findViewById(R.id.rl_dayOrWeek).performClick();
        popup(r, R.id.btn_monthRanking).performClick();
        waitFor(() -> lv.getAdapter() != week);
        assertEquals("高三月排行", text(r, R.id.tv_dayOrWeek));
        assertTrue(rows(lv).contains("小明"));

        drop("1002");
        pull(lv);
        waitFor(() -> text(r, R.id.tv_myRanking).equals("1"));
        assertFalse(rows(lv).contains("小红"));
    }

    @Test
    public void teacherRankingByGrade() {
        HomeActivity home = home("teacher01");
        home.findViewById(R.id.tv_check_more).performClick();
        RankingActivity r = next(home, RankingActivity.class);
        waitFor(() -> text(r, R.id.tv_myScore).equals("满分"));
        assertEquals("王老师", text(r, R.id.tv_myNicName));
        assertEquals("深藏功与名，桃李芬芳", text(r, R.id.tv_tips));

        r.findViewById(R.id.ll_grade).performClick();
        popup(r, R.id.btn_two).performClick();
        waitFor(() -> r.findViewById(R.id.ll_bgTips).getVisibility() == View.VISIBLE);
        assertEquals("高二", text(r, R.id.tv_grade));

        r.findViewById(R.id.ll_grade).performClick();
        popup(r, R.id.btn_three).performClick();
        ListView lv = r.findViewById(R.id.lv_ranking);
        waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertTrue(rows(lv), rows(lv).contains("小红|第一中学|16分||小明|第一中学|12分|"));
    }

    @Test
    public void weekStatisticsOnTwoChartsOrNoDataDialog() {
        HomeActivity home = home("student01");
        home.findViewById(R.id.btn_checkThisWeek).performClick();
        StatisticsActivity s = next(home, StatisticsActivity.class);
        waitFor(() -> ((LineChart) s.findViewById(R.id.lineChartWeekScore)).getData() != null);
        List<Entry> scores = points(s, R.id.lineChartWeekScore), ranks = points(s, R.id.lineChartRanking);
        assertEquals(7, scores.size());
        assertEquals(12f, scores.get(6).getY(), 0);
        assertEquals(40f, scores.get(5).getY(), 0);
        assertEquals(2f, ranks.get(6).getY(), 0);
        assertEquals(2f, ranks.get(5).getY(), 0);

        // With the student's sheets removed, the statistics screen shows its no-data dialog and
        // leaves the chart without data.
        drop("1001");
        home.findViewById(R.id.btn_checkThisWeek).performClick();
        StatisticsActivity none = next(home, StatisticsActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("没有数据..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((LineChart) none.findViewById(R.id.lineChartWeekScore)).getData() == null);
    }
}
