/*
 * Robolectric tests that play parts A, B and C of downloaded papers and check the scores shown.
 * Before each test, papersDownloaded grants recording and storage permissions, wipes the media and
 * records folders, and writes one-byte media files for two papers. say then writes the text a
 * recording is to be recognised as, beside the records. player opens the part list and taps a
 * paper. play, until and skipTo move the main looper on by simulated seconds or by next taps, so
 * timed steps run. sheet finds the student's answer sheet on the stub server so the tests can
 * compare what was said.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.PartActivityCopy;
import com.galvevo.activity.PlayProceAActivity;
import com.galvevo.activity.PlayProceBActivity;
import com.galvevo.activity.PlayProceCActivity;
import com.galvevo.service.PreferencesService;
import com.galvevo.stub.StubServer;
import com.galvevo.util.Constants;
import com.galvevo.util.LearningTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** The part players, from a downloaded row of the part list to the score. */
public class PartPlayerTest extends AppTestBase {
    /**
     * The two paper names are used as folder names under both the media and the records paths.
     */
    static final String P1 = "2017年高考听说真题", P2 = "2016年高考听说真题";
    /**
     * Each paper folder gets all twelve of these names.
     */
    static final String[] MEDIA = {"PartAvideo.mp4", "PartAvideoXy.mp4", "Answer1.mp3", "Answer2.mp3", "Answer3.mp3", "PartBvideo.mp4",
            "Question1.mp3", "Question2.mp3", "Question3.mp3", "Question4.mp3", "Question5.mp3", "PartCvoice.mp3"};
    /**
     * Saying this text exactly gives 100% word overlap in part A.
     */
    static final String PART_A = "Many students like to keep a diary. Writing a few lines every evening helps them remember what "
            + "happened during the day and improves their English at the same time.";

    @Before
    public void downloaded() throws Exception {
        papersDownloaded();
    }

    /** The user grants recording and storage; two papers' media are downloaded; no recordings are left from earlier tests. */
    static void papersDownloaded() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both folders are wiped so media and recordings from earlier tests cannot change the
        // results.
        ExamListTest.wipe(Constants.FILE_PATH);
        ExamListTest.wipe(Constants.RECORDS_FILE_PATH);
        for (String paper : new String[]{P1, P2}) {
            File dir = new File(Constants.FILE_PATH, paper);
            dir.mkdirs();
            // Each media file holds a single byte.
            for (String m : MEDIA) Files.write(new File(dir, m).toPath(), new byte[]{1});
        }
    }

    /** What the speech recogniser hears in the answer recorded for the given media file. */
    static void say(String paper, String file, String text) throws Exception {
        File dir = new File(Constants.RECORDS_FILE_PATH, paper);
        dir.mkdirs();
        // Swaps the extension: PartAvideo.mp4 becomes PartAvideo.amr.txt in the paper's records
        // folder. indexOf finds the first dot, so a name with no dot would throw.
        Files.write(new File(dir, file.substring(0, file.indexOf('.')) + ".amr.txt").toPath(), text.getBytes("UTF-8"));
    }

    /** Opens the part list from home and taps a paper on the part's page. */
    static <T extends Activity> T player(int page, int row, Class<T> screen) {
        return open(R.id.civ_part, PartActivityCopy.class, page, row, screen);
    }

    /** Opens a paper list from home with its button and taps a paper on the list's page. */
    static <T extends Activity> T open(int button, Class<? extends Activity> list, int page, int row, Class<T> screen) {
        Activity papers = ExamListTest.open("student01", button, list);
        ListView lv = ExamListTest.page(papers, page);
        // Position and id are both row + 1, one past the row's index in the list.
        lv.performItemClick(ExamListTest.row(lv, row), row + 1, row + 1);
        return next(papers, screen);
    }

    /** Lets the given seconds of the sequence pass. */
    static void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Idles one simulated second at a time so that timed steps fire in turn instead of
            // being passed over in one jump.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Lets the sequence run until the screen shows the text. */
    static void until(Activity a, String text) {
        // Gives up after 600 simulated seconds, then fails with the screen's text as the message.
        for (int i = 0; i < 600 && !texts(a).contains(text); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertTrue(texts(a), texts(a).contains(text));
    }

    /** Steps on with the next button, without playing, until the screen shows the text. */
    static void skipTo(Activity a, String text) {
        // At most 60 next taps, each followed by running pending main-looper work.
        for (int i = 0; i < 60 && !texts(a).contains(text); i++) {
            a.findViewById(R.id.rl_next).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(texts(a), texts(a).contains(text));
    }

    static void tap(Activity a, int id, int times) {
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
    }

    /** The student's sheet for the paper that the app's answers filled in; the seed's sheets, at 10:00 of their days, hold scores only. */
    static StubServer.Sheet sheet(String ktid) {
        for (StubServer.Sheet s : server.sheets.values()) {
            // Needs the paper id and the student's id to match, and skips sheets whose said array
            // is all null, such as the seeded ones; returns null when none matches.
            if (s.ktid.equals(ktid) && s.user.equals(server.user("student01").id) && Arrays.stream(s.said).anyMatch(Objects::nonNull)) return s;
        }
        return null;
    }

    @Test
    public void partAReadsRecordsAndScores() throws Exception {
        say(P1, "PartAvideo.mp4", PART_A);
        PlayProceAActivity a = player(0, 0, PlayProceAActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_guide).getVisibility());
        a.findViewById(R.id.ll_guide).performClick();
        // Back during the player asks for confirmation; the negative button must keep the activity
        // open.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertFalse(a.isFinishing());

        tap(a, R.id.rl_start, 1);
        until(a, "Part A 准备朗读");
        skipTo(a, "Part A 开始朗读");
        tap(a, R.id.rl_start, 1);
        until(a, "倒计时：");
        until(a, "正在评分..");
        waitFor(() -> texts(a).contains("分数"));
        // Exact text gives 100% overlap and the full 20 of 20.
        assertTrue(texts(a), texts(a).contains("分数:20分,总分20分 | PART A:与参考答案的词语重合率为100%"));
        assertEquals(PART_A, sheet("p1").said[0]);

        // Quitting must report more study time to the server.
        long studied = server.user("student01").studyMs;
        a.findViewById(R.id.btn_quit1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertTrue(a.isFinishing());
        waitFor(() -> server.user("student01").studyMs > studied);
    }

    @Test
    public void eachLearningIdRequestAnswersWithTheSessionItOpened() {
        session("student01");
        String token = (String) new PreferencesService(app()).getPreferences().get("token");
        String first = LearningTimeUtil.getLearningId(token, app());
        assertNotNull(first);
        // Two requests with the same token must return different ids.
        assertNotEquals(first, LearningTimeUtil.getLearningId(token, app()));
    }

    @Test
    public void anEndedSessionAtSubmissionLogsInAgainAndResubmits() throws Exception {
        say(P1, "PartAvideo.mp4", "Many students like to keep a diary.");
        PlayProceAActivity a = player(0, 0, PlayProceAActivity.class);
        // Seven next taps move on without playing before recording starts.
        tap(a, R.id.rl_next, 7);
        tap(a, R.id.rl_start, 1);
        // Clearing the tokens after recording starts makes the submission find the session ended.
        server.tokens.clear();
        play(3);
        waitFor(() -> "账号异常，请重新登录后操作".equals(ShadowToast.getTextOfLatestToast()));
        Intent login = shadowOf(a).getNextStartedActivity();
        // The login intent must carry NEED_TOKEN set to 0.
        assertEquals(0, login.getIntExtra("NEED_TOKEN", -1));
        LoginActivity l = launch(login);
        waitFor(() -> true);
        ((EditText) l.findViewById(R.id.et_userName)).setText("student01");
        ((EditText) l.findViewById(R.id.et_userPassword)).setText("123456");
        l.findViewById(R.id.btn_login).performClick();
        waitFor(l::isFinishing);
        // The login result is handed back by hand, after which the player must offer to resubmit.
        shadowOf(a).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        waitFor(() -> texts(a).contains("点击重新提交"));
        a.findViewById(R.id.tv_reCommitting).performClick();
        waitFor(() -> texts(a).contains("分数"));
        // Only the first sentence of PART_A was said, which gives 5.2 of 20.
        assertTrue(texts(a), texts(a).contains("分数:5.2分,总分20分"));
    }

    @Test
    public void partBAsksTheQuestionsAndScoresThem() throws Exception {
        // Only questions 4 and 5 get answers; 25% overlap of 16 gives the expected 4.
        say(P1, "Question4.mp3", "They visited the science museum.");
        say(P1, "Question5.mp3", "Because the weather was bad.");
        PlayProceBActivity b = player(1, 0, PlayProceBActivity.class);
        b.findViewById(R.id.ll_guide).performClick();
        tap(b, R.id.rl_start, 1);
        until(b, "Part B 角色扮演");
        skipTo(b, "Part B 第四个问题");
        tap(b, R.id.rl_start, 1);
        until(b, "正在录音：");
        until(b, "正在评分..");
        waitFor(() -> texts(b).contains("分数"));
        assertTrue(texts(b), texts(b).contains("分数:4分,总分16分 | PART B:与参考答案的词语重合率为25%"));
    }

    @Test
    public void partCListensPreparesRetellsAndScores() throws Exception {
        say(P2, "PartCvoice.mp3", "Tom took part in a running race last spring.");
        // Page 2, row 1, which these tests take as part C of the second paper.
        PlayProceCActivity c = player(2, 1, PlayProceCActivity.class);
        c.findViewById(R.id.ll_guide).performClick();
        tap(c, R.id.rl_start, 1);
        until(c, "准备时间：");
        until(c, "正在录音：");
        until(c, "正在评分..");
        waitFor(() -> texts(c).contains("分数"));
        assertTrue(texts(c), texts(c).contains("分数:8.3分,总分24分 | PART C:与参考答案的词语重合率为35%"));
    }
}
