/*
 * Tests of the whole-paper screens, which run with the papers already downloaded before each test
 * and drive the players through helpers imported from PartPlayerTest. The practice test steps
 * forward and back and pauses before recording and scoring. Another test makes the paper's video
 * unreadable so that the practice screen closes itself. The exam test gives every media file of
 * one paper its reference text and expects the exam to run through all parts unaided to a full
 * score.
 */
package com.galvevo;

import static com.galvevo.PartPlayerTest.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.galvevo.activity.AllActivityCopy;
import com.galvevo.activity.PlayPreviousActivity;
import com.galvevo.activity.StartTestActivity;
import com.galvevo.activity.TestActivityCopy;
import com.galvevo.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The whole paper, in practice with its controls and as an exam that runs on its own. */
public class FullPaperTest extends AppTestBase {

    @Before
    public void downloaded() throws Exception {
        papersDownloaded();
    }

    @Test
    public void practiceGoesBackForthPausesAndGivesTheThreeScores() throws Exception {
        // Only the part C audio of this paper gets a text, which matches the expected scores
        // below: 0% for parts A and B and 35% for part C.
        say(P2, "PartCvoice.mp3", "Tom took part in a running race last spring.");
        PlayPreviousActivity pp = open(R.id.civ_test, AllActivityCopy.class, 0, 1, PlayPreviousActivity.class);
        pp.findViewById(R.id.ll_guide).performClick();
        tap(pp, R.id.rl_start, 1);
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        tap(pp, R.id.rl_pause, 1);
        play(5);
        assertTrue(texts(pp), texts(pp).contains("欢迎参加英语听说考试"));
        tap(pp, R.id.rl_start, 1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(texts(pp), texts(pp).contains("Part A 朗读短文"));
        // Next moves from the read-aloud step to its preparation step, and last returns to the
        // read-aloud step.
        tap(pp, R.id.rl_next, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(pp), texts(pp).contains("Part A 准备朗读"));
        tap(pp, R.id.rl_last, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(pp), texts(pp).contains("Part A 朗读短文"));

        skipTo(pp, "开始录音：");
        tap(pp, R.id.rl_start, 1);
        until(pp, "正在评分..");
        waitFor(() -> texts(pp).contains("分数"));
        // 8.3 is the score out of a total of 60, followed by the word overlap with the reference
        // answer for each part.
        assertTrue(texts(pp), texts(pp).contains("分数:8.3分,总分60分 | PART A:与参考答案的词语重合率为0%\n"
                + "PART B:与参考答案的词语重合率为0%\nPART C:与参考答案的词语重合率为35%"));
    }

    @Test
    public void aPaperWhoseVideoCannotBeReadClosesThePractice() {
        // Reading metadata from this exact path throws, so the path must match the one the player
        // builds from the download folder, the paper folder and the file name.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Constants.FILE_PATH + "/" + P2 + "/PartAvideo.mp4"),
                new IllegalArgumentException());
        PlayPreviousActivity pp = open(R.id.civ_test, AllActivityCopy.class, 0, 1, PlayPreviousActivity.class);
        assertTrue(pp.isFinishing());
        // A second instance is built from the same intent and destroyed, checking that creating
        // and tearing down the screen with the unreadable video does not throw.
        Robolectric.buildActivity(PlayPreviousActivity.class, pp.getIntent()).create().destroy();
    }

    @Test
    public void examRunsAllStepsOnItsOwnToTheTotal() throws Exception {
        // Entry i is the text for media[i]; both arrays must keep 10 entries in the same order,
        // because the loop below pairs them by index.
        String[] said = {PART_A, "What do you usually do at weekends?", "Which sport do you like best?", "Why do you like reading books?",
                "He goes to the library.", "She wants to be a doctor.", "It starts at eight o'clock.", "They visited the science museum.",
                "Because the weather was bad.", "A little boy got lost in the city park. A kind policeman found him crying near the lake. "
                + "The policeman called his mother and took the boy home safely."};
        String[] media = {"PartAvideo.mp4", "Answer1.mp3", "Answer2.mp3", "Answer3.mp3", "Question1.mp3", "Question2.mp3",
                "Question3.mp3", "Question4.mp3", "Question5.mp3", "PartCvoice.mp3"};
        for (int i = 0; i < 10; i++) say(P1, media[i], said[i]);
        StartTestActivity st = open(R.id.civ_pair, TestActivityCopy.class, 0, 0, StartTestActivity.class);
        st.findViewById(R.id.ll_guide).performClick();
        // A back press during the exam raises a dialog, and the negative-id button is pressed; the
        // exam still starts afterwards, showing that the screen stayed open.
        st.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        tap(st, R.id.iv_start, 1);
        // The waits follow the order of the steps, from part B's third question to the start of
        // part C's retelling and then to scoring.
        until(st, "Part B 第三个问题");
        until(st, "Part C 开始转述");
        until(st, "正在评分..");
        waitFor(() -> texts(st).contains("分数"));
        // Every part matches its reference at 100%, which gives the full 60 out of 60.
        assertTrue(texts(st), texts(st).contains("分数:60分,总分60分 | PART A:与参考答案的词语重合率为100%\n"
                + "PART B:与参考答案的词语重合率为100%\nPART C:与参考答案的词语重合率为100%"));
    }
}
