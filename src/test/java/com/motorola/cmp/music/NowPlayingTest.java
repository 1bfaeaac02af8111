/*
 * Plays library songs and drives the now-playing and car-dock screens through view clicks, raw
 * touch events and a menu built by hand. It checks screen text, the metachanged extras read by
 * Music.playing, and PelvaZoMPD.peekStatus(). playSong reaches the player for one song. click
 * pumps after each press so the posted work has run before an assert. menu feeds a RoboMenu
 * through both menu callbacks so visibility matches what the phone would show. Going by these
 * asserts, status 1 follows a pause and 0 follows a resume.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.CarDockMusicPlayerActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.PelvaZoMPD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The now-playing screen and the car-dock player. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Rule
    public final Host host = new Host();

    private void playSong(String song) {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        host.click(song);
        host.follow();
    }

    private String shown(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        host.current().findViewById(id).performClick();
        // Without this pump, work posted by the click could still be pending when the test reads
        // the screen or the status.
        host.pump();
    }

    /** The options menu as the phone builds it when the menu key is pressed. */
    private Menu menu() {
        Menu menu = new RoboMenu(host.current());
        host.current().onCreateOptionsMenu(menu);
        // The prepare step can hide items for the current song; skipping it would report only what
        // create set.
        host.current().onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and event time share t; y is the view's vertical middle, so only x picks the spot.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0));
    }

    @Test
    public void theButtonsSliderAndTimesControlTheSong() {
        playSong("Paper Satellites");
        assertEquals("Mira Solano - Paper Satellites", shown(R.id.music_text_title));
        // Paper Satellites lasts two seconds.
        assertEquals("0:02", shown(R.id.music_text_duration));
        click(R.id.music_pause_play);
        // Clicking pause on a freshly started song sets status 1.
        assertEquals(1, PelvaZoMPD.peekStatus().status);
        View slider = host.current().findViewById(R.id.music_progress);
        // Pressing and releasing at 90% of the slider seeks near the end of the 2 s song.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.9f);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 0.9f);
        host.pump();
        assertEquals("0:02", shown(R.id.music_text_position));
        click(R.id.music_pause_play);
        // Resuming and running 500 ms carries the song past its end, so the next song, Salt and
        // Cedar, starts.
        host.pump(500);
        assertEquals("Salt and Cedar", playing("track"));
        assertEquals("The Lantern Keepers - Salt and Cedar", shown(R.id.music_text_title));
        // Skipping back from Salt and Cedar returns to Paper Satellites.
        click(R.id.music_skip_backward);
        assertEquals("Paper Satellites", playing("track"));
        View back = host.current().findViewById(R.id.music_skip_backward);
        host.pump(1500);
        // A long press, then a release at x = 1 after 1.5 s of play, must keep the same song and
        // leave the position at 0:00.
        back.performLongClick();
        host.pump(100);
        touch(back, MotionEvent.ACTION_UP, 1);
        host.pump();
        assertEquals("Paper Satellites", playing("track"));
        assertEquals("0:00", shown(R.id.music_text_position));
    }

    @Test
    public void theMenuAddsTheSongToAPlaylistAndOffersStoreItemsOnlyForStoreSongs() {
        playSong("Midnight Ferry");
        assertTrue(menu().findItem(R.id.menu_add_playlist).isVisible());
        shadowOf(host.current()).clickMenuItem(R.id.menu_add_playlist);
        host.pump();
        host.click(text(R.string.new_playlist));
        ((EditText) host.dialog().findViewById(R.id.text1)).setText("Road Trip");
        host.click(text(R.string.ok));
        // Road Trip already exists, so the already-exists prompt appears, and yes adds the song to
        // it.
        assertTrue(host.describe(), host.describe().contains(String.format(text(R.string.playlist_already_exists_new), "Road Trip")));
        host.click(text(R.string.yes));
        host.back();
        host.back();
        host.click(text(R.string.playlists));
        host.click("Road Trip");
        // Road Trip already holds three songs, so the added song is the fourth row, index 3.
        assertEquals("Midnight Ferry", Music.rows(host).get(3));

        host.current().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.example/downloads/harbor_lights.mp3")));
        // The address is made playable as a 3000 ms stream, which shows as "0:03".
        Host.playable("http://store.example/downloads/harbor_lights.mp3", 3000);
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        // For a streamed address the title line shows the address itself.
        assertEquals("http://store.example/downloads/harbor_lights.mp3", shown(R.id.music_text_title));
        assertEquals("0:03", shown(R.id.music_text_duration));
        Menu menu = menu();
        // Songs from the store hide both add-to-playlist and delete.
        assertFalse(menu.findItem(R.id.menu_add_playlist).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete_song).isVisible());
    }

    @Test
    public void theCarDockPlayerShufflesSkipsPausesAndShowsTheTimeLeftAtNight() {
        Music.openLibrary(host);
        // A car-dock intent with CURRENT_MODE "1" opens the car player in night colours, red text
        // as checked below. With "0" the text is black.
        host.current().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_CAR_DOCK)
                .setPackage(host.current().getPackageName()).putExtra("CURRENT_MODE", "1"));
        assertTrue(host.follow() instanceof CarDockMusicPlayerActivity);
        assertEquals(Color.parseColor("#ffff4040"), ((TextView) host.current().findViewById(R.id.SongTextView)).getCurrentTextColor());
        click(R.id.ShuffleAllImageButton);
        assertEquals("5", playing("totaltrack"));
        String first = playing("track");
        assertEquals(first, shown(R.id.SongTextView));
        // The car player shows time left with a leading minus, here at most two seconds.
        assertTrue(shown(R.id.PositionTextView), shown(R.id.PositionTextView).matches("-0:0[0-2]"));
        click(R.id.SkipForwardImageButton);
        assertFalse(first.equals(playing("track")));
        click(R.id.PlayPauseImageButton);
        assertEquals(1, PelvaZoMPD.peekStatus().status);
        click(R.id.PlayPauseImageButton);
        // A second press resumes, so the status goes back to 0.
        assertEquals(0, PelvaZoMPD.peekStatus().status);
    }

    @Test
    public void theCarDockRepeatStartsTheShuffleAgainWhenTheSongsRunOut() {
        Music.openLibrary(host);
        host.current().startActivity(new Intent(host.current(), CarDockMusicPlayerActivity.class).putExtra("CURRENT_MODE", "0"));
        host.follow();
        assertEquals(Color.BLACK, ((TextView) host.current().findViewById(R.id.SongTextView)).getCurrentTextColor());
        click(R.id.RepeatToggleButton);
        click(R.id.ShuffleAllImageButton);
        // With repeat on, 14 s of pumping runs through the shuffled songs.
        host.pump(14000);
        boolean ended = false;
        for (Intent i : shadowOf(host.current().getApplication()).getBroadcastIntents()) {
            // The |= keeps the flag true once any sent broadcast is playerstopped.
            ended |= "com.android.music.playerstopped".equals(i.getAction());
        }
        assertTrue(ended);
        // Status 0 after the stop shows playback began again.
        assertEquals(0, PelvaZoMPD.peekStatus().status);
    }
}
