/*
 * Tests the teacher's screens: the class ranking, a class's score charts and student ranking, one
 * student's charts, the date range checks on both chart screens, editing the teacher's classes and
 * creating student accounts. Other tests end the session part way through a flow. Helper methods
 * read chart points, take the message of the newest alert, and drive the date picker and the wheel
 * dialog through their listeners and touch events, so each test follows a teacher's taps from the
 * home screen. Server user records are set before logging in so the screens show known numbers,
 * and clearing server.tokens ends the session.
 */
package com.galvevo;

import static com.galvevo.HomeTest.home;
import static com.galvevo.HomeTest.idle;
import static com.galvevo.HomeTest.loggedOut;
import static com.galvevo.HomeTest.pull;
import static com.galvevo.HomeTest.rows;
import static com.galvevo.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galvevo.activity.CheckStudentsInfoActivity;
import com.galvevo.activity.CheckTeacherInfoActivity;
import com.galvevo.activity.CheckTheClassInfoActivity;
import com.galvevo.activity.CreateNewInfoActivity;
import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.ShowStudentChartActivity;
import com.galvevo.stub.StubServer;
import com.galvevo.view.WheelView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A teacher's class statistics, classes and student accounts. */
public class TeacherTest extends AppTestBase {

    /**
     * Y values of the first data set of the chart with that id, in entry order; the chart must
     * already have data, so callers wait for getData first.
     */
    private static List<Float> ys(Activity a, int chart) {
        List<Float> l = new ArrayList<>();
        for (Entry e : ((LineChart) a.findViewById(chart)).getData().getDataSets().get(0).getEntries()) {
            l.add(e.getY());
        }
        return l;
    }

    /**
     * Waits until an alert is showing, dismisses it and reads its message from the dismissed
     * dialog; since the wait needs a showing dialog, a later call cannot match the same one.
     */
    private static String alert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Depth-first search that collects views of the type in layout order; the children of a
     * matching view are not searched.
     */
    private static <T extends View> void find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Opens the date picker by the row, turns its year, month and day wheels to the date and confirms. */
    private static void pickDate(Activity a, int row, LocalDate d) {
        a.findViewById(row).performClick();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<NumberPicker> wheels = new ArrayList<>();
        // The picker's number wheels are found in layout order and are taken to be year, month and
        // day.
        find(root, NumberPicker.class, wheels);
        int[] v = {d.getYear(), d.getMonthValue(), d.getDayOfMonth()};
        for (int i = 0; i < 3; i++) {
            // The listener is called directly, with the wheel's current value as the old value and
            // the date's part as the new one; this call does not change the picker's own value.
            shadowOf(wheels.get(i)).getOnValueChangeListener().onValueChange(wheels.get(i), wheels.get(i).getValue(), v[i]);
        }
        List<TextView> texts = new ArrayList<>();
        find(root, TextView.class, texts);
        for (TextView t : texts) {
            // Every text view with the confirm label is clicked.
            if (t.getText().toString().equals("确定")) {
                t.performClick();
            }
        }
    }

    /** Scrolls a wheel of the open bottom dialog to the item and lets go. */
    private static void wheel(int id, int index) {
        // Lets the dialog lay out first, so the item height read below is not zero.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        WheelView w = ShadowDialog.getLatestDialog().findViewById(id);
        // The scroll offset is the index times the height of the first item; for example, index 4
        // with 40 px items scrolls to 160 px.
        w.scrollTo(0, index * ((ViewGroup) w.getChildAt(0)).getChildAt(0).getHeight());
        // A lone ACTION_UP ends the touch as a lifted finger would, and the idle that follows lets
        // the wheel act on it.
        w.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Confirms the newest dialog through its tv_sure view.
     */
    private static void sure() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
    }

    /**
     * Logs the user in and opens the Mine tab, which holds the teacher's class and account
     * entries.
     */
    private static HomeActivity mineTab(String user) {
        HomeActivity home = home(user);
        home.findViewById(R.id.ll_rb4).performClick();
        idle();
        return home;
    }

    @Test
    public void classListClassChartsStudentRankingAndStudentCharts() {
        // With two classes the class list has three rows, and with the default single class it has
        // two, so classes start at position 1.
        server.user("teacher01").classa = "[{\"banji\":\"文3班\",\"nianji\":\"高三\"},{\"banji\":\"理1班\",\"nianji\":\"高二\"}]";
        // 3,720,000 ms is 62 minutes, the 1时2分 that the student detail is expected to end with.
        server.user("student02").studyMs = 3720_000;
        HomeActivity home = home("teacher01");
        assertEquals("查看学生", text(home, R.id.btn_checkThisWeek));
        home.findViewById(R.id.btn_checkThisWeek).performClick();
        CheckStudentsInfoActivity classes = next(home, CheckStudentsInfoActivity.class);
        ListView lv = classes.findViewById(R.id.lv_ranking_class);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        assertTrue(rows(lv), rows(lv).matches(".*高三\\|文\\|3班\\|平均分:44\\|最高分:48\\|.*高二\\|理\\|1班\\|.*"));

        // Position 2 is the second class, which has no practice data and brings up an alert.
        lv.performItemClick(null, 2, 0);
        CheckTheClassInfoActivity empty = next(classes, CheckTheClassInfoActivity.class);
        assertEquals("时间太遥远，模糊了记忆:没有练习数据。", alert());
        empty.finish();

        lv.performItemClick(null, 1, 0);
        CheckTheClassInfoActivity cls = next(classes, CheckTheClassInfoActivity.class);
        assertEquals("高三文3班", text(cls, R.id.tv_pageName));
        waitFor(() -> ((LineChart) cls.findViewById(R.id.lineChartWeekScore)).getData() != null);
        assertEquals("[36.0, 26.0, 44.0, 14.0]", ys(cls, R.id.lineChartPartAll).toString());
        assertEquals("[12.0, 15.0, 15.5, 16.0]", ys(cls, R.id.lineChartPartA).toString());
        assertEquals("[1.0, 1.0, 2.0, 2.0]", ys(cls, R.id.lineChartWeekScore).toString());
        assertEquals("所选时间段套题平均分:29.7", text(cls, R.id.tv_partAll));

        // Starting the range yesterday leaves only the last two of the four points.
        pickDate(cls, R.id.ll_startTime, LocalDate.now().minusDays(1));
        waitFor(() -> ys(cls, R.id.lineChartPartAll).size() == 2);
        assertEquals("[44.0, 14.0]", ys(cls, R.id.lineChartPartAll).toString());

        cls.findViewById(R.id.tv_byScore).performClick();
        ListView students = cls.findViewById(R.id.lv_students_ranking);
        waitFor(() -> students.getAdapter() != null);
        assertTrue(rows(students), rows(students).matches(".*小红\\|.*16分\\|.*小明\\|.*12分\\|"));
        // The adapter is kept so the second click can be awaited by a change of adapter identity,
        // not by content.
        Object byScore = students.getAdapter();
        cls.findViewById(R.id.tv_byScore).performClick();
        waitFor(() -> students.getAdapter() != byScore);
        // The second click gives the other order.
        assertTrue(rows(students), rows(students).matches(".*小明\\|.*小红\\|.*"));

        // Position 2 is the second student in the current order.
        students.performItemClick(null, 2, 0);
        ShowStudentChartActivity one = next(cls, ShowStudentChartActivity.class);
        assertEquals("小红", text(one, R.id.tv_pageName));
        waitFor(() -> ((LineChart) one.findViewById(R.id.lineChartPartAll)).getData() != null);
        assertEquals("[26.0, 48.0, 16.0]", ys(one, R.id.lineChartPartAll).toString());
        assertEquals("[15.0, 17.0, 16.0]", ys(one, R.id.lineChartPartA).toString());
        // Tapping tv_sss is expected to reveal the student's detail text.
        one.findViewById(R.id.tv_sss).performClick();
        assertEquals(View.VISIBLE, one.findViewById(R.id.tv_studentDetail).getVisibility());
        assertTrue(text(one, R.id.tv_studentDetail), text(one, R.id.tv_studentDetail).contains("最近练习次数：3次"));
        assertTrue(text(one, R.id.tv_studentDetail), text(one, R.id.tv_studentDetail).endsWith("练习总时长：1时2分"));
    }

    @Test
    public void aTapDuringARefreshAndAnEndedSessionOnTheRankingLeaveNoScreenStuck() {
        HomeActivity home = home("teacher01");
        home.findViewById(R.id.btn_checkThisWeek).performClick();
        CheckStudentsInfoActivity classes = next(home, CheckStudentsInfoActivity.class);
        ListView lv = classes.findViewById(R.id.lv_ranking_class);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        // Pulls to refresh and taps a row while that refresh runs; the class screen must still
        // open and load its charts.
        pull(lv);
        lv.performItemClick(null, 1, 0);
        CheckTheClassInfoActivity cls = next(classes, CheckTheClassInfoActivity.class);
        waitFor(() -> ((LineChart) cls.findViewById(R.id.lineChartPartAll)).getData() != null);

        server.tokens.clear();
        // With the session ended, the ranking request shows a spinner that must go away once the
        // refusal arrives.
        cls.findViewById(R.id.tv_byScore).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        waitFor(() -> !spinner.isShowing());
    }

    @Test
    public void chartDateRangeChecks() {
        HomeActivity home = home("teacher01");
        home.findViewById(R.id.btn_checkThisWeek).performClick();
        CheckStudentsInfoActivity classes = next(home, CheckStudentsInfoActivity.class);
        ListView lv = classes.findViewById(R.id.lv_ranking_class);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        lv.performItemClick(null, 1, 0);
        CheckTheClassInfoActivity cls = next(classes, CheckTheClassInfoActivity.class);
        waitFor(() -> ((LineChart) cls.findViewById(R.id.lineChartPartAll)).getData() != null);

        // Forty days back exceeds the 30-day limit; then a start of yesterday with an end two days
        // ago puts the end before the start.
        pickDate(cls, R.id.ll_startTime, LocalDate.now().minusDays(40));
        assertEquals("时间段跨度不支持超过30天，目前支持最多显示30天的数据。", alert());
        pickDate(cls, R.id.ll_startTime, LocalDate.now().minusDays(1));
        pickDate(cls, R.id.ll_endTime, LocalDate.now().minusDays(2));
        assertEquals("所选的“结束时间”必须大于“开始时间”。", alert());

        cls.findViewById(R.id.tv_byScore).performClick();
        ListView students = cls.findViewById(R.id.lv_students_ranking);
        waitFor(() -> students.getAdapter() != null);
        students.performItemClick(null, 1, 0);
        ShowStudentChartActivity one = next(cls, ShowStudentChartActivity.class);
        waitFor(() -> ((LineChart) one.findViewById(R.id.lineChartPartAll)).getData() != null);
        // On the student screen 31 days back is already refused; then an end 40 days back falls
        // before the start.
        pickDate(one, R.id.ll_startTime, LocalDate.now().minusDays(31));
        assertEquals("时间段跨度不支持超过30天，目前支持最多显示30天的数据。", alert());
        pickDate(one, R.id.ll_endTime, LocalDate.now().minusDays(40));
        assertEquals("所选的“结束时间”必须大于“开始时间”。", alert());
    }

    @Test
    public void teacherClassesAddedRepeatRefusedRemovedAndSaved() {
        HomeActivity home = mineTab("teacher01");
        assertEquals("教师认证", text(home, R.id.tv_userInfo));
        home.findViewById(R.id.ll_education).performClick();
        CheckTeacherInfoActivity t = next(home, CheckTeacherInfoActivity.class);
        assertEquals("王老师", text(t, R.id.tv_after_nicName));
        ListView lv = t.findViewById(R.id.lv_select_class);
        // The teacher starts with one class.
        assertEquals("高三|文|3班|", rows(lv));

        // The wheels' default choice is added, and the same choice added a second time is refused
        // with a toast.
        t.findViewById(R.id.btn_addClass).performClick();
        sure();
        t.findViewById(R.id.btn_addClass).performClick();
        sure();
        assertEquals("该班级已经被选择", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btn_addClass).performClick();
        // Wheel indices 0, 2 and 4 give the third row, 高一|理|5班.
        wheel(R.id.wv_grade, 0);
        wheel(R.id.wv_type, 2);
        wheel(R.id.wv_class, 4);
        sure();
        assertEquals("高三|文|3班|高二|文|3班|高一|理|5班|", rows(lv));

        // Deletes the first class through a row built by the adapter, then confirms in the alert.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_deleteClass).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals("高二|文|3班|高一|理|5班|", rows(lv));

        t.findViewById(R.id.btn_commitNew).performClick();
        waitFor(() -> "班级信息已更新".equals(ShadowToast.getTextOfLatestToast()));
        // The saved classes reach the server as grade and class JSON, and the same string is
        // copied into the app's user data.
        assertEquals("[{\"banji\":\"文3班\",\"nianji\":\"高二\"},{\"banji\":\"理5班\",\"nianji\":\"高一\"}]", server.user("teacher01").classa);
        assertEquals(server.user("teacher01").classa, app().getUserData().get("classa"));

        // Removing the last two classes shows the tips view, and saving an empty list is refused.
        for (int i = 0; i < 2; i++) {
            lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_deleteClass).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_positive).performClick();
        }
        assertEquals(View.VISIBLE, t.findViewById(R.id.ll_tips_select).getVisibility());
        t.findViewById(R.id.btn_commitNew).performClick();
        assertEquals("请至少选择或保留一个班级", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createStudentAccountsAndCopyThem() {
        HomeActivity home = mineTab("teacher01");
        assertEquals("创建账号", text(home, R.id.textView2));
        home.findViewById(R.id.ll_myIntegral).performClick();
        CreateNewInfoActivity c = next(home, CreateNewInfoActivity.class);
        waitFor(() -> c.findViewById(R.id.ll_tips_no).getVisibility() == View.VISIBLE);
        // Creating an account with no class picked is refused.
        c.findViewById(R.id.btn_createNow).performClick();
        assertEquals("请选择班级信息", ShadowToast.getTextOfLatestToast());

        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first pick uses the wheels' defaults; the second sets the wheels as in the
        // class-editing test.
        String[][] picks = {{"高二", "文3班"}, {"高一", "理5班"}};
        for (String[] pick : picks) {
            c.findViewById(R.id.ll_select_class).performClick();
            if (pick[0].equals("高一")) {
                wheel(R.id.wv_grade, 0);
                wheel(R.id.wv_type, 2);
                wheel(R.id.wv_class, 4);
            }
            sure();
            // The current alert is kept so the wait below sees a new one once the account has been
            // made.
            Dialog before = ShadowAlertDialog.getLatestAlertDialog();
            c.findViewById(R.id.btn_createNow).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            StubServer.User made = null;
            // Takes a server user whose creator id is 2001 as the account just made.
            for (StubServer.User u : server.users.values()) {
                if (u.creator.equals("2001")) {
                    made = u;
                }
            }
            assertEquals(pick[0] + pick[1], made.gradea + made.classa);
            assertEquals("账号：" + made.username, text(c, R.id.tv_account));
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_copy).performClick();
            // Copy puts the username and the password on the clipboard, one per line.
            assertEquals(made.username + "\n" + made.password, clip.getText().toString());
        }
        // Two accounts made out of fifty leave 48.
        assertTrue(text(c, R.id.tv_tipsL), text(c, R.id.tv_tipsL).endsWith("账号总数50个,剩余48个"));
    }

    @Test
    public void endedSessionGoesToLogin() {
        HomeActivity home = mineTab("teacher01");
        home.findViewById(R.id.ll_myIntegral).performClick();
        CreateNewInfoActivity c = next(home, CreateNewInfoActivity.class);
        waitFor(() -> c.findViewById(R.id.ll_tips_no).getVisibility() == View.VISIBLE);
        // Ending the session before a class is picked and an account created sends the create
        // screen to log-in.
        server.tokens.clear();
        c.findViewById(R.id.ll_select_class).performClick();
        sure();
        c.findViewById(R.id.btn_createNow).performClick();
        loggedOut(c);

        HomeActivity home2 = home("teacher01");
        // The same check for the class ranking opened from home.
        server.tokens.clear();
        home2.findViewById(R.id.btn_checkThisWeek).performClick();
        loggedOut(next(home2, CheckStudentsInfoActivity.class));
    }
}
