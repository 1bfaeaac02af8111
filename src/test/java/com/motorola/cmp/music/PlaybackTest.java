/*
 * Drives the playback service through the library screens and through phone events under
 * Robolectric, then reads its state back from PelvaZoMPD.peekStatus(), the broadcast and
 * notification shadows and the media player shadows. Each test starts a song with playAlbumSong,
 * and host.pump moves simulated time and the main looper forward so the service can react before
 * the next check. The assertions read status 0 after playback resumes, 1 after a pause and 3 once
 * the album has played out.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.cmp.HomeListActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.PelvaZoMPD;

import host.stubs.SongInfoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback service PelvaZoMPD, as the screens and the phone drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every helper and test goes through this rule, which opens screens, clicks by shown text,
     * follows started activities and advances time.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Opens the library, taps the Albums row, the album and then the song by their shown text;
     * follow() brings up the activity the tap started, so the player screen is current afterwards.
     */
    private void playAlbumSong(String album, String song) {
        Music.openLibrary(host);
        host.click(text(R.string.albums));
        host.click(album);
        host.click(song);
        host.follow();
    }

    /**
     * Taps the player screen's pause/play button; pump() lets the service handle the command
     * before any status is read.
     */
    private void playPause() {
        host.current().findViewById(R.id.music_pause_play).performClick();
        host.pump();
    }

    /**
     * Reads the code from the service's static status snapshot, so no binding is needed.
     */
    private int status() {
        return PelvaZoMPD.peekStatus().status;
    }

    /**
     * Reads the now-playing notification from the shadow NotificationManager by its id; it is null
     * once the service has cancelled it.
     */
    private Notification nowPlaying() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationUtilities.PLAY_NOTIFY_ID);
    }

    @Test
    public void anAlbumPlaysToItsEndWithTheModeAnnouncedAndTheNotificationShown() {
        // On Tidewater, Harbor Lights is followed by Salt and Cedar, so the two pumps below first
        // reach the second song and then the end of the album.
        playAlbumSong("Tidewater", "Harbor Lights");
        Intent mode = null;
        // Scans every broadcast sent so far and keeps the last mode-changed one, so the mode
        // finally announced is the one checked.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (PelvaZoMPD.INTENT_MODE_CHANGED.equals(i.getAction())) mode = i;
        }
        assertEquals(1, mode.getIntExtra(PelvaZoMPD.EXTRA_NEW_MODE, 0));
        Notification n = nowPlaying();
        // Inflates the notification's RemoteViews into a throwaway FrameLayout to read the title
        // as the user would see it.
        TextView title = (TextView) n.contentView.apply(host.current(), new FrameLayout(host.current())).findViewById(R.id.text_title);
        assertEquals("Harbor Lights", title.getText().toString());
        assertEquals(MusicPlayerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After 2600 ms the first song has ended and the next plays; 2200 ms more ends the album,
        // so status is 3, the notification is gone and the app is back on the home list.
        host.pump(2600);
        assertEquals("Salt and Cedar", playing("track"));
        host.pump(2200);
        assertEquals(3, status());
        assertNull(nowPlaying());
        assertTrue(host.follow() instanceof HomeListActivity);
    }

    @Test
    public void aPlayerThatNeverPlayedIsReleasedWhenASongTakesOver() {
        List<MediaPlayer> players = new ArrayList<>(); // the service makes one at its start and one for each song
        // Collects every MediaPlayer Robolectric creates from here on, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        playAlbumSong("Tidewater", "Harbor Lights");
        assertTrue(players.size() > 1);
        // Every player but the newest must have reached END, that is been released; the newest is
        // the one playing the song.
        for (MediaPlayer p : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        }
    }

    @Test
    public void unpluggingTheHeadsetNoiseAndACallPause() {
        // An unplugged headset, a noisy-audio broadcast and a ringing call each pause (status 1),
        // and only the call resumes by itself when it ends.
        playAlbumSong("Northern Static", "Paper Satellites");
        host.headset(false);
        assertEquals(1, status());
        assertNull(nowPlaying());
        playPause();
        assertEquals(0, status());
        // Sent directly, apart from the headset helper, to check the noisy broadcast on its own.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertEquals(1, status());
        playPause();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses; going back to idle resumes the same track, because the pause came from
        // the call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.pump();
        assertEquals(1, status());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.pump();
        assertEquals(0, status());
        assertEquals("Paper Satellites", playing("track"));
    }

    @Test
    public void afterDuckingAndAPauseForAnotherAppTheSongResumesAtItsVolume() {
        playAlbumSong("Northern Static", "Paper Satellites");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Music volume 8 is the level the duck and the later restore are measured against.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        // The listener the service passed in its last focus request; calling it directly acts as
        // another app taking and returning focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 1 without pausing; a transient loss then pauses, and
        // regaining focus resumes and puts the volume back to 8.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.pump();
        assertEquals(1, status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.pump();
        assertEquals(0, status());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPausedQueueOutlivesTheServiceStoppingWhenIdle() {
        playAlbumSong("Northern Static", "Paper Satellites");
        // One second of play makes the saved position differ from 0:00.
        host.pump(1000);
        playPause();
        String position = ((TextView) host.current().findViewById(R.id.music_text_position)).getText().toString();
        assertFalse(position.equals("0:00"));
        while (host.current() != null) host.back();
        // With no screen left the service is still alive 29 s later and gone 2 s after that, so it
        // stops itself within that window.
        host.pump(29000);
        PelvaZoMPD first = host.service(PelvaZoMPD.class);
        assertNotNull(first);
        host.pump(2000);
        assertNull(host.service(PelvaZoMPD.class));

        // Relaunching makes a new service instance, and status 1 shows the saved queue came back
        // paused rather than playing.
        host.launch();
        host.click(text(R.string.music_library));
        host.follow();
        assertTrue(host.service(PelvaZoMPD.class) != first);
        assertEquals(1, status());
        host.current().startActivity(new Intent(host.current(), MusicPlayerActivity.class));
        host.follow();
        assertTrue(host.describe(), host.describe().contains("Mira Solano - Paper Satellites"));
        // The shown position matches the one read before the service stopped, so the position was
        // restored along with the queue.
        assertEquals(position, ((TextView) host.current().findViewById(R.id.music_text_position)).getText().toString());
        playPause();
        assertTrue(host.service(PelvaZoMPD.class).isPlaying());
        // Skipping forward moves to the song after Paper Satellites in the restored album queue.
        host.current().findViewById(R.id.music_skip_forward).performClick();
        host.pump();
        assertEquals("Midnight Ferry", playing("track"));
    }

    @Test
    public void theSongPlayingIsReportedToTheWebService() {
        // Only reports added after this point count, so older entries held by SongInfoService
        // cannot satisfy the wait.
        int before = SongInfoService.reports().size();
        playAlbumSong("Long Way Round", "Dust on the Dial");
        // The report is not there at once after playing starts, so waitFor keeps the phone running
        // until a new one arrives.
        host.waitFor("the song was not reported", () -> SongInfoService.reports().size() > before);
        // The newest report is the one for this song; device and user come from the phone, not
        // from the song.
        Map<String, String> report = SongInfoService.reports().get(SongInfoService.reports().size() - 1);
        assertEquals("Dust on the Dial", report.get("title"));
        assertEquals("Copper Fields", report.get("artist"));
        assertEquals("Long Way Round", report.get("album"));
        assertEquals("9100", report.get("device"));
        assertFalse(report.get("user").isEmpty());
    }
}
