/*
 * Checks the sleep timer chosen on the settings screen: a due time stored as "sleep_when" in the
 * preferences stops playback when reached, and a boot broadcast clears it. The playback test moves
 * the main looper's clock instead of waiting in real time, starting a song one second before the
 * timer is due.
 */
package com.motorola.cmp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.media.MPDStatus;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The sleep timer set in the settings stops the music when it is due; a reboot clears it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class SleepTimerTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    /**
     * Needs a screen with the settings menu; after choosing 15 minutes the entry's summary must
     * read so.
     */
    private void setTimerFromTheSettings() {
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.follow();
        host.click(text(R.string.sleep_timer));
        host.click("15 minutes");
        assertTrue(host.describe(), host.describe().contains(text(R.string.sleep_timer) + "\n15 minutes\n"));
    }

    @Test
    public void theTimerStopsTheMusicWhenItIsDue() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        setTimerFromTheSettings();
        host.back();
        // the song (2 s long) starts a second before the timer is due
        long due = host.current().getSharedPreferences("PelvaZoPrefsFile", 0).getLong("sleep_when", 0);
        // Idles the main looper until 1000 ms before the due time; for example, due at 900000 ms
        // with 0 ms elapsed idles 899000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - SystemClock.elapsedRealtime() - 1000));
        host.click("Midnight Ferry");
        host.follow();
        assertEquals(MPDStatus.STATUS_PLAYING, PelvaZoMPD.peekStatus().status);
        // One more second reaches the due time while the 2 s song is still playing, so the stop
        // comes from the timer.
        host.pump(1000);
        assertEquals(MPDStatus.STATUS_STOPPED, PelvaZoMPD.peekStatus().status);
    }

    @Test
    public void aRebootClearsTheTimer() {
        host.launch();
        host.click(text(R.string.eula_accept));
        setTimerFromTheSettings();
        host.back();
        // pump lets the boot broadcast be handled before the settings are read again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.follow();
        assertTrue(host.describe(), host.describe().contains(text(R.string.sleep_timer) + "\n" + text(R.string.off) + "\n"));
    }
}
