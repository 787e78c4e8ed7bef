/*
 * Robolectric tests that drive the Mine tab of the home screen and the screens its rows open,
 * against the stub server held in server. Most tests open the tab through mine, which stores the
 * home activity in the home field; started, mallOpened and opens then read what that activity
 * launched. Tests that change server.update do so before mine runs, because the tab reads version
 * and mall state while it opens. Assertions cover texts, toasts, dialogs, the local sign table and
 * the server's records. started consumes the intents it inspects, so the order of checks matters.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.activity.AboutAppActivity;
import com.galvevo.activity.CheckStudentsInfoActivity;
import com.galvevo.activity.CheckTeacherInfoActivity;
import com.galvevo.activity.CreateNewInfoActivity;
import com.galvevo.activity.CustomerServiceActivity;
import com.galvevo.activity.FeedbackActivity;
import com.galvevo.activity.HelpActivity;
import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PersonalActivity;
import com.galvevo.activity.ResetPWActivity;
import com.galvevo.activity.SignActivity;
import com.galvevo.activity.TapeManagerActivityCopy;
import com.galvevo.activity.TmallActivity;
import com.galvevo.activity.UserDataActivity;
import com.galvevo.activity.WebActivity;
import com.galvevo.adapter.CalendarAdapter;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.util.HttpUtils;
import com.galvevo.view.SignView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Calendar;

/** The Mine tab (FragmentPage4) and the screens its rows open. */
public class MineTest extends AppTestBase {
    /**
     * Set by mine and read by started, mallOpened and opens; those helpers need mine to have run
     * first in the same test.
     */
    private FragmentActivity home;

    /** Logs in from a stored session, opens the Mine tab and returns its view. */
    private View mine(String user) {
        home = home(user);
        home.findViewById(R.id.ll_rb4).performClick();
        // The fragment is polled for under tag "3" because it may not be attached when the click
        // returns; calling getView on a null lookup would fail.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("3") != null);
        return home.getSupportFragmentManager().findFragmentByTag("3").getView();
    }

    private static String text(View v, int id) {
        // Casts the found view to TextView, so the id must name a TextView or a subclass such as
        // the sign button.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void sign(View tab) {
        tab.findViewById(R.id.btn_sign).performClick();
        // Returns only once the button reports enabled again; the assertions after each sign read
        // the tab at that point.
        waitFor(() -> tab.findViewById(R.id.btn_sign).isEnabled());
    }

    /** Waits for the update check, which a newer version on the server marks with the badge. */
    private static void newerVersionSeen(View tab) {
        waitFor(() -> tab.findViewById(R.id.iv_checkVersion).getVisibility() == View.VISIBLE);
    }

    /** The mall opens once the update check has said it is offered; until then a tap only shows a note. */
    private TmallActivity mallOpened(View tab) {
        // A one-element array lets the lambda store the intent it found, since captured locals
        // must be effectively final.
        Intent[] mall = new Intent[1];
        waitFor(() -> {
            // Clicks again on each poll because a tap made before the update check has answered
            // starts nothing; the loop ends on the first tap that starts an activity with a
            // component.
            tab.findViewById(R.id.ll_mall).performClick();
            return (mall[0] = started()) != null;
        });
        assertEquals(TmallActivity.class.getName(), mall[0].getComponent().getClassName());
        return launch(mall[0]);
    }

    /** The next screen the home screen started, permission requests aside. */
    private Intent started() {
        Intent i = shadowOf(home).getNextStartedActivity();
        // Recurses past intents with no component, such as permission requests, and returns null
        // once the queue is empty.
        return i == null || i.getComponent() != null ? i : started();
    }

    @Test
    public void signInGivesPointsOnceThenShowsTheMonthsSignedDays() {
        View tab = mine("student01");
        // The first sign adds 5 points, so 25 on both the tab and the server means the user had 20
        // before it.
        assertEquals("签到", text(tab, R.id.btn_sign));
        sign(tab);
        assertEquals("+5积分", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_num_gold));
        assertEquals("25", text(tab, R.id.tv_gold));
        assertEquals("已签到", text(tab, R.id.btn_sign));
        assertEquals(25, server.user("student01").jifen);

        // A second sign on the same day is refused with a toast, and the server's points stay at
        // 25; the latest popup is then read as the sign calendar.
        sign(tab);
        assertEquals("今天已经签到过了", ShadowToast.getTextOfLatestToast());
        assertEquals(25, server.user("student01").jifen);
        View pop = shadowOf(app()).getLatestPopupWindow().getContentView();
        // The calendar adapter is read by reflection from the field named adapter; getType is
        // indexed from 0 while days start at 1, so day 1 maps to index 0.
        CalendarAdapter days = ReflectionHelpers.getField(pop.findViewById(R.id.activity_main_cv), "adapter");
        LocalDate today = LocalDate.now();
        // Every day of the current month must be SIGNED exactly when the server holds a sign for
        // that date.
        for (int d = 1; d <= today.lengthOfMonth(); d++) {
            boolean signed = server.user("student01").signs.contains(today.withDayOfMonth(d));
            assertEquals("day " + d, signed ? SignView.DayType.SIGNED : SignView.DayType.UNSIGNED, days.getType(d - 1));
        }
    }

    @Test
    public void aNewMonthClearsLastMonthsSigns() {
        SQLiteDatabase db = new SqlDBHelper(app()).getWritableDatabase();
        // Seeds one sign row with a non-zero flag before the app opens.
        db.execSQL("insert into sign (date, flag) values (?, ?)", new Object[]{5, 5});
        db.close();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Stores the previous month: (month + 11) % 12 turns January (0) into December (11) and
        // any other month into month - 1.
        app().getSharedPreferences("com.muco.jifen", Context.MODE_PRIVATE).edit().putInt("month", (month + 11) % 12).commit();
        mine("student01");
        db = new SqlDBHelper(app()).getReadableDatabase();
        // After the month change the table must hold one row per day of the current month, all
        // with flag 0, so the seeded row no longer counts as signed.
        assertEquals(LocalDate.now().lengthOfMonth(), db.rawQuery("select * from sign", null).getCount());
        assertEquals(0, db.rawQuery("select * from sign where flag != 0", null).getCount());
        db.close();
    }

    @Test
    public void signWithAnEndedSessionGoesToLogin() {
        View tab = mine("student01");
        // Clearing the server's tokens ends the stored session, so the sign request must send the
        // user to LoginActivity.
        server.tokens.clear();
        tab.findViewById(R.id.btn_sign).performClick();
        next(home, LoginActivity.class);
    }

    @Test
    public void pointsHistoryListsEachSign() {
        session("student01");
        // Launched directly with the integral extra; the header must show this value of 20.
        Activity a = launch(new Intent(app(), SignActivity.class).putExtra("integral", "20"));
        ListView list = a.findViewById(R.id.lv_sign);
        waitFor(() -> list.getAdapter() != null);
        String shown = texts(a);
        assertTrue(shown, shown.contains("已有20积分"));
        // Expects entries for yesterday and the day before, with dates in LocalDate's ISO form and
        // 5 points each.
        for (int d = 1; d <= 2; d++) {
            assertTrue(shown, shown.contains("签到积分 | " + LocalDate.now().minusDays(d) + " | +5分"));
        }
    }

    @Test
    public void mallsCloseLinkReturnsAndPointsAreReadAgain() throws Exception {
        View tab = mine("student01");
        TmallActivity mall = mallOpened(tab);
        WebView web = mall.findViewById(R.id.webView);
        // Loads the mall's last URL over HTTP with &buy=1 appended, which assumes the URL already
        // has a query string; the purchase then happens on the server without the WebView.
        String page = HttpUtils.isToString(HttpUtils.get(shadowOf(web).getLastLoadedUrl() + "&buy=1"));
        assertTrue(page, page.contains("兑换成功"));

        // Calls closeWeb on the object registered under that JavaScript name by reflection, as a
        // page script would; setAccessible allows the call even if that class is not public.
        Object js = shadowOf(web).getJavascriptInterface("closeWeb");
        Method close = js.getClass().getMethod("closeWeb");
        close.setAccessible(true);
        close.invoke(js);
        assertTrue(mall.isFinishing());
        // Robolectric does not pass results back by itself, so the mall's result code and intent
        // are delivered to home against the intent home started for it.
        shadowOf(home).receiveResult(shadowOf(home).peekNextStartedActivityForResult().intent,
                shadowOf(mall).getResultCode(), shadowOf(mall).getResultIntent());
        // The tab must read the points again after the purchase and show 10.
        waitFor(() -> text(tab, R.id.tv_gold).equals("10"));

        // The mall is already offered at this point, so one tap opens it; the back key must finish
        // it with RESULT_OK.
        tab.findViewById(R.id.ll_mall).performClick();
        mall = next(home, TmallActivity.class);
        mall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(mall).getResultCode());
    }

    @Test
    public void mallStaysShutWhenNotOffered() {
        // A newer version whose update data turns the mall off; waiting for the badge ensures the
        // check has answered before the tap.
        server.update.put("new_version", "1.0.1");
        server.update.put("isShowMall", false);
        View tab = mine("student01");
        newerVersionSeen(tab);
        tab.findViewById(R.id.ll_mall).performClick();
        assertEquals("积分商城尚在筹备中，敬请期待！", ShadowToast.getTextOfLatestToast());
        // The tap must start no activity with a component.
        assertEquals(null, started());
    }

    @Test
    public void helpArticlesAndCustomerService() {
        View tab = mine("student01");
        tab.findViewById(R.id.ll_help).performClick();
        HelpActivity help = next(home, HelpActivity.class);
        ListView list = help.findViewById(R.id.lv_help);
        waitFor(() -> list.getAdapter() != null);
        // The help list holds three articles; the first and the last are opened, and each article
        // screen must show its own title.
        assertEquals(3, list.getAdapter().getCount());
        for (int i : new int[]{0, 2}) {
            shadowOf(list).performItemClick(i);
            WebActivity article = next(help, WebActivity.class);
            String shown = texts(article);
            assertTrue(shown, shown.contains(i == 0 ? "如何下载试题 | " : "忘记密码怎么办 | "));
        }
        help.findViewById(R.id.iv_customer_service).performClick();
        CustomerServiceActivity service = next(help, CustomerServiceActivity.class);
        service.findViewById(R.id.iv_songsong).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping the avatar must show a dialog whose large image has a drawable.
        assertTrue(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_bigHeadPic)).getDrawable() != null);
    }

    @Test
    public void helpWithAnEndedSessionGoesToLogin() {
        View tab = mine("student01");
        server.tokens.clear();
        tab.findViewById(R.id.ll_help).performClick();
        // The help screen opens first, and it, not home, must start login once the ended session
        // is found.
        next(next(home, HelpActivity.class), LoginActivity.class);
    }

    @Test
    public void feedbackOf10To200CharactersIsSentWithTheDevice() {
        View tab = mine("student01");
        tab.findViewById(R.id.ll_feedback).performClick();
        FeedbackActivity fb = next(home, FeedbackActivity.class);
        EditText content = fb.findViewById(R.id.et_feedbackContent);
        // Both inputs must be refused. The first is 11 characters untrimmed and 7 trimmed, so
        // refusing it shows the bound is checked after trimming. The second is 201 copies of one
        // character, built by replacing 201 null characters.
        for (String bad : new String[]{"  太短了 123  ", new String(new char[201]).replace('\0', '长')}) {
            content.setText(bad);
            fb.findViewById(R.id.btn_commitFB).performClick();
            assertEquals("请进行详细描述，字符长度（10~200）", ShadowToast.getTextOfLatestToast());
        }
        // 11 characters, inside the 10 to 200 range, so it is sent and the screen finishes.
        content.setText("希望增加更多的模拟试题");
        fb.findViewById(R.id.btn_commitFB).performClick();
        waitFor(fb::isFinishing);
        assertEquals(1, server.feedback.size());
        // The server stores the user, the text, the device model and app version 1.0.0 in one
        // string; only the start and end are asserted, so the model's value is not fixed.
        assertTrue(server.feedback.get(0), server.feedback.get(0).startsWith("student01: 希望增加更多的模拟试题----手机型号:"));
        assertTrue(server.feedback.get(0), server.feedback.get(0).endsWith("软件版本:1.0.0"));
    }

    @Test
    public void aboutShowsTheNewerVersionAndItsLog() {
        // 1.0.1 is newer than the running 1.0.0, so the tab must show the badge and the about
        // screen must list the new version and its log.
        server.update.put("new_version", "1.0.1");
        View tab = mine("student01");
        newerVersionSeen(tab);
        tab.findViewById(R.id.ll_aboutApp).performClick();
        String shown = texts(next(home, AboutAppActivity.class));
        assertTrue(shown, shown.contains("当前版本 V1.0.0 | 发现新版本 | 1. 优化听说练习体验"));
    }

    @Test
    public void aboutWithoutNewerVersionShowsNoBadge() {
        View tab = mine("student01");
        // mallOpened returns only after the update check has answered, so the GONE badge checked
        // next is the result of that check and not just the state before it.
        mallOpened(tab);
        assertEquals(View.GONE, tab.findViewById(R.id.iv_checkVersion).getVisibility());
        tab.findViewById(R.id.ll_aboutApp).performClick();
        assertTrue(texts(next(home, AboutAppActivity.class)).contains("已是最新版本"));
    }

    /** The start with a session and an update to 1.0.1 on offer (the seed's has no link), once its dialog shows. */
    private static Activity startWithAnUpdateOffered() {
        // With update set to Yes the start screen offers the update; the returned start activity
        // must go on to HomeActivity whichever button is pressed.
        server.update.put("update", "Yes");
        server.update.put("new_version", "1.0.1");
        session("student01");
        Activity load = startApp();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return load;
    }

    @Test
    public void updateOfferedAtStartAndDeclined() {
        Activity load = startWithAnUpdateOffered();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.1", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        next(load, HomeActivity.class);
    }

    @Test
    public void updateWithoutALinkGoesOnWhenAccepted() {
        Activity load = startWithAnUpdateOffered();
        // The seed's update has no download link, yet accepting must still continue to home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(load, HomeActivity.class);
    }

    @Test
    public void cacheIsClearedOnlyAfterTheConfirm() throws Exception {
        // Writes 20 KiB into the cache directory, so the shown size, with its k suffix removed,
        // must be at least 20.
        File f = new File(app().getCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[20 * 1024]);
        }
        View tab = mine("student01");
        String size = text(tab, R.id.tv_cacheSize);
        assertTrue(size, Double.parseDouble(size.replace("k", "")) >= 20);
        // Cancels first and then confirms; before each click the dialog title is checked and the
        // file must still exist.
        for (int button : new int[]{R.id.btn_negative, R.id.btn_positive}) {
            tab.findViewById(R.id.ll_clear).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定清除缓存？", text(dialog.getWindow().getDecorView(), R.id.tv_dialogTitle));
            assertTrue(f.exists());
            dialog.findViewById(button).performClick();
        }
        assertFalse(f.exists());
        // The toast names the size that was shown before clearing, and the row resets to 0.0k.
        assertEquals("已清除缓存" + size, ShadowToast.getTextOfLatestToast());
        assertEquals("0.0k", text(tab, R.id.tv_cacheSize));
    }

    @Test
    public void rowsOpenTheStudentsScreens() {
        View tab = mine("student01");
        // opens asserts each row is visible before clicking it, so these calls also check which
        // rows a student sees.
        opens(tab, R.id.ll_education, UserDataActivity.class);
        opens(tab, R.id.ll_voice, TapeManagerActivityCopy.class);
        opens(tab, R.id.ll_resetPw, ResetPWActivity.class);
        opens(tab, R.id.civ_userIco, PersonalActivity.class);
    }

    @Test
    public void rowsOpenTheTeachersScreens() {
        server.update.put("new_version", "1.0.1");
        View tab = mine("teacher01");
        // The teacher's header shows 10 available points.
        assertEquals("可用积分  10", text(tab, R.id.tv_teacherSign));
        // The badge wait means the update check has answered before the teacher's mall icon is
        // tapped.
        newerVersionSeen(tab);
        opens(tab, R.id.ll_education, CheckTeacherInfoActivity.class);
        opens(tab, R.id.ll_voice, CheckStudentsInfoActivity.class);
        opens(tab, R.id.ll_tapeManager, TapeManagerActivityCopy.class);
        opens(tab, R.id.ll_myIntegral, CreateNewInfoActivity.class);
        opens(tab, R.id.iv_teacherMall, TmallActivity.class);
    }

    /**
     * Fails if the row is hidden, then expects the tap to start the given screen from home.
     */
    private void opens(View tab, int row, Class<? extends Activity> screen) {
        assertEquals(View.VISIBLE, tab.findViewById(row).getVisibility());
        tab.findViewById(row).performClick();
        next(home, screen);
    }
}
