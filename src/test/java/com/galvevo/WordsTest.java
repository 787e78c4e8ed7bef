/*
 * Tests the words tab: the daily plan and its counts, refreshing on the same or on another day,
 * learning words by reading them aloud into the record button, the word lists and the plan
 * settings screen. Storage and audio permissions are granted and every played source is logged, so
 * heard can check that a word's pronunciation URL was played. The plan text joins today's line,
 * the finished count and the remembered total, and tests wait on it to know the tab has loaded.
 * say holds the record button for a real number of milliseconds, and clearing server.tokens checks
 * that each flow sends a lapsed session to log-in.
 */
package com.galvevo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.SelectLearningActivity;
import com.galvevo.activity.StartLearningActivity;
import com.galvevo.activity.WordsListActivity;
import com.galvevo.adapter.ExpandAdapter;
import com.galvevo.fragment.FragmentLearning;
import com.galvevo.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The words tab: the daily plan, learning a word by reading it aloud, the word lists, the plan settings. */
public class WordsTest extends AppTestBase {
    /**
     * URL template for a word's pronunciation, with the word filled in at %s; heard and SearchTest
     * format it to find the played source.
     */
    static final String TTS = "http://tts.baidu.com/text2audio?idx=1&tex=%s&cuid=baidu_speech_demo&cod=2&lan=en&ctp=1&pdt=1&spd=3&per=0&vol=9&pit=5";
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void userGrants() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            played.add(s);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * True once the word's formatted URL has been handed to the media player.
     */
    private boolean heard(String word) {
        return played.contains(DataSource.toDataSource(String.format(TTS, word)));
    }

    /**
     * The text of the view with that id under the given view, which lets a lookup be kept inside
     * one tab or page.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The words tab's own view (the first tab uses some of the same ids). */
    private static View tab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentByTag("1").getView();
    }

    /**
     * For example, a fresh plan reads 今日已学0个，需学18个 0 2, the tab's three texts joined by spaces.
     */
    private static String plan(HomeActivity home) {
        View v = tab(home);
        return text(v, R.id.tv_planRec_today) + " " + text(v, R.id.tv_planRecFinished) + " " + text(v, R.id.tv_planPre);
    }

    private static void openWordsTab(HomeActivity home) {
        home.findViewById(R.id.ll_rb2).performClick();
        // Idles the main looper so the tab's fragment is shown before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomeActivity planLoaded() {
        HomeActivity home = home("student01");
        openWordsTab(home);
        // Waits for a fresh day's plan: none learnt today, 18 to learn, none finished, and a
        // remembered total of 2.
        waitFor(() -> plan(home).equals("今日已学0个，需学18个 0 2"));
        return home;
    }

    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // A drag down from y 1 to 900 at x 10, every event stamped with one time, pulls the view
        // down to refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
    }

    /** Holds the record button for holdMs while saying the text (the recogniser stand-in reads it beside the recording). */
    private static void say(Activity learn, String said, long holdMs) throws IOException {
        // The text file must be written before the hold starts, beside the recording, as
        // audioword.amr.txt.
        Files.write(Paths.get(Constants.RECORDS_FILE_PATH, "audioword.amr.txt"), said.getBytes(UTF_8));
        View b = learn.findViewById(R.id.btn_readWord);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        try {
            // Sleeping on the test thread lets real time pass between the press and the release.
            Thread.sleep(holdMs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * The fragment at that position, once the pager has an adapter and the fragment has bound its
     * word's text.
     */
    private static FragmentLearning page(StartLearningActivity learn, int i) {
        ViewPager vp = learn.findViewById(R.id.vp_learning);
        waitFor(() -> vp.getAdapter() != null);
        FragmentLearning f = (FragmentLearning) ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(i);
        waitFor(() -> f.tv_prop != null && f.tv_prop.getText().length() > 0);
        return f;
    }

    @Test
    public void dailyPlanTakesNewWordsOnceADayAndCountsRememberedOnes() {
        HomeActivity home = planLoaded();
        // With nothing learnt the progress image is br00.
        assertEquals(R.drawable.br00, shadowOf(((ImageView) tab(home).findViewById(R.id.iv_processImg)).getDrawable()).getCreatedFromResId());

        // the same day a pull keeps today's words and updates the remembered total
        server.user("student01").learnt.add("river");
        // A word added to the learnt list on the server raises the third value from 2 to 3, while
        // today's words stay the same.
        pull(tab(home).findViewById(R.id.prv_refresh));
        waitFor(() -> plan(home).equals("今日已学0个，需学18个 0 3"));

        // on another day a pull takes new words
        app().getSharedPreferences("com.muco.isZero", Context.MODE_PRIVATE).edit().putString("date", "2000-01-01").commit();
        // An older day stored in the plan's preferences makes the next pull treat today as a new
        // day, so 17 words are now needed.
        pull(tab(home).findViewById(R.id.prv_refresh));
        waitFor(() -> plan(home).startsWith("今日已学0个，需学17个"));
    }

    @Test
    public void planRefusesToOpenWhileWordsLoadAndAnExpiredSessionGoesToLogIn() {
        HomeActivity home = home("student01");
        // While the test holds the server's lock, the server's replies wait.
        synchronized (server) {
            // the server answers once the lock is let go: the words are still loading
            openWordsTab(home);
            for (int id : new int[]{R.id.civ_startLearning, R.id.rl_planRec}) {
                tab(home).findViewById(id).performClick();
                assertEquals("正在获取单词，请稍后重试", ShadowToast.getTextOfLatestToast());
                // No screen is started while the words load.
                assertNull(shadowOf(home).getNextStartedActivity());
            }
        }
        waitFor(() -> plan(home).equals("今日已学0个，需学18个 0 2"));

        // Ending the session and then pulling sends home to log-in.
        server.tokens.clear();
        pull(tab(home).findViewById(R.id.prv_refresh));
        next(home, LoginActivity.class);
    }

    @Test
    public void learningShowsHearsAndJudgesEachWordThenThePlanCountsIt() throws IOException {
        HomeActivity home = planLoaded();
        tab(home).findViewById(R.id.civ_startLearning).performClick();
        StartLearningActivity learn = next(home, StartLearningActivity.class);
        FragmentLearning first = page(learn, 0);
        String word = first.tv_word.getText().toString();
        List<Object> seed = server.words.get(word);
        // Seed entries 1 and 2 form the property line, joined by two spaces, and entries 3 and 4
        // begin the detail.
        assertEquals(seed.get(1) + "  " + seed.get(2), first.tv_prop.getText().toString());
        assertTrue(first.tv_detail.getText().toString().startsWith("" + seed.get(3) + seed.get(4)));
        first.getView().findViewById(R.id.iv_readWord).performClick();
        assertTrue(heard(word));

        // Saying the shown word for 600 ms, past the 500 ms threshold, is judged correct and the
        // recognised text is shown.
        say(learn, word, 600);
        waitFor(() -> first.tv_audioText.getText().toString().equals("朗读正确!真棒！"));
        assertEquals("以下为系统识别语音的结果：\n" + word, first.tv_wordParse.getText().toString());

        ((ViewPager) learn.findViewById(R.id.vp_learning)).setCurrentItem(1);
        FragmentLearning second = page(learn, 1);
        String other = second.tv_word.getText().toString();
        // Saying a different word on the second page is judged wrong; the server then lists the
        // first word as learnt and the second as wrong.
        say(learn, "hello", 600);
        waitFor(() -> second.tv_audioText.getText().toString().equals("朗读错误:尝试再读一次吧"));
        assertTrue(server.user("student01").learnt.contains(word));
        assertTrue(server.user("student01").wrong.contains(other));

        learn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(learn.isFinishing());
        // The learning screen's result is handed to home by hand, and home then refreshes the
        // plan.
        shadowOf(home).receiveResult(learn.getIntent(), shadowOf(learn).getResultCode(), shadowOf(learn).getResultIntent());
        // With one word learnt, today's count and the finished count go to 1, the third value to 3
        // and the progress image to br01.
        waitFor(() -> plan(home).equals("今日已学1个，需学18个 1 3"));
        assertEquals(R.drawable.br01, shadowOf(((ImageView) tab(home).findViewById(R.id.iv_processImg)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aShortHoldIsRefusedAndAnExpiredSessionWhileJudgingGoesToLogIn() throws IOException {
        HomeActivity home = planLoaded();
        tab(home).findViewById(R.id.civ_startLearning).performClick();
        StartLearningActivity learn = next(home, StartLearningActivity.class);
        FragmentLearning first = page(learn, 0);
        String word = first.tv_word.getText().toString();

        // holds by the wall clock, as the app measures them: a slow machine only lengthens a hold, so each is
        // set just past the threshold below it (the code's 200 ms and 500 ms) and far from the one above; the
        // button's first two touches (recording started, then stopped and started again), which the app leaves
        // aside as cancelled, take Robolectric's one-off start of those paths out of them
        View b = learn.findViewById(R.id.btn_readWord);
        for (int i = 0; i < 4; i++)
            b.dispatchTouchEvent(MotionEvent.obtain(0, 0, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_CANCEL, 5, 5, 0));
        say(learn, word, 0);
        // A zero-length hold shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        say(learn, word, 220);
        // A 220 ms hold, between the 200 ms and 500 ms thresholds, gets the too-short toast.
        assertEquals("录音太短", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A refused hold leaves the word unlearnt on the server.
        assertFalse(server.user("student01").learnt.contains(word));

        server.tokens.clear();
        // With the session ended, a full hold sends the learning screen to log-in.
        say(learn, word, 600);
        next(learn, LoginActivity.class);
    }

    @Test
    public void wordListsShowTodaysWrongAndFinishedWordsFifteenAtATime() {
        HomeActivity home = planLoaded();
        tab(home).findViewById(R.id.rl_planRec).performClick();
        WordsListActivity lists = next(home, WordsListActivity.class);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) lists.findViewById(R.id.vp_words)).getAdapter();

        View today = pages.getItem(0).getView();
        assertEquals("单词数：18个", text(today, R.id.tv_wordsNum));
        ListView lv = today.findViewById(R.id.lv_words);
        ExpandAdapter rows = (ExpandAdapter) lv.getAdapter();
        // Only 15 of the 18 words come first; selecting row 14, the last one loaded, brings in the
        // other three.
        assertEquals(15, rows.getCount());
        lv.setSelection(14);
        waitFor(() -> rows.getCount() == 18);

        String word = rows.getItem(0).getWord();
        // Details arrive after the words, so the test waits for them before expanding a row.
        waitFor(() -> !rows.getItem(0).getDetail().isEmpty());
        shadowOf(lv).performItemClick(0);
        // The row is rebuilt from the adapter after the click so its expanded state can be read.
        View row = rows.getView(0, null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_hideLayout).getVisibility());
        List<Object> seed = server.words.get(word); // the day picks the words: some have two meanings
        StringBuilder detail = new StringBuilder();
        // Pairs seed entries from index 3 on: a seed of 7 entries gives lines from entries 3-4 and
        // 5-6, each ending in a newline, and an unpaired last entry is skipped.
        for (int i = 3; i + 1 < seed.size(); i += 2) detail.append(seed.get(i)).append(seed.get(i + 1)).append('\n');
        assertEquals(detail.toString(), text(row, R.id.tv_theWordDetail));
        row.findViewById(R.id.iv_play_wordPron).performClick();
        assertTrue(heard(word));

        String[] expected = {"单词数：1个 banana", "单词数：2个 apple"};
        int[] tabs = {R.id.rb_wrong, R.id.rb_hadFinish};
        for (int i = 0; i < 2; i++) {
            lists.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View page = pages.getItem(i + 1).getView();
            // A one-element array, because the lambda cannot assign a local variable; it keeps the
            // adapter the wait found.
            ExpandAdapter[] a = new ExpandAdapter[1];
            waitFor(() -> (a[0] = (ExpandAdapter) ((ListView) page.findViewById(R.id.lv_words)).getAdapter()) != null
                    && !a[0].getItem(0).getDetail().isEmpty());
            // The wrong list is expected to hold banana alone, and the finished list two words
            // starting with apple.
            assertEquals(expected[i], text(page, R.id.tv_wordsNum) + " " + a[0].getItem(0).getWord());
        }
    }

    @Test
    public void wordListsWithAnExpiredSessionGoToLogIn() {
        HomeActivity home = planLoaded();
        server.tokens.clear();
        tab(home).findViewById(R.id.rl_planRec).performClick();
        // The lists screen opens and then moves on to log-in.
        next(next(home, WordsListActivity.class), LoginActivity.class);
    }

    @Test
    public void planSettingsShowTheBooksAndTheWheelAndSavingCloses() {
        // Logs in first, then launches the settings screen directly.
        home("student01");
        SelectLearningActivity select = launch(new Intent(app(), SelectLearningActivity.class));
        ListView books = select.findViewById(R.id.lv_wordBook);
        assertEquals(3, books.getAdapter().getCount());
        select.findViewById(R.id.ll_bookDetail).performClick();
        // Opening the book detail and picking row 1 shows that book's title and word count.
        shadowOf(books).performItemClick(1);
        assertEquals("2016年广东高考听说词汇必备单词本 单词数：1820",
                text(select.getWindow().getDecorView(), R.id.tv_bookTitle) + " " + text(select.getWindow().getDecorView(), R.id.tv_wordNum));
        assertTrue(texts(select).contains("30个50天"));

        select.onBackPressed();
        // Back brings up a dialog instead of closing the screen; its positive button keeps the
        // screen open and its negative button closes it.
        assertFalse(select.isFinishing());
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive)).performClick();
        assertFalse(select.isFinishing());
        select.onBackPressed();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative)).performClick();
        assertTrue(select.isFinishing());

        select = launch(new Intent(app(), SelectLearningActivity.class));
        select.findViewById(R.id.tv_savePlan).performClick();
        // Saving the plan shows the toast and closes the screen.
        assertEquals("计划已更改。", ShadowToast.getTextOfLatestToast());
        assertTrue(select.isFinishing());
    }
}
