/*
 * Robolectric tests drive the Song ID tab through the Host rule. Each test launches the app,
 * accepts the EULA prompt and opens the tab, then works on the child activity that MainActivity's
 * LocalActivityManager currently shows. The tests cover a full search with its details and store
 * link, pressing back while listening, a silent clip, an unreachable service followed by a resend,
 * removing a stored failed record, and a history store that cannot be written. Besides the screen
 * text from host.describe(), assertions read what the stubs recorded, such as
 * SongIdService.lastAgent, and the clip files in the cache folder.
 */
package com.motorola.cmp.songid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.CacheUtils;
import com.motorola.cmp.host.Host;
import com.pelvazo.common.partner.songid.SearchResults;
import com.pelvazo.partner.midomi.db.SearchHistoryDb;

import host.stubs.SongIdService;
import host.stubs.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SongIdTest {

    /**
     * Gives each test its own app session; every helper below reads the foreground activity from
     * it.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Resolves a string resource through the current activity, so the labels the tests click come
     * from the app's own resources and not from literal English.
     */
    private String text(int id) {
        return host.current().getString(id);
    }

    /**
     * The tabs run as activities embedded in MainActivity, and this returns the one currently
     * shown. The cast throws ClassCastException if the foreground activity is not MainActivity.
     */
    private Activity child() {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    /** Opens the Song ID tab from the start screen, as the user does. */
    private void openSongId() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.song_id));
        // Moves the host to the activity the tab click started; the next check confirms that the
        // Song ID screen is the embedded child.
        host.follow();
        assertTrue(child() instanceof SongIDMainActivity);
    }

    /** Taps "run search": the phone listens for the recorder's 12 seconds (real time), then sends the clip. */
    private void search() {
        // Clicks the button by ID, not by label, and returns at once, so callers must wait for the
        // outcome themselves.
        child().findViewById(R.id.btnRunSearch).performClick();
    }

    private void longPressRow(int position) {
        // getChildAt indexes visible rows, so position 0 is the first row on screen; the pump runs
        // pending UI work so the dialog that the long press opens is there for the caller's next
        // click.
        ListView list = ((SongIDMainActivity) child()).getListView();
        list.getChildAt(position).performLongClick();
        host.pump();
    }

    @Test
    public void aSearchFindsTheSongsAndOneOpensItsDetailsAndStore() {
        openSongId();
        search();
        // The search runs asynchronously, so the test waits until the child has switched to the
        // results activity; the string is the failure label.
        host.waitFor("no results shown", () -> child() instanceof SongIDResultsActivity);
        String results = host.describe();
        // Harbor Lights by The Lantern Keepers appears twice before Paper Satellites, so the check
        // pins both the entries and their order as describe() lists them line by line.
        assertTrue(results, results.contains("Harbor Lights\nThe Lantern Keepers\nHarbor Lights\nThe Lantern Keepers\n"
                + "Paper Satellites\nMira Solano"));
        // the clip went with the phone's identity and the service tier
        assertTrue(SongIdService.lastAgent, SongIdService.lastAgent.contains(
                "AppVersion=1.0.0_OEM_LITE IMEI=354712040382917 IMSI=310260481526033"));

        // Clicking a result by its title opens the detail activity in the same tab, which the next
        // line checks through child().
        host.click("Paper Satellites");
        assertTrue(child() instanceof SongIDSongDetailActivity);
        assertTrue(host.describe(), host.describe().contains("Paper Satellites\nNorthern Static\nMira Solano"));
        // The cover ImageView is the first child of the albumcover container, which is why the
        // lookup goes through ViewGroup.
        ImageView cover = (ImageView) ((android.view.ViewGroup) child().findViewById(R.id.albumcover)).getChildAt(0);
        // The cover loads in the background; the test waits for a bitmap whose top-left pixel has
        // the expected value, which tells the fetched image apart from any other drawable.
        host.waitFor("the service's cover not shown", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) == 0xff46823c);

        child().findViewById(R.id.btnBuy).performClick();
        // Robolectric records the started intent on the application instead of launching it, so
        // getNextStartedActivity returns the buy button's view intent.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri page = store.getData();
        // The store link carries the artist, album and title shown on the detail screen as query
        // parameters.
        assertEquals("store.example", page.getHost());
        assertEquals("Mira Solano", page.getQueryParameter("artist"));
        assertEquals("Northern Static", page.getQueryParameter("album"));
        assertEquals("Paper Satellites", page.getQueryParameter("title"));
    }

    @Test
    public void backWhileListeningStopsTheRecordingAndSendsNothing() throws Exception {
        // lastAgent is a static on the stub and can keep a value from an earlier test, so it is
        // cleared before the final check.
        SongIdService.lastAgent = null;
        openSongId();
        File clips = CacheUtils.getCacheFolder("songid");
        // The folder is listed first so the clip this test records can be told apart from files
        // already there.
        List<String> before = Arrays.asList(clips.list());
        child().findViewById(R.id.btnRunSearch).performClick();
        // One second in, recording is still under way, so the screen must show the listening text
        // when back is pressed.
        host.pump(1000);
        assertTrue(host.describe(), host.describe().contains(text(R.string.listening)));
        host.back();
        assertTrue(child() instanceof SongIDMainActivity);
        List<String> clip = new ArrayList<>(Arrays.asList(clips.list()));
        clip.removeAll(before);
        // The two listings must differ by exactly one file: recording started, and the back press
        // left its clip in place.
        assertEquals(1, clip.size());
        assertTrue(new File(clips, clip.get(0)).length() > 6); // the recorder stopped and wrote what it heard
        // A further second gives any upload time to happen; a null lastAgent shows nothing reached
        // the service, and the empty list shows no history row was kept.
        host.pump(1000);
        assertEquals(null, SongIdService.lastAgent);
        assertEquals(0, ((SongIDMainActivity) child()).getListView().getCount());
    }

    @Test
    public void silenceFindsNoMatchAndIsNotKept() {
        // The source overrides none of its default methods, so the recorder reads whatever the
        // shadow's defaults give, and the test expects that audio to match nothing.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { });
        openSongId();
        search();
        // The no-match text appears in a dialog, as the next line confirms.
        host.waitFor(text(R.string.sorry_no_matches));
        assertNotNull(host.dialog());
        host.click(text(R.string.ok));
        assertTrue(child() instanceof SongIDMainActivity);
        // After OK the main screen has no history row, so a search without a match is not
        // recorded.
        assertEquals(0, ((SongIDMainActivity) child()).getListView().getCount());
    }

    @Test
    public void aFailedSearchIsKeptAndItsClipResent() throws Exception {
        openSongId();
        // With the stub server stopped the upload fails, which leads to the retry prompt instead
        // of results.
        StubServer.stop(); // the service cannot be reached
        search();
        host.waitFor(text(R.string.retry));
        // Cancelling the retry returns to the main screen, where the failed search is kept as a
        // row that offers to resend its clip.
        host.click(text(R.string.cancel));
        assertTrue(child() instanceof SongIDMainActivity);
        assertTrue(host.describe(), host.describe().contains(text(R.string.select_to_resend_clip)));

        StubServer.start();
        // With the server back, clicking that row resends the stored clip and opens the results.
        host.click(text(R.string.select_to_resend_clip));
        host.waitFor("no results shown", () -> child() instanceof SongIDResultsActivity);
        host.back();
        assertTrue(child() instanceof SongIDMainActivity);
        // The history row now shows the first song's title and a plural line built by
        // getQuantityString with quantity 2, that is, two further songs besides Harbor Lights.
        assertTrue(host.describe(), host.describe().contains("Harbor Lights\n"
                + host.current().getResources().getQuantityString(R.plurals.N_additional_songs, 2, 2)));
        host.click("Harbor Lights"); // the found record opens its results
        assertTrue(child() instanceof SongIDResultsActivity);
    }

    @Test
    public void aFailedRecordIsRemovedAfterTheQuestion() throws Exception {
        // Seeds the history database before the screen opens with one earlier record of status 1,
        // a clip path and a search time one minute before now, so the list shows it as row 0.
        SearchResults failed = new SearchResults();
        failed.status = 1;
        failed.recording_path = "/sdcard/earlier-clip";
        failed.search_time = System.currentTimeMillis() - 60000;
        SearchHistoryDb.addSearchResult(RuntimeEnvironment.getApplication(), failed);
        openSongId();
        // A long press asks for confirmation before anything is removed.
        longPressRow(0);
        assertTrue(host.describe(), host.describe().contains(text(R.string.confirm_remove_songid_record)));
        // Answering no keeps the row; the second long press followed by yes removes it and leaves
        // the list empty.
        host.click(text(R.string.no));
        assertEquals(1, ((SongIDMainActivity) child()).getListView().getCount());
        longPressRow(0);
        host.click(text(R.string.yes));
        assertEquals(0, ((SongIDMainActivity) child()).getListView().getCount());
    }

    @Test
    public void aSearchThatCannotBeStoredOffersARetry() {
        openSongId();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("songid");
        // Replacing the database file with a directory of the same name makes storing the history
        // fail; both calls must succeed or the setup itself fails the test.
        assertTrue(db.delete() && db.mkdir()); // the history's storage fails during the search
        search();
        // The storage failure leads to the retry dialog, and the results screen is never shown.
        host.waitFor(text(R.string.retry));
        assertNotNull(host.dialog());
        assertFalse(child() instanceof SongIDResultsActivity);
    }
}
