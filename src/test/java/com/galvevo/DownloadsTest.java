/*
 * Drives HomeActivity's downloads tab end to end: each test logs in, opens a paper list, taps
 * download on chosen rows, then works the downloading and downloaded lists and checks both the
 * visible texts and the downloaded table. The Robolectric host does not run services on its own,
 * so services() plays the system, turning start and stop requests recorded on the application into
 * one DownloadService controller; tap() calls it around each click. stall() makes the server hang
 * so rows can be caught mid-download and paused, deleted or resumed; a countDown lets it go on.
 * Rows of every ListView are taken at child index r + 1, since child 0 is not a paper row.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.PartActivityCopy;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.PlayProceBActivity;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.activity.TestActivityCopy;
import com.galvevo.db.SqlDBHelper;
import com.galvevo.entity.StringInfo;
import com.galvevo.fragment.FragmentPage3Copy;
import com.galvevo.service.DownloadService;
import com.galvevo.util.Constants;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The downloading list and the downloaded list (HomeActivity's third tab), on a tall phone that shows every row. */
@Config(qualifiers = "h1000dp")
public class DownloadsTest extends AppTestBase {
    /**
     * The one live DownloadService, or null while none runs; tests assert null to show nothing is
     * downloading through it.
     */
    static ServiceController<DownloadService> service;
    /** While set, the stand-in server answers nothing (a slow network) until it is counted down. */
    static CountDownLatch stall;

    @Before
    public void hostDownloads() throws Exception {
        // Runs before every test, so a latch left from an earlier test is released before storage
        // is wiped and FileDownloader is idled.
        host();
    }

    /** The network back for what follows, also after a test that failed while it stalled. */
    @After
    public void network() {
        // Without this a failed assertion while stalled would leave the thread holding the server,
        // and every later test would hang.
        if (stall != null) stall.countDown();
    }

    /** The network back, and the system's part for downloads. */
    static void host() throws Exception {
        // Released first, because downloadHost waits for FileDownloader to go idle, which cannot
        // happen while the server is held.
        if (stall != null) stall.countDown();
        downloadHost();
        // Forgets the previous test's controller without destroying it; its looper is gone with
        // that test.
        service = null;
    }

    /** The system's part for DownloadService: one instance, created by the first start, destroyed when stopped. */
    static void services() {
        Intent i;
        String name = DownloadService.class.getName();
        // Loops while a stop request is queued or the service called stopSelf; a stop for another
        // service is drained but ignored, and clearing service ends the stopSelf case.
        while ((i = shadowOf(app()).getNextStoppedService()) != null || service != null && shadowOf(service.get()).isStoppedBySelf()) {
            // i is null only when the service stopped itself, so that case always destroys it.
            if (service != null && (i == null || name.equals(i.getComponent().getClassName()))) {
                service.destroy();
                service = null;
            }
        }
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (name.equals(i.getComponent().getClassName())) {
                // The first start creates the instance and later starts reuse it, so
                // onStartCommand reaches one object, as on a device.
                service = service == null ? Robolectric.buildService(DownloadService.class, i).create() : service;
                service.withIntent(i).startCommand(0, 1);
            }
        }
    }

    static void tap(View v) {
        v.performClick();
        // Stops are handled before starts, so a click that stops and restarts the service gets a
        // fresh instance.
        services();
        // Lets the click's posted work and 200 ms of delayed messages run, then handles any
        // service requests they made.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        services();
    }

    /** On a paper list (civ_part: pages Part A, B, C; civ_pair: past and mock papers) taps the rows' download, says yes off WiFi, and goes back; slow: the network stalls first. */
    static void download(HomeActivity home, boolean slow, int list, int page, int... rows) throws InterruptedException {
        home.findViewById(list).performClick();
        // civ_part opens the per-part lists and anything else the paper-pair lists; next() fails
        // if the screen started differs.
        Class<? extends Activity> c = list == R.id.civ_part ? PartActivityCopy.class : TestActivityCopy.class;
        Activity a = next(home, c);
        ViewPager vp = a.findViewById(R.id.vp_part);
        waitFor(() -> vp.getAdapter() != null);
        // page 0, 1 or 2 picks the matching radio button, so page must lie in that range.
        a.findViewById(new int[]{R.id.rb_partA, R.id.rb_partB, R.id.rb_partC}[page]).performClick();
        ListView[] lv = new ListView[1];
        waitFor(() -> {
            View v = ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(page).getView();
            lv[0] = v == null ? null : v.findViewById(R.id.lv_part);
            // Waits until the last requested row exists; rows must be given in ascending order,
            // since only the last one is checked.
            return lv[0] != null && lv[0].getChildCount() > rows[rows.length - 1] + 1;
        });
        // Stalling after the list has loaded lets the list itself come from the server while the
        // file downloads hang.
        if (slow) stall();
        for (int r : rows) {
            lv[0].getChildAt(r + 1).findViewById(R.id.rl_startDownload).performClick();
            // Each row's download asks whether to go on without WiFi; btn_negative is the yes
            // button here.
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative));
        }
        // Back closes the list, leaving HomeActivity in front for tab3 and later downloads.
        a.onBackPressed();
    }

    /** A slow network: the stand-in server answers nothing until stall is counted down. */
    static void stall() throws InterruptedException {
        // held tells the caller the lock is taken; go is stored in stall so tests and host() can
        // release it.
        CountDownLatch held = new CountDownLatch(1), go = stall = new CountDownLatch(1);
        new Thread(() -> {
            // Holding the server's monitor is what keeps it from answering until go is counted
            // down.
            synchronized (server) {
                held.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        // Returning only after the lock is held means no request can slip through before the stall
        // starts.
        held.await();
    }

    /** The download tab as shown. */
    static View tab3(HomeActivity home) {
        // Showing the first tab before the third makes the third tab's page be shown afresh, with
        // its lists reloaded.
        for (int id : new int[]{R.id.ll_rb1, R.id.ll_rb3}) {
            home.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        // The third tab's fragment is found by the tag "2"; its root view holds both lists.
        return home.getSupportFragmentManager().findFragmentByTag("2").getView();
    }

    /** kaoti_type:kaoti_state of the downloaded table's rows. */
    static String table() {
        // Reads the app's own database directly, so the check does not depend on what the screen
        // shows.
        SqlDBHelper h = new SqlDBHelper(app());
        Cursor c = h.getReadableDatabase().rawQuery("select kaoti_type, kaoti_state from downloaded", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
        c.close();
        h.close();
        return sb.toString().trim();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The date a row shows for the paper: the server's, which it dates back from today. */
    static String date(String paper) {
        // Throws NoSuchElementException if no server paper has that name, which fails the test at
        // once.
        return server.papers.values().stream().filter(p -> p.name.equals(paper)).findFirst().get().date.toString();
    }

    @Test
    public void downloadingRowsShowProgressPauseStartAndMoveToDownloaded() throws Exception {
        HomeActivity home = home("student01");
        // Rows 0 and 1 of the past-paper page are the whole 2017 and 2016 papers, stored with type
        // soq.
        download(home, true, R.id.civ_pair, 0, 0, 1);
        View page = tab3(home);
        assertTrue(texts(home), texts(home).contains("2017年高考听说真题 | PART-A  PART-B  PART-C | " + date("2017年高考听说真题") + " | 0% | 删除 | 2016年高考听说真题 | PART-A  PART-B  PART-C | "
                + date("2016年高考听说真题") + " | 0% | 删除 | 共有0道题"));
        assertEquals("全部暂停", text(page, R.id.tv_pauseDownloading));
        // Pausing all keeps the rows, sets both states to 0 and leaves no DownloadService running.
        tap(page.findViewById(R.id.tv_pauseDownloading));
        assertEquals("全部开始", text(page, R.id.tv_pauseDownloading));
        assertEquals("2017年高考听说真题soq:0 2016年高考听说真题soq:0", table());
        assertNull(service);
        // The paused requests are let go so FileDownloader can settle before the next list is
        // opened.
        stall.countDown();
        waitFor(FileDownloadServiceProxy.getImpl()::isIdle);

        // meanwhile Part C of the first paper is fetched on its own
        download(home, false, R.id.civ_part, 2, 0);
        waitFor(() -> DownloadService.downloadServiceCount == 0);
        stall();
        page = tab3(home); // shown again: the page is built anew, the old one and its receivers gone
        // Only one FragmentPage3Copy must exist, or stale receivers on an old page would also
        // react to later progress.
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentPage3Copy).count());
        assertEquals("全部开始", text(page, R.id.tv_pauseDownloading));
        tap(page.findViewById(R.id.tv_pauseDownloading));
        assertEquals("非WIFI状态是否继续下载？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialogTitle));
        // btn_positive declines, so nothing starts and the button still reads start-all.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive)); // 否
        assertNull(service);
        assertEquals("全部开始", text(page, R.id.tv_pauseDownloading));
        tap(page.findViewById(R.id.tv_pauseDownloading));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative)); // 是
        assertEquals("全部暂停", text(page, R.id.tv_pauseDownloading));
        // After yes both rows go back to state 1 through DownloadService.
        assertEquals("2017年高考听说真题soq:1 2016年高考听说真题soq:1", table());
        // The first paper shows 8% while the server is held, the second still 0%.
        waitFor(() -> texts(home).contains("2017年高考听说真题 | PART-A  PART-B  PART-C | " + date("2017年高考听说真题") + " | 8% | 删除 | 2016年高考听说真题 | PART-A  PART-B  PART-C | "
                + date("2016年高考听说真题") + " | 0%"));
        stall.countDown();
        // Once released, both papers finish and move to the downloaded list, which then counts
        // two.
        waitFor(() -> texts(home).contains("暂无下载任务 | 共有2道题 | 下拉刷新 | 2017年高考听说真题 | PART-A  PART-B  PART-C"));
        assertTrue(texts(home).contains("2016年高考听说真题 | PART-A  PART-B  PART-C"));
    }

    @Test
    public void clearAllAndOneRowFromItsPopup() throws Exception {
        HomeActivity home = home("student01");
        // Rows 0, 1 and 2 of the Part A page give three downloading rows, each stored as partA.
        download(home, true, R.id.civ_part, 0, 0, 1, 2);
        View page = tab3(home);
        tap(page.findViewById(R.id.tv_cleaningAll));
        assertEquals("是否清空当前下载中条目？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialogTitle));
        // Declining the clear-all dialog leaves all three rows in state 1.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive)); // 否: they go on
        assertEquals("2017年高考听说真题partA:1 2016年高考听说真题partA:1 高三听说模拟试题一partA:1", table());
        // Pausing before the release means none of the three can finish while their rows are
        // handled.
        tap(page.findViewById(R.id.tv_pauseDownloading));
        stall.countDown();
        waitFor(FileDownloadServiceProxy.getImpl()::isIdle);

        ListView ing = page.findViewById(R.id.lv_downloading);
        // The second downloading row is the 2016 paper; its delete opens a popup rather than a
        // dialog.
        tap(ing.getChildAt(1).findViewById(R.id.tv_Deletedownloading));
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_pop_album)); // delete
        // Deleting one row while paused removes only its table entry; the others stay at state 0.
        assertEquals("2017年高考听说真题partA:0 高三听说模拟试题一partA:0", table());
        tap(ing.getChildAt(0).findViewById(R.id.tv_Deletedownloading));
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_pop_cancel)); // keep
        // Keeping the first row resumes it, which asks the WiFi question again; yes lets it
        // download to the end.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative)); // 是 off WiFi
        waitFor(() -> texts(home).contains("共有1道题 | 下拉刷新 | 2017年高考听说真题"));
        // The third row was not resumed and stays on the downloading list at 0%.
        assertTrue(texts(home), texts(home).contains("全部清空 | 高三听说模拟试题一 | PART-A | " + date("高三听说模拟试题一") + " | 0% | 删除 | 共有1道题"));

        tap(page.findViewById(R.id.tv_cleaningAll));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative)); // 是
        // Clearing all removes only what is still downloading; the finished 2017 Part A stays in
        // the table.
        assertEquals("2017年高考听说真题partA:1", table());
        assertTrue(texts(home).contains("暂无下载任务 | 共有1道题"));
    }

    @Test
    public void aDeletePopupLeftByTheBackKeyLeavesItsRowPausedInStep() throws Exception {
        HomeActivity home = home("student01");
        download(home, true, R.id.civ_part, 0, 0, 1);
        View page = tab3(home);
        ListView ing = page.findViewById(R.id.lv_downloading);
        tap(ing.getChildAt(0).findViewById(R.id.tv_Deletedownloading));
        PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
        // A back key is a down then an up event; sending both to the popup's root dismisses it.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            pop.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        assertFalse(pop.isShowing());
        // Leaving the popup this way pauses the first row (state 0) without deleting it, while the
        // second goes on.
        assertEquals("2017年高考听说真题partA:0 2016年高考听说真题partA:1", table());

        tap(ing.getChildAt(1).findViewById(R.id.tv_Deletedownloading));
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_pop_album)); // delete
        assertEquals("2017年高考听说真题partA:0", table());
        assertTrue(texts(home), texts(home).contains("全部清空 | 2017年高考听说真题 | PART-A | " + date("2017年高考听说真题") + " | 0% | 删除 | 共有0道题"));
    }

    @Test
    public void downloadedRowsOpenThePlayerOfTheirPart() throws Exception {
        HomeActivity home = home("student01");
        // Four separate downloads, each waited out, give four downloaded rows in the order checked
        // below.
        download(home, false, R.id.civ_part, 0, 0); // Part A of the first paper
        download(home, false, R.id.civ_part, 1, 2); // Part B of the third
        download(home, false, R.id.civ_part, 2, 0); // Part C of the first
        download(home, false, R.id.civ_pair, 0, 1); // the whole second paper
        waitFor(() -> DownloadService.downloadServiceCount == 0);
        View page = tab3(home);
        tap(page.findViewById(R.id.rb_downloaded));
        assertTrue(texts(home), texts(home).contains("共有4道题"));
        ListView ed = page.findViewById(R.id.lv_downloaded);
        String[] players = {PlayProceAActivity.class.getName(), PlayProceBActivity.class.getName(), PlayProceCActivity.class.getName()};
        String[][] extras = {{"PartAvideoXy", "PartAvideoXy.mp4"}, {"Question5", "Question5.mp3"}, {"PartCvoice", "PartCvoice.mp3"}};
        // Rows 1 to 3 each open the player for their part, passing the file name under that part's
        // extra key.
        for (int k = 0; k < 3; k++) {
            shadowOf(ed).performItemClick(k + 1);
            Intent i = shadowOf(home).getNextStartedActivity();
            assertEquals(players[k], i.getComponent().getClassName());
            assertEquals(extras[k][1], i.getStringExtra(extras[k][0]));
        }
        // The whole paper asks for a mode first; negative opens the past-paper player, positive
        // the test screen.
        for (int button : new int[]{R.id.btn_negative, R.id.btn_positive}) {
            shadowOf(ed).performItemClick(4);
            assertEquals("请选择要训练的模式：", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialogTitle));
            tap(ShadowDialog.getLatestDialog().findViewById(button));
            Intent i = shadowOf(home).getNextStartedActivity();
            assertEquals((button == R.id.btn_negative ? PlayPreviousActivity.class : StartTestActivity.class).getName(), i.getComponent().getClassName());
            assertEquals("2016年高考听说真题", ((StringInfo) i.getSerializableExtra("stringInfo")).getName());
            assertEquals("Question5.mp3", i.getStringExtra("Question5"));
        }
    }

    @Test
    public void selectedRowsAreDeletedWithTheirFilesAndAPullRefreshes() throws Exception {
        HomeActivity home = home("student01");
        // The three Part A papers download without a stall and must all finish before the tab is
        // shown.
        download(home, false, R.id.civ_part, 0, 0, 1, 2);
        waitFor(() -> DownloadService.downloadServiceCount == 0);
        View page = tab3(home);
        tap(page.findViewById(R.id.rb_downloaded));
        ListView ed = page.findViewById(R.id.lv_downloaded);
        assertTrue(texts(home).contains("共有3道题"));
        tap(page.findViewById(R.id.ib_moreDownloaded));
        CheckBox all = page.findViewById(R.id.cb_selectDownloaded);
        tap(all);
        for (int k = 0; k < 3; k++) assertTrue(row(ed, k).isChecked());
        // Unticking one box clears select-all while the other boxes stay as they were.
        tick(row(ed, 2)); // a box unticked by hand unticks select-all
        assertFalse(all.isChecked());
        tap(page.findViewById(R.id.btn_deleteDownloaded));
        // Cancelling leaves all three rows, but the selection mode closes and the boxes are
        // hidden.
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_pop_cancel)); // not now
        assertTrue(texts(home).contains("共有3道题"));
        // row(ed, 0) is the first row's check box, which goes back to GONE once selection mode
        // ends.
        assertEquals(View.GONE, row(ed, 0).getVisibility());

        tap(page.findViewById(R.id.ib_moreDownloaded));
        tick(row(ed, 0));
        tick(row(ed, 1));
        tap(page.findViewById(R.id.btn_deleteDownloaded));
        tap(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_camera_pop_album));
        // Deleting the two ticked rows removes their table entries and their files on disk.
        assertEquals("高三听说模拟试题一partA:1", table());
        assertTrue(texts(home).contains("共有1道题 | 下拉刷新 | 高三听说模拟试题一"));
        assertFalse(new File(Constants.FILE_PATH + "/2017年高考听说真题/PartAvideo.mp4").exists());
        assertFalse(new File(Constants.FILE_PATH + "/2016年高考听说真题/PartAvideoXy.mp4").exists());

        // the last paper's file goes astray outside the app; a pull on the list shows it
        assertTrue(new File(Constants.FILE_PATH + "/高三听说模拟试题一/PartAvideo.mp4").delete());
        // A drag from y 10 to 700 on the list, then a release, is the pull that reloads it.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}})
            ed.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        // The reload drops the row whose file is gone, leaving the list empty.
        assertTrue(texts(home).contains("共有0道题 | 暂无已下载的试题"));
    }

    static CheckBox row(ListView lv, int k) {
        // Row k is child k + 1, like the other row lookups in this class.
        return lv.getChildAt(k + 1).findViewById(R.id.cb_selectDownloads);
    }

    /** A finger's tap: the box is pressed while it clicks. */
    static void tick(View v) {
        // Pressed around the click, the change counts as a hand tick, which is what clears
        // select-all in the test above.
        v.setPressed(true);
        tap(v);
        v.setPressed(false);
    }
}
