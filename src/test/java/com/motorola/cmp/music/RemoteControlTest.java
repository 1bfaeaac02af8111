/*
 * Checks the ways other apps and the phone reach playback: media-key broadcasts aimed at
 * HeadsetButtonReceiver, a bind to the IMediaPlaybackService AIDL interface from another installed
 * package, and queries to the player-info content provider. Key presses are built from a down and
 * an up event with simulated time between them, so hold length decides whether a press is a click
 * or a long press. mRemote is set only when host.pump runs the bind callback, so the remote calls
 * must come after that pump.
 */
package com.motorola.cmp.music;

import static com.motorola.cmp.music.Music.playing;
import static com.motorola.cmp.music.Music.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.android.music.IMediaPlaybackService;
import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.receiver.HeadsetButtonReceiver;
import com.motorola.cmp.service.PelvaZoMPD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What other apps and the phone use: media keys, the stock player's interface, the player info provider. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

    /**
     * The rule gives the simulated phone the tests click through.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Filled by the ServiceConnection callback; it stays null until a pump delivers the
     * connection.
     */
    private IMediaPlaybackService mRemote;

    /** A media key as the phone hands it to the app's registered media button receiver. */
    private void key(int code, int action) {
        // Stamps the KeyEvent with the current uptime and sends it as an ordered
        // ACTION_MEDIA_BUTTON broadcast aimed explicitly at HeadsetButtonReceiver.
        long t = SystemClock.uptimeMillis();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), HeadsetButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t, t, action, code, 0)), null);
    }

    /**
     * The hold is simulated time between down and up: 50 to 100 ms acts as a click and 1200 ms as
     * a long press in the test below.
     */
    private void press(int code, long holdMs) {
        key(code, KeyEvent.ACTION_DOWN);
        host.pump(holdMs);
        key(code, KeyEvent.ACTION_UP);
    }

    private void playSong(String song) {
        Music.openLibrary(host);
        host.click(text(R.string.songs));
        host.click(song);
        host.follow();
    }

    @Test
    public void theHeadsetButtonPausesSkipsOnADoubleClickAndOpensThePlayerOnALongPress() {
        // The Songs list plays from Harbor Lights, then Midnight Ferry, then Paper Satellites.
        playSong("Harbor Lights");
        press(KeyEvent.KEYCODE_HEADSETHOOK, 100);
        // A lone click takes effect once 400 ms pass with no second one, and it pauses.
        host.pump(400);
        assertEquals(1, PelvaZoMPD.peekStatus().status);
        // Two clicks 100 ms apart count as a double click, which skips to the next song and plays
        // it.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 50);
        host.pump(100);
        press(KeyEvent.KEYCODE_HEADSETHOOK, 50);
        host.pump();
        assertEquals("Midnight Ferry", playing("track"));
        assertEquals(0, PelvaZoMPD.peekStatus().status);
        press(KeyEvent.KEYCODE_MEDIA_NEXT, 50);
        host.pump();
        assertEquals("Paper Satellites", playing("track"));

        // Pauses, then closes every screen, so the long press has to open the app on its own.
        host.current().findViewById(R.id.music_pause_play).performClick();
        while (host.current() != null) host.back();
        // The long press starts MainActivity with the headset long-press flag, which goes on to
        // the player; playback resumes with the full queue of 5.
        press(KeyEvent.KEYCODE_HEADSETHOOK, 1200);
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(asked.getBooleanExtra(MainActivity.KEY_HEADSET_LONG_PRESS, false));
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        assertEquals(0, PelvaZoMPD.peekStatus().status);
        assertEquals("5", playing("totaltrack"));
    }

    @Test
    public void anotherAppControlsPlaybackThroughTheStockPlayerInterfaceAndItsRepeatWraps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo(); // an app on the phone that binds the interface by its name
        other.packageName = "com.example.remote";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing the package is what lets createPackageContext succeed for it.
        shadowOf(app.getPackageManager()).installPackage(other);
        playSong("Paper Satellites");
        // Binds by the interface's class name as the action, limited to this app's package, from
        // the other app's context, as an outside client would.
        app.createPackageContext(other.packageName, 0).bindService(
                new Intent(IMediaPlaybackService.class.getName()).setPackage(app.getPackageName()),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        mRemote = IMediaPlaybackService.Stub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 0);
        host.pump();
        assertTrue(mRemote.isServiceReady());
        assertEquals("Paper Satellites", mRemote.getTrackName());
        assertEquals("Mira Solano", mRemote.getArtistName());
        // The remote interface reports the song's length in milliseconds, 2800 here.
        assertEquals(2800, mRemote.duration());
        mRemote.pause();
        host.pump();
        assertFalse(mRemote.isPlaying());
        mRemote.play();
        host.pump();
        assertTrue(mRemote.isPlaying());
        // Repeat mode 2 makes the queue wrap: next reaches Salt and Cedar, the last of the list,
        // and when it ends after 2200 ms playback continues at Dust on the Dial, the first.
        mRemote.setRepeatMode(2);
        assertEquals(2, mRemote.getRepeatMode());
        mRemote.next();
        host.pump();
        assertEquals("Salt and Cedar", mRemote.getTrackName());
        host.pump(2200);
        assertEquals("Dust on the Dial", mRemote.getTrackName());
        assertTrue(mRemote.isPlaying());
    }

    @Test
    public void thePlayerInfoProviderTellsWhatPlays() {
        // The provider answers with one row whose isPlaying column is the string true or false.
        Uri info = Uri.parse("content://com.motorola.cmp.providers.playerinfoprovider/playing_info");
        playSong("Midnight Ferry");
        Cursor c = host.current().getContentResolver().query(info, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("true", c.getString(c.getColumnIndex("isPlaying")));
        assertEquals("Mira Solano", c.getString(c.getColumnIndex("ArtistTitle")));
        assertEquals("Midnight Ferry", c.getString(c.getColumnIndex("SongTitle")));
        // Pausing flips isPlaying; a new query is made to see the change.
        host.current().findViewById(R.id.music_pause_play).performClick();
        host.pump();
        c = host.current().getContentResolver().query(info, null, null, null, null);
        c.moveToFirst();
        assertEquals("false", c.getString(c.getColumnIndex("isPlaying")));
    }
}
