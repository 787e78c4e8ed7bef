/*
 * Tests the list of papers that have recorded answers, each paper's parts, and playback with
 * scores, driven through Robolectric against the test server. Before each test the download host
 * is started, and the media player is given a one-second duration only for files registered in
 * sounds. The tapes helper logs a student in, downloads three papers and writes empty recording
 * files through record. It then opens the Mine tab and its recordings entry. Each test walks from
 * the list to the parts screen and a play screen, checking texts, scores and durations, and one
 * ends the session part way.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PlayTapeActivity;
import com.galvevo.activity.TapeManagerActivityCopy;
import com.galvevo.activity.TapePartActivity;
import com.galvevo.service.DownloadService;
import com.galvevo.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The Mine tab's list of papers with recorded answers, their parts, one recording played with its score. */
@Config(qualifiers = "h1000dp")
public class RecordingsTest extends AppTestBase {
    /**
     * Data sources the media player treats as real media; any source not in this set gets no media
     * info from the provider set in hostRecordings.
     */
    private final Set<DataSource> sounds = new HashSet<>();

    @Before
    public void hostRecordings() throws Exception {
        DownloadsTest.host();
        // Each registered source reports 1000 ms, so a paper's total is one second per file; other
        // sources get null.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> sounds.contains(ds) ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
    }

    /** Answers the practice recorded, a second each, known to the media player. */
    private void record(String paper, String... slots) throws Exception {
        for (String s : slots) {
            // Recordings live at RECORDS_FILE_PATH/paper/slot.amr; the files are empty, and only
            // their presence and the registered duration matter.
            File f = new File(Constants.RECORDS_FILE_PATH + "/" + paper + "/" + s + ".amr");
            f.getParentFile().mkdirs();
            // createNewFile returns false for a file that already exists, so within one test each
            // slot of a paper can be recorded only once.
            assertTrue(f.createNewFile());
            // Both the path form and the file-URI form are registered, so the duration is found
            // whichever form the player is handed.
            sounds.add(DataSource.toDataSource(f.getPath()));
            sounds.add(DataSource.toDataSource(app(), Uri.fromFile(f)));
        }
    }

    /** Three papers' Part A downloaded, two with more than a second of recordings; the list from the Mine tab. */
    private TapeManagerActivityCopy tapes() throws Exception {
        HomeActivity home = home("student01");
        DownloadsTest.download(home, false, R.id.civ_part, 0, 0, 1, 2);
        // All downloads must have finished before the recordings are written and the tab is
        // opened.
        waitFor(() -> DownloadService.downloadServiceCount == 0);
        record("2017年高考听说真题", "PartAvideo");
        record("2016年高考听说真题", "PartAvideo", "PartCvoice");
        // Four files here, two for the 2016 paper and one for 2017 give list totals of 00:04 and
        // 00:02, and the one-file paper is expected to be left out of the list.
        record("高三听说模拟试题一", "PartAvideo", "Answer1", "Question2", "PartCvoice");
        home.findViewById(R.id.ll_rb4).performClick();
        // Lets the tab switch run for 600 ms on the main looper before the voice entry is clicked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        home.findViewById(R.id.ll_voice).performClick();
        TapeManagerActivityCopy tapes = next(home, TapeManagerActivityCopy.class);
        // The list is filled asynchronously; reading it before its adapter exists would find no
        // rows.
        waitFor(() -> ((ListView) tapes.findViewById(R.id.lv_tape)).getAdapter() != null);
        return tapes;
    }

    /**
     * Clicks the view and returns the screen of the given class that the click started from the
     * given activity.
     */
    private static <T extends Activity> T open(Activity from, View v, Class<T> screen) {
        v.performClick();
        return next(from, screen);
    }

    @Test
    public void papersWithRecordingsOpenTheirPartsAndPlayOneWithItsScore() throws Exception {
        TapeManagerActivityCopy tapes = tapes();
        assertTrue(texts(tapes), texts(tapes).contains("2016年高考听说真题 | 00:02 | 高三听说模拟试题一 | 00:04"));
        assertFalse(texts(tapes).contains("2017年"));
        // Position 1 is the mock paper, the second entry in the asserted list.
        shadowOf((ListView) tapes.findViewById(R.id.lv_tape)).performItemClick(1);
        TapePartActivity parts = next(tapes, TapePartActivity.class);
        waitFor(() -> texts(parts).contains("PART C"));
        assertTrue(texts(parts), texts(parts).contains("PART A  高三听说模拟试题一 | 00:01 | PART B  高三听说模拟试题一 | 00:02 | PART C  高三听说模拟试题一 | 00:01"));
        DownloadsTest.tap(parts.findViewById(R.id.ll_tape_partB));
        // In Part B the first question's recording shows 00:01 and the second shows 00:00, and
        // that second row's play control is expected to be disabled.
        assertTrue(texts(parts), texts(parts).contains("提问的第1个问题的录音和答案 | 00:01 | 提问的第2个问题的录音和答案 | 00:00"));
        ListView b = parts.findViewById(R.id.lv_tape_partB);
        assertFalse(b.getChildAt(1).findViewById(R.id.ll_playTape).isEnabled());

        PlayTapeActivity one = open(parts, b.getChildAt(0).findViewById(R.id.ll_playTape), PlayTapeActivity.class);
        waitFor(() -> texts(one).contains("(总分2分)"));
        assertTrue(texts(one), texts(one).contains("询问对方昨天晚上做了什么。\n\nWhat did you do last night?"));
        assertTrue(texts(one).contains("得分1.1分"));
        PlayTapeActivity four = open(parts, b.getChildAt(4).findViewById(R.id.ll_playTape), PlayTapeActivity.class);
        waitFor(() -> texts(four).contains("(总分2分)"));
        assertTrue(texts(four), texts(four).contains("正确回答：Two hours a day."));

        PlayTapeActivity a = open(parts, parts.findViewById(R.id.ll_tape_partA), PlayTapeActivity.class);
        waitFor(() -> texts(a).contains("(总分20分)"));
        assertTrue(texts(a), texts(a).contains("得分12分"));
        DownloadsTest.tap(a.findViewById(R.id.iv_playT));
        // The seek bar's maximum equals the 1000 ms duration the provider reports.
        assertEquals(1000, ((SeekBar) a.findViewById(R.id.sb_playT)).getMax());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_pauseT).getVisibility());
        DownloadsTest.tap(a.findViewById(R.id.iv_pauseT));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_playT).getVisibility());

        PlayTapeActivity c = open(parts, parts.findViewById(R.id.ll_tape_partC), PlayTapeActivity.class);
        waitFor(() -> texts(c).contains("(总分24分)"));
        assertTrue(texts(c), texts(c).contains("得分15分"));
    }

    @Test
    public void anUnpractisedPaperHasNoScoreAndAnExpiredSessionGoesToLogIn() throws Exception {
        TapeManagerActivityCopy tapes = tapes();
        // Position 0 is the 2016 paper, recorded only in Part A and Part C, so its parts screen is
        // expected to have no Part B.
        shadowOf((ListView) tapes.findViewById(R.id.lv_tape)).performItemClick(0);
        TapePartActivity parts = next(tapes, TapePartActivity.class);
        waitFor(() -> texts(parts).contains("PART C"));
        assertFalse(texts(parts).contains("PART B"));
        open(parts, parts.findViewById(R.id.ll_tape_partA), PlayTapeActivity.class);
        // Opening Part A of this paper is expected to end in a toast instead of a score.
        waitFor(() -> ShadowToast.showedToast("未完成练习，无法获取"));

        // Clearing the server's tokens ends the session, so the next request is refused and the
        // app is expected to show both toasts and go to log-in.
        server.tokens.clear();
        PlayTapeActivity c = open(parts, parts.findViewById(R.id.ll_tape_partC), PlayTapeActivity.class);
        next(c, LoginActivity.class);
        waitFor(() -> ShadowToast.showedToast("登录已失效，请重新登录") && ShadowToast.showedToast("账号异常，请重新登录"));
    }
}
