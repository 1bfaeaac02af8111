/*
 * Plays a song from the library's song list and checks what the now-playing and song details
 * screens show of its lyrics against the media player's position. A create listener gathers each
 * MediaPlayer the app makes, and the tests read the last one as the playing player. Between songs
 * StubServer is stopped or started, so a song gets its lyrics from the service, from the cache, or
 * not at all. arrived is also used by the other lyric tests to wait until a view's search has
 * ended.
 */
package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.SongDetailsActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.views.AbsLyricView;
import com.motorola.cmp.views.HorizontalSlider;

import host.stubs.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Lyrics for the playing song: the now-playing screen and song details, from the lyrics service or its cache. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @Rule
    public final Host host = new Host();

    /**
     * Filled only by the listener play() installs, so a test must call play() before it reads from
     * this list.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>(); // the phone's players the app makes

    private String text(int id) {
        return host.current().getString(id);
    }

    /** Plays the song from the library's song list and returns the now-playing screen's lyric view once its lyrics are in. */
    private AbsLyricView play(String title) {
        // Set before launch, so the player the app makes when the song starts is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click(title);
        Activity player = host.follow();
        assertTrue(player instanceof MusicPlayerActivity);
        return arrived((AbsLyricView) player.findViewById(R.id.music_lyric_view));
    }

    /**
     * Waits, the phone's clock standing still (a playing song stays where it is), until the view's
     * lyrics search ended, for up to 20 s of real time; the next pump shows the outcome.
     */
    static AbsLyricView arrived(AbsLyricView view) {
        // Loops while the view has no lyrics object, while their status is 1, or while their
        // status is 0 and the view holds no lyrics. Only real time passes through Thread.sleep,
        // never a pump, so a playing song's position stays put. After 20000 ms it fails with an
        // AssertionError.
        for (long end = System.currentTimeMillis() + 20000; view.getLyrics() == null || view.getLyrics().getStatus() == 1
                || view.getLyrics().getStatus() == 0 && !view.hasLyrics(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the lyrics search never ended");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return view;
    }

    /** Taps play/pause on the now-playing screen. */
    private void playPause() {
        host.current().findViewById(R.id.music_pause_play).performClick();
        host.pump();
    }

    /** The line of Harbor Lights for a play position: lines at 0.0, 0.6, 1.2 and 1.8 s. */
    private static int line(int ms) {
        // Example: 1300 ms gives 1300 / 600 = 2, the third line; 2400 ms gives 4, which min caps
        // at 3, the last line.
        return Math.min(3, ms / 600);
    }

    @Test
    public void theNowPlayingScreenShowsTheLyricsAndTheLineFollowsPlayback() {
        AbsLyricView lyrics = play("Harbor Lights");
        playPause();
        host.waitFor("the lyrics never showed", () -> host.describe().contains("Lamps along the harbor wall\n")
                && host.describe().contains("Every light a place to roam\n"));
        MediaPlayer mp = mPlayers.get(mPlayers.size() - 1);
        int at = mp.getCurrentPosition();
        assertEquals(line(at), lyrics.getCurrentLyricIndex());
        // Resumes, lets 600 ms of the phone's clock pass with pump, then pauses, so the position
        // must have grown by at least 600 ms and the line index must match the new position.
        playPause();
        host.pump(600);
        playPause();
        assertTrue(mp.getCurrentPosition() >= at + 600);
        assertEquals(line(mp.getCurrentPosition()), lyrics.getCurrentLyricIndex());
    }

    @Test
    public void lyricsWithoutTimingShowAllTheirLines() {
        AbsLyricView lyrics = play("Paper Satellites");
        playPause();
        assertFalse(lyrics.hasTiming());
        host.waitFor("Paper satellites in a shoebox sky\n");
        assertTrue(host.describe().contains("Every call I never made comes home tonight\n"));
    }

    @Test
    public void draggingTheSliderSeeksAndTheLyricsFollow() {
        AbsLyricView lyrics = play("Harbor Lights");
        playPause();
        HorizontalSlider slider = (HorizontalSlider) host.current().findViewById(R.id.music_progress);
        float x = slider.getPadding() + (slider.getWidth() - 2 * slider.getPadding()) * 0.8f; // 1.92 s of 2.4
        // A down and an up at the same x make one tap on the slider; the pump after it lets the
        // seek reach the player.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, slider.getHeight() / 2f, 0));
        }
        host.pump();
        int at = mPlayers.get(mPlayers.size() - 1).getCurrentPosition();
        // Example: 1920 ms lies in [1800, 2000), and 1920 / 600 = 3, the last line.
        assertTrue(String.valueOf(at), at >= 1800 && at < 2000);
        assertEquals(3, lyrics.getCurrentLyricIndex());
    }

    @Test
    public void songDetailsShowAllTheLinesWithTheCurrentOneBold() {
        play("Harbor Lights");
        playPause();
        // Read while the song is paused, so line(at) is the line the details screen must set in
        // bold.
        int at = mPlayers.get(mPlayers.size() - 1).getCurrentPosition();
        host.current().findViewById(R.id.music_lyric_view).performClick();
        Activity details = host.follow();
        assertTrue(details instanceof SongDetailsActivity);
        AbsLyricView view = arrived((AbsLyricView) details.findViewById(R.id.lyricView));
        host.pump(1100); // it asks the player for the position each second
        // The view's first child holds all lines as one Spanned text; the first StyleSpan found
        // marks the current line with its newline.
        Spanned shown = (Spanned) ((TextView) view.getChildAt(0)).getText();
        String[] lines = shown.toString().split("\n");
        assertEquals(4, lines.length);
        assertEquals("Lamps along the harbor wall", lines[0]);
        StyleSpan bold = shown.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals(lines[line(at)] + "\n", shown.subSequence(shown.getSpanStart(bold), shown.getSpanEnd(bold)).toString());
    }

    @Test
    public void missingUnreachableAndBlockedLyricsEachSaySo() throws IOException {
        play("Midnight Ferry"); // the service has none
        host.pump(100);
        assertTrue(host.describe(), host.describe().contains(text(R.string.no_lyrics_found)));
        // With the server stopped, the next song's search gets no answer, and the screen must
        // still say no lyrics were found.
        StubServer.stop();
        host.current().findViewById(R.id.music_skip_forward).performClick(); // Paper Satellites, service down
        arrived(lyricView());
        host.pump(100);
        assertTrue(host.describe(), host.describe().contains(text(R.string.no_lyrics_found)));
        // Started again so that the third song's blocked answer can arrive from the service.
        StubServer.start();
        host.current().findViewById(R.id.music_skip_forward).performClick(); // Salt and Cedar: blocked
        arrived(lyricView());
        host.pump(100);
        assertTrue(host.describe(), host.describe().contains(text(R.string.lyrics_blocked_publisher)));
    }

    @Test
    public void lyricsOnceShownComeFromTheCacheWhenTheServiceIsDown() {
        play("Harbor Lights");
        host.current().findViewById(R.id.music_skip_forward).performClick();
        arrived(lyricView());
        // Harbor Lights was shown before the skip, so after the server stops, going back to it
        // must show its first line from the cache.
        StubServer.stop();
        host.current().findViewById(R.id.music_skip_backward).performClick();
        arrived(lyricView());
        host.waitFor("Lamps along the harbor wall\n");
    }

    /**
     * Pumps 100 ms so the skip's new song reaches the screen before its lyric view is looked up in
     * host.current().
     */
    private AbsLyricView lyricView() {
        host.pump(100);
        return (AbsLyricView) host.current().findViewById(R.id.music_lyric_view);
    }
}
