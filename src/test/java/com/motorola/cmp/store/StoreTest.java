/*
 * Opens SongDetailsActivity the way a player passes a song, as a stream or as a local song with a
 * store flag, and checks what the screen offers. A stream's details link to the web store with the
 * song's fields as query parameters. Its menu shows the blip and music map items and opens the
 * video results tab of MainActivity with the artist and title. A local song's details hide the buy
 * button, and resync closes the screen with a result for the caller.
 */
package com.motorola.cmp.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.Menu;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.SongDetailsActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.pelvazo.common.model.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Rule
    public final Host host = new Host();

    /** Opens the song details as a player does (AbsMusicPlayer.showSongDetails). */
    private Activity showSongDetails(int type, boolean store) {
        host.launch();
        host.click(host.current().getString(R.string.eula_accept));
        Song s = new Song();
        s.title = "Harbor Lights";
        s.artist = "The Lantern Keepers";
        s.album = "Tidewater";
        s.song_type = type;
        // cache_art is always the opposite of store, so the two tests cover only those two
        // combinations.
        host.current().startActivity(new Intent(host.current(), SongDetailsActivity.class)
                .putExtra("song", (Parcelable) s).putExtra("store", store).putExtra("cache_art", !store));
        return host.follow();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void streamSongDetailsBuyInTheWebStoreAndFindVideos() {
        Activity details = showSongDetails(Song.TYPE_SHOUTCAST, true);
        // The details list title, album and artist in that order.
        assertTrue(host.describe(), host.describe().contains("Harbor Lights\nTidewater\nThe Lantern Keepers\n"));

        host.click(details.getString(R.string.buy_song));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        Uri page = store.getData();
        assertEquals("store.example", page.getHost());
        assertEquals("/services/cmpStoreRedirect", page.getPath());
        assertEquals("The Lantern Keepers", page.getQueryParameter("artist"));
        assertEquals("Tidewater", page.getQueryParameter("album"));
        assertEquals("Harbor Lights", page.getQueryParameter("title"));

        details.openOptionsMenu();
        // Opening the menu first lets the shadow hand back the built menu for the visibility
        // checks.
        Menu menu = shadowOf(details).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_blip).isVisible());
        assertTrue(menu.findItem(R.id.menu_music_maps).isVisible());
        assertEquals(null, menu.findItem(R.id.menu_resync)); // a stream's song has no local lyrics to resync
        // The videos item does not open the results activity directly but MainActivity, with the
        // tab name and the search fields as extras.
        shadowOf(details).clickMenuItem(R.id.menu_videos);
        host.pump();
        Intent videos = nextStarted();
        assertEquals(MainActivity.class.getName(), videos.getComponent().getClassName());
        assertEquals("video_results", videos.getStringExtra("set_tab"));
        assertEquals("The Lantern Keepers", videos.getStringExtra(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST));
        assertEquals("Harbor Lights", videos.getStringExtra(GeneralVideoResultsActivity.KEY_SEARCH_TITLE));
    }

    @Test
    public void localSongDetailsHaveNoBuyAndResyncReturnsToThePlayer() {
        Activity details = showSongDetails(Song.TYPE_MUSIC_LOCAL, false);
        // isShown is false when the button or any of its parents is not visible, so this check
        // covers the button being hidden for a local song.
        assertFalse(details.findViewById(R.id.btnBuy).isShown());
        shadowOf(details).clickMenuItem(R.id.menu_resync);
        // Resync sets result code 1 and finishes, which is how the screen hands control back to
        // the player.
        assertEquals(1, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }
}
