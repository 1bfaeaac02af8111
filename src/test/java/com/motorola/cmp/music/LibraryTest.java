/*
 * Each test opens the library tab with Music.openLibrary and walks the lists by clicking visible
 * text. Results are read through the Music helpers: rows for list titles, playing for extras of
 * the last metachanged broadcast, and child for the activity inside the tab host. The tests cover
 * filtering artists and drilling down to an album's songs, the track counts of shuffle-all and of
 * one artist, a song file opened from outside, and the playlists screen. The library holds five
 * songs, as the totaltrack of "5" and the recently added list show.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.child;
import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.rows;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music library tab: its menu, artists, albums, playlists, and songs handed to the tab. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void anArtistLeadsToTheirAlbumsAndAnAlbumToItsSongsInTrackOrder() {
        Music.openLibrary(host);
        host.click(text(R.string.artists));
        ((ListActivity) child(host)).getListView().setFilterText("mira");
        // Pumping lets the filter run before the screen is described.
        host.pump();
        // A non-matching artist must be gone from the filtered list.
        assertFalse(host.describe(), host.describe().contains("Copper Fields"));
        host.click("Mira Solano");
        String albums = host.describe();
        // An artist's screen offers an all-songs entry plus only that artist's albums.
        assertTrue(albums, albums.contains(text(R.string.all_songs)) && albums.contains("Northern Static"));
        assertFalse(albums, albums.contains("Tidewater"));
        host.click("Northern Static");
        // Album songs come in track order, so Paper Satellites must precede Midnight Ferry.
        assertEquals(Arrays.asList("Paper Satellites", "Midnight Ferry"), rows(host));
    }

    @Test
    public void shuffleAllPlaysEverySongAndAnArtistsPlayOnlyTheirs() {
        Music.openLibrary(host);
        host.click(text(R.string.shuffle_all_songs));
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        // The totaltrack extra is read as a string; "5" is every song in the library.
        assertEquals("5", playing("totaltrack"));
        host.back();
        host.click(text(R.string.artists));
        // A long press opens the row's context menu, whose play entry is then clicked.
        host.longPress("The Lantern Keepers");
        host.click(text(R.string.play));
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        // Only this artist's two songs are queued.
        assertEquals("2", playing("totaltrack"));
        assertEquals("The Lantern Keepers", playing("artist"));
    }

    @Test
    public void aSongFileOpenedFromAnotherAppPlaysAtOnce() {
        Music.openLibrary(host);
        // The file path comes from MediaStore by title; DATA is the only projected column, so it
        // is column 0.
        Cursor c = host.current().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA}, "title = ?", new String[] {"Salt and Cedar"}, null);
        // The song is expected to exist, so the first row is read without checking the result.
        c.moveToFirst();
        host.current().startActivity(new Intent(Intent.ACTION_VIEW).setClass(host.current(), MainActivity.class)
                .setDataAndType(Uri.parse("file://" + c.getString(0)), "audio/x-wav"));
        host.follow();
        // The second follow must land on the player.
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        assertTrue(host.describe(), host.describe().contains("The Lantern Keepers - Salt and Cedar"));
    }

    @Test
    public void thePlaylistsScreenOpensRecentlyAddedAndEachPlaylist() {
        Music.openLibrary(host);
        host.click(text(R.string.playlists));
        host.click("Road Trip");
        // Header views are skipped by rows, so only the playlist's three songs are listed.
        assertEquals(Arrays.asList("Dust on the Dial", "Harbor Lights", "Paper Satellites"), rows(host));
        host.back();
        host.click(text(R.string.recently_added_songs));
        // Recently added songs come in this fixed order, not alphabetical.
        assertEquals(Arrays.asList("Harbor Lights", "Salt and Cedar", "Paper Satellites", "Midnight Ferry",
                "Dust on the Dial"), rows(host));
    }
}
