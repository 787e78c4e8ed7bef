/*
 * Tests the word search screen reached from the home search icon: a looked-up word's display and
 * pronunciation, the history of looked-up words and its order, spellings that differ only in case,
 * unknown words, emoji input and a lapsed session. Every data source handed to the media player is
 * logged in played and reported as one second long. lookUp types a word, taps search and waits
 * until shown matches exactly, and history reads the list after clearing the input.
 */
package com.galvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevo.activity.HomeActivity;
import com.galvevo.activity.LoginActivity;
import com.galvevo.activity.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Looking a word up from the home search icon, and the history of looked-up words. */
public class SearchTest extends AppTestBase {
    /**
     * Every data source the media player was given, in order, so a test can check that a word's
     * audio URL was played.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void ears() {
        // Accepts any source, so no playback fails for lack of media info and every played sound
        // is logged.
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            played.add(s);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * Logs in as a student and opens search from the home screen.
     */
    private static SearchActivity search() {
        HomeActivity home = home("student01");
        home.findViewById(R.id.iv_search).performClick();
        return next(home, SearchActivity.class);
    }

    /**
     * Word, phonetics and detail joined by single spaces; blank views still add their space, which
     * is where the trailing spaces in the unknown-word expectation come from.
     */
    private static String shown(SearchActivity s) {
        return ((TextView) s.findViewById(R.id.tv_word)).getText() + " " + ((TextView) s.findViewById(R.id.tv_phon)).getText()
                + " " + ((TextView) s.findViewById(R.id.tv_detail)).getText();
    }

    private static void lookUp(SearchActivity s, String word, String expected) {
        ((EditText) s.findViewById(R.id.et_searchWord)).setText(word);
        s.findViewById(R.id.iv_search).performClick();
        // The wait needs an exact match, so an expected string must include the detail's trailing
        // newlines.
        waitFor(() -> shown(s).equals(expected));
    }

    private static String history(SearchActivity s) {
        // The clear-text icon is tapped before the list is read.
        s.findViewById(R.id.iv_deleteText).performClick();
        ListView lv = s.findViewById(R.id.lv_search);
        StringBuilder b = new StringBuilder();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // Rows are built from the adapter directly, so rows not laid out on screen are still
            // read.
            View row = lv.getAdapter().getView(i, null, lv);
            b.append(((TextView) row.findViewById(R.id.tv_searchWord)).getText()).append(' ');
        }
        // Trimmed, so an empty history gives the empty string.
        return b.toString().trim();
    }

    @Test
    public void aLookedUpWordIsShownHeardAndJoinsTheHistory() {
        SearchActivity s = search();
        lookUp(s, "apple", "apple [ˈæpl]  [ˈæpl] n.苹果\n");
        s.findViewById(R.id.iv_readWord).performClick();
        assertTrue(played.contains(DataSource.toDataSource(String.format(WordsTest.TTS, "apple"))));
        assertEquals("apple", history(s));

        lookUp(s, "book", "book [bʊk]  [bʊk] n.书\nv.预订\n");
        // The newest word is listed first.
        assertEquals("book apple", history(s));

        // Position 1 is the older word, apple, which is shown again and put back in the input.
        shadowOf((ListView) s.findViewById(R.id.lv_search)).performItemClick(1);
        waitFor(() -> shown(s).startsWith("apple [ˈæpl]"));
        assertEquals("apple", ((EditText) s.findViewById(R.id.et_searchWord)).getText().toString());
    }

    @Test
    public void twoSpellingsOfOneWordKeepTheirOwnRowsAndTheScreenOpensAgain() {
        SearchActivity s = search();
        lookUp(s, "window", "window [ˈwɪndəʊ]  [ˈwɪndoʊ] n.窗户\n");
        lookUp(s, "Window", "Window [ˈwɪndəʊ]  [ˈwɪndoʊ] n.窗户\n");
        // Lookups that differ only in case keep separate rows.
        assertEquals("Window window", history(s));
        s.finish();
        // A freshly opened search screen shows the same history, so the history outlives the
        // activity.
        assertEquals("Window window", history(search()));
    }

    @Test
    public void unknownWordsEmojiAndAnExpiredSession() {
        SearchActivity s = search();
        lookUp(s, "qwerty", "Not found  ");
        assertEquals(View.INVISIBLE, s.findViewById(R.id.iv_readWord).getVisibility());
        assertEquals("", history(s));

        ((EditText) s.findViewById(R.id.et_searchWord)).setText("hi\ud83d\ude00");
        // Entering a surrogate pair is expected to be refused with a toast and to leave the field
        // empty.
        assertEquals("不支持输入表情", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) s.findViewById(R.id.et_searchWord)).getText().toString());

        server.tokens.clear();
        // With the tokens cleared the lookup shows the not-found text and the app moves on to
        // log-in.
        lookUp(s, "apple", "Not found  ");
        next(s, LoginActivity.class);
    }
}
