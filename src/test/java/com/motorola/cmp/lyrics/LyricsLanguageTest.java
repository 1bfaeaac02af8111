/*
 * Walks from the license screen through the library to Harbor Lights, waits for its lyrics, then
 * goes through the settings to the lyrics language and picks Spanish from the list the lyrics
 * service sends. It checks that the choice shows in the setting's summary and that the playing
 * song's cached lyrics are gone. It then goes back twice to the same player, which must show the
 * lyrics in Spanish. Each follow() takes the screen the last click opened, and click, describe and
 * waitFor act on whichever screen host.current() gives at that moment.
 */
package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.LanguageSelectionActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.views.AbsLyricView;
import com.pelvazo.common.db.LyricsCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lyrics language, chosen in the lyrics settings from the list the lyrics service offers. */
@RunWith(RobolectricTestRunner.class)
public class LyricsLanguageTest {

    @Rule
    public final Host host = new Host();

    /**
     * Resolved against the screen in front at the time of the call, so each string comes from the
     * activity the test is on.
     */
    private String text(int id) {
        return host.current().getString(id);
    }

    @Test
    public void theChosenLanguageEmptiesTheCacheAndThePlayerShowsTheLyricsInIt() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click("Harbor Lights");
        Activity player = host.follow();
        // arrived only waits for the search to end without moving the clock; the waitFor on the
        // next line pumps until the first line shows.
        LyricsTest.arrived((AbsLyricView) player.findViewById(R.id.music_lyric_view));
        host.waitFor("Lamps along the harbor wall\n");

        player.findViewById(R.id.music_pause_play).performClick(); // the song waits while the user is in the settings
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        host.follow();
        host.click(text(R.string.display_lyrics));
        host.follow();
        host.click(text(R.string.lyrics_language));
        assertTrue(host.follow() instanceof LanguageSelectionActivity);
        host.waitFor(text(R.string.songs_native_lang) + "\nEnglish\nSpanish\n"); // the list comes from the lyrics service
        host.click("Spanish");
        assertTrue(host.describe(), host.describe().contains("Spanish")); // the setting's summary
        // The song is still paused in the player, so peekStatus names it; a null from the cache
        // means choosing the language removed the lyrics kept for it.
        assertNull(LyricsCache.getLyrics(host.current(), PelvaZoMPD.peekStatus().getSong()));

        host.back();
        host.back();
        assertTrue(host.current() instanceof MusicPlayerActivity);
        // The activity taken before the settings is in front again; its new search must end before
        // the Spanish line can appear.
        LyricsTest.arrived((AbsLyricView) player.findViewById(R.id.music_lyric_view));
        host.waitFor("Faroles en el muro del puerto\n");
    }
}
