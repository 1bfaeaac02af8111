/*
 * Checks the songs screen as opened from the library, an album, a playlist and a download link:
 * tapping a row queues the shown list from that song, and the list marks the playing row with a
 * trailing star. Each test plays, skips with the player's forward button and compares what plays
 * or the list rows through the shared Music helpers.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.rows;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.library.SongsListActivity;
import com.motorola.cmp.player.MusicPlayerActivity;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The songs screen (SongsListActivity): songs of the library, an album, a playlist or recently added. */
@RunWith(RobolectricTestRunner.class)
public class SongsListTest {

    /**
     * The rule gives the simulated phone the tests click through.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Taps the player's skip-forward button and pumps so the service moves to the next song first.
     */
    private void skip() {
        host.current().findViewById(R.id.music_skip_forward).performClick();
        host.pump();
    }

    @Test
    public void aTappedSongPlaysTheListOnFromItAndTheListMarksWhatPlays() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        host.click("Midnight Ferry");
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        skip();
        assertTrue(host.describe(), host.describe().contains("Mira Solano - Paper Satellites"));
        host.back();
        // After the skip the list shows Paper Satellites starred, the song after Midnight Ferry in
        // list order.
        assertEquals(Arrays.asList("Dust on the Dial", "Harbor Lights", "Midnight Ferry", "Paper Satellites*",
                "Salt and Cedar"), rows(host));
    }

    @Test
    public void aPlaylistPlaysInItsOrderAndMarksTheRowPlaying() {
        Music.openLibrary(host);
        host.click(text(R.string.playlists));
        host.click("Road Trip");
        // Playlist order here is Dust on the Dial, Harbor Lights, Paper Satellites, so skipping
        // from Harbor Lights reaches Paper Satellites rather than the next song in library order.
        host.click("Harbor Lights");
        host.follow();
        skip();
        assertEquals("Paper Satellites", playing("track"));
        host.back();
        assertEquals(Arrays.asList("Dust on the Dial", "Harbor Lights", "Paper Satellites*"), rows(host));
    }

    @Test
    public void theShuffleRowOfAnAlbumPlaysOnlyThatAlbum() {
        Music.openLibrary(host);
        host.click(text(R.string.albums));
        host.click("Tidewater");
        // The shuffle row queues only the album's two songs.
        host.click(text(R.string.shuffle_these_songs));
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        assertEquals("2", playing("totaltrack"));
        assertEquals("Tidewater", playing("album"));
    }

    @Test
    public void recentlyAddedOpenedFromADownloadPlaysNewestFirstFromTheSongChosen() {
        Music.openLibrary(host);
        // These set_tab and playlist_id extras open the songs screen titled Recently added, as the
        // checks below show.
        host.current().startActivity(new Intent(host.current(), MainActivity.class)
                .putExtra("set_tab", "lib_songs").putExtra("playlist_id", -542546));
        host.follow();
        assertTrue(Music.child(host) instanceof SongsListActivity);
        assertTrue(host.describe(), host.describe().startsWith(text(R.string.recently_added_songs)));
        host.longPress("Paper Satellites");
        host.click(text(R.string.play));
        host.follow();
        assertEquals("Paper Satellites", playing("track"));
        skip();
        // Newest first means Midnight Ferry comes after Paper Satellites in this list.
        assertEquals("Midnight Ferry", playing("track"));
    }
}
