/*
 * Tests the community song search through one helper that opens the search, picks a mode, types
 * into a field and submits. Results sit in a SongSearchResultsAdapter that loads in pages: after
 * the first page it holds 50 songs and flags that more are waiting, and drawing the last row asks
 * for the next page. The tests cover paging into a song's details and its map, phrase matches, an
 * empty result, and retries while StubServer is stopped, for both the first page and a later one.
 */
package com.motorola.cmp.community;

import static com.motorola.cmp.community.CommunityTest.child;
import static com.motorola.cmp.community.CommunityTest.openCommunity;
import static com.motorola.cmp.community.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.adapters.SongSearchResultsAdapter;
import com.motorola.cmp.community.maps.MusicMapActivity;
import com.motorola.cmp.host.Host;

import host.stubs.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community's song and lyric search, its pages of results and the song details they open. */
@RunWith(RobolectricTestRunner.class)
public class SongSearchTest {

    @Rule
    public final Host host = new Host();

    /**
     * mode is the label of the search kind, and field is the id of an EditText that must exist on
     * the screen that mode opens.
     */
    private void search(int mode, int field, String words) {
        openCommunity(host);
        host.click(text(host, R.string.song_lyrics_search));
        host.click(text(host, mode));
        ((EditText) child(host).findViewById(field)).setText(words);
        host.click(text(host, R.string.search));
    }

    private SongSearchResultsAdapter results() {
        return (SongSearchResultsAdapter) ((ListView) child(host).findViewById(android.R.id.list)).getAdapter();
    }

    /** Scrolls to the list's last row, which asks for the next page when it is drawn. */
    private void scrollToEnd() {
        ListView list = child(host).findViewById(android.R.id.list);
        // On an empty list the index is -1.
        list.setSelection(list.getCount() - 1);
        host.pump();
    }

    @Test
    public void aSongSearchLoadsTheNextPageAtTheEndAndOpensASongsDetails() {
        search(R.string.search_by_song, R.id.edit_title, "love");
        host.waitFor("Love at Low Tide");
        // getCountData counts loaded songs: 50 after the first page, 51 after the second, and the
        // waiting flag then clears because no more pages follow.
        assertEquals(50, results().getCountData());
        assertTrue(results().isWaitingAppend());
        scrollToEnd();
        host.waitFor("Love Letters");
        assertEquals(51, results().getCountData());
        assertFalse(results().isWaitingAppend());

        host.click("Love Letters");
        assertTrue(child(host) instanceof CommunitySongDetailsActivity);
        // The details show title, album and artist in text1, text2 and text3.
        assertEquals("Love Letters", ((TextView) child(host).findViewById(R.id.text1)).getText().toString());
        assertEquals("Rue des Songes", ((TextView) child(host).findViewById(R.id.text2)).getText().toString());
        assertEquals("Celeste Moreau", ((TextView) child(host).findViewById(R.id.text3)).getText().toString());

        // the details' menu shows where the song is played
        shadowOf(host.current()).clickMenuItem(R.id.menu_music_maps);
        assertTrue(child(host) instanceof MusicMapActivity);
        assertTrue(host.describe().contains("Celeste Moreau - Love Letters"));
    }

    @Test
    public void aPhraseSearchShowsTheLinesThatHoldIt() {
        search(R.string.search_by_phrase, R.id.edit_phrase, "night");
        host.waitFor("we sail out at night");
        String screen = host.describe();
        assertTrue(screen, screen.contains("Harbor Lights by The Lantern Keepers")
                && screen.contains("paper satellites falling through the night") && !screen.contains("salt and cedar"));
        // Five rows in all for this phrase.
        assertEquals(5, results().getCount());
    }

    @Test
    public void aSearchWithNothingFoundSaysSo() {
        search(R.string.search_by_song, R.id.edit_artist, "nobody at all");
        host.waitFor(text(host, R.string.no_results));
    }

    @Test
    public void aFailedPageOffersARetry() throws Exception {
        StubServer.stop();
        search(R.string.search_by_song, R.id.edit_title, "love");
        // A failed first page shows a dialog; the test waits for any dialog because its text is
        // not checked.
        host.waitFor("no retry offered", () -> host.dialog() != null);
        StubServer.start();
        host.click(text(host, R.string.retry));
        host.waitFor("Love at Low Tide");

        StubServer.stop();
        scrollToEnd();
        // A failed later page shows the retry_cause_error text instead of a dialog; clicking it
        // and scrolling to the end again fetches the page.
        host.waitFor(text(host, R.string.retry_cause_error));
        StubServer.start();
        host.click(text(host, R.string.retry_cause_error));
        scrollToEnd();
        host.waitFor("Love Letters");
        // The same 51 as an unbroken search, so the failed page added no songs and lost none.
        assertEquals(51, results().getCountData());
    }
}
