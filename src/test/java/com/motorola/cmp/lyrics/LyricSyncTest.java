package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.LyricSyncActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.LyricSyncUpdator;
import com.motorola.cmp.views.AbsLyricView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Lyric sync: the resync screen stamps each line's time as the user taps and sends the timed lyrics. */
@RunWith(RobolectricTestRunner.class)
public class LyricSyncTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    @Test
    public void tappingEachLineSendsTheTimedLyricsAndThePlayerThenFollowsThem() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click("Paper Satellites"); // lyrics without timing
        Activity player = host.follow();
        AbsLyricView lyrics = LyricsTest.arrived((AbsLyricView) player.findViewById(R.id.music_lyric_view));
        host.pump(100);
        assertFalse(lyrics.hasTiming());

        shadowOf(player).clickMenuItem(R.id.menu_resync);
        assertTrue(host.follow() instanceof LyricSyncActivity);
        LyricsTest.arrived((AbsLyricView) host.current().findViewById(R.id.lyric_view));
        String[] lines = {"Paper satellites in a shoebox sky", "Folded orbits where the signals fly",
            "Every call I never made comes home tonight"};
        TextSwitcher shown = (TextSwitcher) host.current().findViewById(R.id.switcher);
        // the countdown, then the song plays from its start with the first line shown
        host.waitFor("the first line never showed", () -> lines[0].contentEquals(((TextView) shown.getCurrentView()).getText()));
        host.click(lines[0]); // each tap on the shown line starts the next one; the last one ends the sync
        host.click(lines[1]);
        host.click(text(R.string.pause));
        host.pump(1500);
        assertEquals(text(R.string.sync_submitted), ShadowToast.getTextOfLatestToast());
        host.waitFor("the upload service never stopped", () -> host.service(LyricSyncUpdator.class) == null);

        assertTrue(host.current() instanceof MusicPlayerActivity); // which asks for the lyrics again
        lyrics = LyricsTest.arrived((AbsLyricView) host.current().findViewById(R.id.music_lyric_view));
        host.pump(100);
        assertTrue(lyrics.hasTiming());
        assertEquals(2, lyrics.getCurrentLyricIndex()); // paused after the last tap
        host.waitFor(lines[2] + "\n");
    }
}
