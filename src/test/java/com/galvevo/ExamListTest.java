/*
 * Robolectric tests that open each paper list from the home screen, download rows through
 * DownloadService and check which player or exam screen a downloaded row opens. The helpers are
 * meant to be used in order: open taps a home button and waits for the list's pager, page selects
 * a pager page and waits for its rows, and download taps a row's icon and collects the service
 * intents it started. After that, progress fakes a progress broadcast for one of those intents,
 * and run executes the intents as services until the row shows it is playable. Row positions are
 * counted from 0 for the first data row, and every lookup adds 1 to step past the list's leading
 * child.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvevo.activity.AllActivityCopy;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PartActivityCopy;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.activity.TestActivityCopy;
import com.galvevo.service.DownloadService;
import com.galvevo.util.Constants;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** The paper lists, their downloads and the players they open. */
public class ExamListTest extends AppTestBase {
    @Before
    public void downloader() throws Exception {
        downloadHost();
    }

    /**
     * Deletes a directory tree and does nothing when the directory is absent; the return value of
     * each delete is ignored, so a file that cannot be removed is left behind silently.
     */
    static void wipe(String dir) throws Exception {
        if (new File(dir).exists()) {
            try (Stream<Path> files = Files.walk(Paths.get(dir))) {
                // Reverse path order puts every entry before its parent (for example a/b/f before
                // a/b before a), so each directory is already empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /** Opens a paper list from home with its button. */
    static <T extends Activity> T open(String user, int button, Class<T> screen) {
        Activity home = home(user);
        home.findViewById(button).performClick();
        T list = next(home, screen);
        // The list screen sets the pager's adapter after it starts, so callers cannot read pages
        // until this wait ends.
        waitFor(() -> ((ViewPager) list.findViewById(R.id.vp_part)).getAdapter() != null);
        return list;
    }

    /**
     * Returns the ListView on pager page i, waiting first for the page fragment's view and then
     * for the list to hold more than its leading child, so row 0 exists when this returns.
     */
    static ListView page(Activity a, int i) {
        ViewPager vp = a.findViewById(R.id.vp_part);
        vp.setCurrentItem(i);
        // The fragment the adapter returns for page i must have a view before the ListView inside
        // it can be looked up.
        waitFor(() -> ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(i).getView() != null);
        ListView lv = ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(i).getView().findViewById(R.id.lv_part);
        waitFor(() -> lv.getChildCount() > 1);
        return lv;
    }

    static View row(ListView lv, int r) {
        // A ListView holds only its visible children, so the adapter position r + 1 (skipping the
        // leading child) is shifted by the first visible position; for example r = 2 with nothing
        // scrolled is child 3, and with the first visible position at 2 it is child 1.
        return lv.getChildAt(r + 1 - lv.getFirstVisiblePosition());
    }

    /** Taps the row's download icon and says yes to the mobile-data question; returns the download services it starts. */
    private static List<Intent> download(ListView lv, int r) {
        row(lv, r).findViewById(R.id.rl_startDownload).performClick();
        // The answer has to be given before started() runs, because the services are only started
        // once the dialog is answered.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        return started();
    }

    /** The download services started since the last look. */
    private static List<Intent> started() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so one pass drains the queue and a
        // later call sees only newer starts; intents for other services are dropped rather than
        // kept.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(DownloadService.class.getName())) started.add(i);
        }
        return started;
    }

    /** The percentage the row shows when the download service reports a progress for the download it was started with. */
    private static String progress(ListView lv, int r, String action, Intent download, int percent) {
        // The download intent's extras are copied into the broadcast so it names the same download
        // the row started, with the percentage added under "progress"; the action chooses which
        // part's listener receives it.
        app().sendBroadcast(new Intent(action).putExtras(download).putExtra("progress", percent));
        // The condition is true at once; the call only lets queued work such as this broadcast be
        // handled before the row is read.
        waitFor(() -> true);
        // A fresh row view is built from the adapter instead of reading the on-screen child, so
        // the text reflects the adapter's current state even if the list has not redrawn.
        TextView t = lv.getAdapter().getView(r + 1, null, lv).findViewById(R.id.tv_progresss);
        // A hidden progress text is reported as an empty string, so a test can tell no progress
        // apart from a value.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** Runs the download services as the system would, until the row offers its tape. */
    private static void run(List<Intent> started, ListView lv, int r) {
        // Each intent gets its own service instance, started with flags 0 and start id 1 as the
        // system would deliver it.
        for (Intent i : started) Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
        waitFor(() -> row(lv, r).findViewById(R.id.tv_playTapes).getVisibility() == View.VISIBLE);
    }

    @Test
    public void partListDownloadsARowWithProgressThenOpensItsPlayer() {
        PartActivityCopy part = open("student01", R.id.civ_part, PartActivityCopy.class);
        assertFalse(part.findViewById(R.id.rl_grade).isEnabled());
        ListView lv = page(part, 0);
        assertTrue(texts(part), texts(part).contains("共有3道题 | 下拉刷新 | 2017年高考听说真题"));

        // Position 1 is data row 0, because position 0 is the list's leading child.
        lv.performItemClick(row(lv, 0), 1, 1);
        assertEquals("请下载完成再试。", ShadowToast.getTextOfLatestToast());
        // No activity may be started while the row is not downloaded.
        assertEquals(null, shadowOf(part).getNextStartedActivity());

        List<Intent> started = download(lv, 0);
        assertEquals("partA", started.get(0).getStringExtra("part"));
        assertEquals(2, started.get(0).getStringArrayExtra("urls").length);
        // The action names the part A listener; a broadcast under another part's action would not
        // be expected to change this row.
        assertEquals("40%", progress(lv, 0, "com.galvevo.parta", started.get(0), 40));
        run(started, lv, 0);

        lv.performItemClick(row(lv, 0), 1, 1);
        Intent player = shadowOf(part).getNextStartedActivity();
        assertEquals(PlayProceAActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("PartAvideo.mp4", player.getStringExtra("PartAvideo"));
    }

    @Test
    public void papersTickedOffWiFiAreDownloadedOnYesAndEitherAnswerLeavesMultiSelect() {
        PartActivityCopy part = open("student01", R.id.civ_part, PartActivityCopy.class);
        ListView lv = page(part, 0);
        View page = ((FragmentStatePagerAdapter) ((ViewPager) part.findViewById(R.id.vp_part)).getAdapter()).getItem(0).getView();
        for (int answer : new int[]{R.id.btn_positive, R.id.btn_negative}) { // 否, then 是
            page.findViewById(R.id.ib_moreImg).performClick();
            waitFor(() -> row(lv, 2).findViewById(R.id.cb_selectDownloads).getVisibility() == View.VISIBLE);
            for (int r : new int[]{0, 2}) { // a finger's tap: the box is pressed while it clicks
                View box = row(lv, r).findViewById(R.id.cb_selectDownloads);
                box.setPressed(true);
                box.performClick();
                box.setPressed(false);
            }
            page.findViewById(R.id.btn_downloadSelected).performClick();
            assertEquals("非WIFI状态是否继续下载？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialogTitle)).getText().toString());
            waitFor(() -> true); // the question is answered once the list has settled
            ShadowDialog.getLatestDialog().findViewById(answer).performClick();
            waitFor(() -> page.findViewById(R.id.ib_moreImg).getVisibility() == View.VISIBLE);
        }
        // Counted only after both rounds, so exactly two intents proves the first answer started
        // nothing and the second started one download per ticked row.
        List<Intent> started = started();
        assertEquals(2, started.size());
        run(started, lv, 0);
        waitFor(() -> row(lv, 2).findViewById(R.id.tv_playTapes).getVisibility() == View.VISIBLE);
        assertEquals("2017年高考听说真题partA:1 高三听说模拟试题一partA:1", DownloadsTest.table());
    }

    @Test
    public void threePartsOfOnePaperBecomeOneWholePaperDownload() {
        PartActivityCopy part = open("student01", R.id.civ_part, PartActivityCopy.class);
        // Pages 0 and 1 hold the part A and part B lists, and row 1 is fully downloaded on each.
        for (int p = 0; p < 2; p++) {
            ListView lv = page(part, p);
            run(download(lv, 1), lv, 1);
        }
        ListView lv = page(part, 2);
        List<Intent> started = download(lv, 1);
        assertEquals("已转为套题下载", ShadowToast.getTextOfLatestToast());
        // The intent at index 1 is the whole-paper download; index 0 is still the part C download,
        // which is why the progress broadcast below uses index 0.
        assertEquals("soq", started.get(1).getStringExtra("part"));
        List<String> urls = Arrays.asList(started.get(1).getStringArrayExtra("urls"));
        assertEquals(12, urls.size());
        assertTrue(urls.get(11).endsWith("/p2/PartCvoice.mp3"));
        assertEquals("40%", progress(lv, 1, "com.galvevo.partc", started.get(0), 40));
        for (Intent i : started) Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
        // All 12 files of the whole paper must reach the paper's folder under the download path.
        waitFor(() -> new File(Constants.FILE_PATH, "2016年高考听说真题").list().length == 12);
        // The test waits for the downloader to go idle so that no transfer is still running when
        // the next test starts.
        waitFor(FileDownloadServiceProxy.getImpl()::isIdle);
    }

    @Test
    public void teacherChoosesAGrade() {
        PartActivityCopy part = open("teacher01", R.id.civ_part, PartActivityCopy.class);
        part.findViewById(R.id.rl_grade).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_two).performClick();
        waitFor(() -> texts(part).contains("高二听说真题精选"));
        assertTrue(texts(part).contains("共有2道题"));
        assertFalse(texts(part).contains("2017年高考听说真题"));
    }

    @Test
    public void listsSendAnEndedSessionToLogIn() {
        Activity home = home("student01");
        // Clearing the server's tokens ends the session while the home screen is already open.
        server.tokens.clear();
        home.findViewById(R.id.civ_pair).performClick();
        // The exam list opens and then passes on to log-in once its request finds the session
        // ended.
        next(next(home, TestActivityCopy.class), LoginActivity.class);
    }

    @Test
    public void examPapersOpenTheExam() {
        TestActivityCopy test = open("student01", R.id.civ_pair, TestActivityCopy.class);
        assertTrue(texts(test).contains("2016年高考听说真题"));
        ListView lv = page(test, 1);
        List<Intent> started = download(lv, 0);
        assertEquals(12, started.get(0).getStringArrayExtra("urls").length);
        run(started, lv, 0);
        lv.performItemClick(row(lv, 0), 1, 1);
        Intent exam = shadowOf(test).getNextStartedActivity();
        assertEquals(StartTestActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals("高三听说模拟试题一", exam.getStringExtra("name"));
    }

    @Test
    public void replayListOpensTheWholePaperPractice() {
        AllActivityCopy all = open("student01", R.id.civ_test, AllActivityCopy.class);
        ListView lv = page(all, 0);
        run(download(lv, 1), lv, 1);
        // Position 2 is data row 1 after the leading child.
        lv.performItemClick(row(lv, 1), 2, 2);
        Intent practice = shadowOf(all).getNextStartedActivity();
        assertEquals(PlayPreviousActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals("2016年高考听说真题", practice.getStringExtra("name"));
    }
}
