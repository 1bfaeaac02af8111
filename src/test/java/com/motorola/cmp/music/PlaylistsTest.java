/*
 * Exercises the long-press menus of the song and playlist lists, and checks the results in the
 * MediaStore through the content resolver as well as on screen. The members and song helpers query
 * the playlists, playlist members and audio media tables directly, and return null when the named
 * row is missing so that deletions can be asserted. Road Trip is already present when the library
 * opens, and its three entries are relied on by the rename and remove tests.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.rows;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlists and songs changed from the lists' long-press menus. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * The rule gives the simulated phone the tests click through.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Fills the open dialog's text field and confirms with OK; it serves both the new-playlist and
     * the rename dialogs.
     */
    private void name(String name) {
        ((EditText) host.dialog().findViewById(R.id.text1)).setText(name);
        host.click(text(R.string.ok));
    }

    /**
     * Long-press, Add to playlist, New playlist, then names the playlist through the dialog.
     */
    private void addToNewPlaylist(String song, String name) {
        host.longPress(song);
        host.click(text(R.string.add_to_playlist));
        host.click(text(R.string.new_playlist));
        name(name);
    }

    /** Song titles of the playlist with this name in the media store, in play order. */
    private List<String> members(String playlist) {
        // Looks the playlist id up by exact name, then lists its member titles sorted by
        // play_order; it returns null when no playlist of that name exists.
        List<String> titles = new ArrayList<>();
        Cursor p = host.current().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "name = ?", new String[] {playlist}, null);
        if (!p.moveToFirst()) return null;
        Cursor c = host.current().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                p.getLong(0)), new String[] {"title"}, null, null, "play_order");
        while (c.moveToNext()) titles.add(c.getString(0));
        return titles;
    }

    /**
     * Returns the first matching row's value of that column for the song with this title, or null
     * when the store has no such song; _data yields the file path and _id the row id.
     */
    private String song(String title, String column) {
        Cursor c = host.current().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {column}, "title = ?", new String[] {title}, null);
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void aNewPlaylistTakesTheSongAndTheSameNameAgainAsksToAddToIt() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        // Playlists are created from the Songs list, so the first call makes Late Night with one
        // song.
        addToNewPlaylist("Midnight Ferry", "Late Night");
        assertEquals(Arrays.asList("Midnight Ferry"), members("Late Night"));
        // Asking to create a playlist under a name already taken brings up the already-exists
        // prompt, and Yes adds the song to the existing playlist instead.
        addToNewPlaylist("Harbor Lights", "Late Night");
        assertTrue(host.describe(), host.describe().contains(String.format(text(R.string.playlist_already_exists_new), "Late Night")));
        host.click(text(R.string.yes));
        host.longPress("Salt and Cedar");
        host.click(text(R.string.add_to_playlist));
        // Existing playlists are listed in the Add to playlist menu, so picking Late Night appends
        // a third song in order.
        host.click("Late Night");
        assertEquals(Arrays.asList("Midnight Ferry", "Harbor Lights", "Salt and Cedar"), members("Late Night"));
    }

    @Test
    public void aPlaylistIsRenamedUnlessTheNameIsTakenAndDeletedAfterAsking() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        addToNewPlaylist("Midnight Ferry", "Late Night");
        host.back();
        host.click(text(R.string.playlists));
        host.longPress("Late Night");
        host.click(text(R.string.rename));
        // Road Trip is taken, so the rename is refused with a message that OK dismisses, leaving
        // the playlist named Late Night.
        name("Road Trip");
        assertTrue(host.describe(), host.describe().contains(String.format(text(R.string.playlist_already_exists_rename), "Road Trip")));
        host.click(text(R.string.ok));
        host.longPress("Late Night");
        host.click(text(R.string.rename));
        name("Evening");
        // The renamed playlist keeps its song under the new name.
        assertEquals(Arrays.asList("Midnight Ferry"), members("Evening"));
        host.longPress("Evening");
        host.click(text(R.string.delete));
        // No keeps the playlist; the second attempt answers Yes, which removes both the row and
        // the store entry.
        host.click(text(R.string.no));
        assertTrue(host.describe().contains("Evening"));
        host.longPress("Evening");
        host.click(text(R.string.delete));
        host.click(text(R.string.yes));
        assertFalse(host.describe().contains("Evening"));
        assertEquals(null, members("Evening"));
        // Deleting another playlist leaves Road Trip with its three entries.
        assertEquals(3, members("Road Trip").size());
    }

    @Test
    public void removingFromAPlaylistTakesOutOnlyThatEntry() {
        Music.openLibrary(host);
        host.click(text(R.string.playlists));
        host.click("Road Trip");
        // Removal from a playlist only drops the entry: the list and the store agree on the two
        // remaining titles, and the song still has its file path.
        host.longPress("Harbor Lights");
        host.click(text(R.string.remove_from_playlist));
        assertEquals(Arrays.asList("Dust on the Dial", "Paper Satellites"), rows(host));
        assertEquals(Arrays.asList("Dust on the Dial", "Paper Satellites"), members("Road Trip"));
        assertTrue(song("Harbor Lights", "_data") != null);
    }

    @Test
    public void aDeletedSongLeavesTheCardTheStoreAndThePlayQueue() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        // Tapping a song starts the whole list playing from it; back returns to the list for the
        // long-press.
        host.click("Midnight Ferry");
        host.follow();
        host.back();
        // The path comes from the song's _data column, so the file on storage can be checked
        // before and after deleting.
        File file = new File(song("Midnight Ferry", "_data"));
        assertTrue(file.exists());
        host.longPress("Midnight Ferry");
        host.click(text(R.string.delete));
        host.click(text(R.string.yes));
        assertFalse(file.exists());
        assertEquals(null, song("Midnight Ferry", "_id"));
        // The deleted song is gone from the list, the store and the queue; playback moved to the
        // next song, which the star marks, and the queue now counts 4.
        assertEquals(Arrays.asList("Dust on the Dial", "Harbor Lights", "Paper Satellites*", "Salt and Cedar"), rows(host));
        assertEquals("4", playing("totaltrack"));
    }

    @Test
    public void deletingASongBeforeTheOnePlayingKeepsTheQueueOnTheSongsAfterIt() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        // Paper Satellites is fourth of five; deleting the first song shifts every later position,
        // yet skip must still reach the song after the one playing.
        host.click("Paper Satellites");
        host.follow();
        host.back();
        host.longPress("Dust on the Dial");
        host.click(text(R.string.delete));
        host.click(text(R.string.yes));
        host.current().startActivity(new Intent(host.current(), MusicPlayerActivity.class));
        host.follow();
        host.current().findViewById(R.id.music_skip_forward).performClick();
        host.pump();
        assertEquals("Salt and Cedar", playing("track"));
    }

    @Test
    public void aSongIsSetAsTheRingtone() {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        // The earlier setting is kept to prove the menu item changed it.
        String before = Settings.System.getString(host.current().getContentResolver(), Settings.System.RINGTONE);
        host.longPress("Salt and Cedar");
        host.click(text(R.string.set_as_ringtone));
        String ringtone = Settings.System.getString(host.current().getContentResolver(), Settings.System.RINGTONE);
        assertNotEquals(before, ringtone);
        // The ringtone is stored as the content URI of the song's row in the external audio table.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(song("Salt and Cedar", "_id"))).toString(), ringtone);
    }
}
