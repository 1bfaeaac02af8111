/*
 * Walks the settings screen opened from the options menu and the screens it leads to. Each test
 * runs openSettings first, then clicks entries by their resource texts and checks either the
 * followed screen's class, the text Host describes for the current screen, or what the app saved.
 * The data usage test reads the started services from the Robolectric application to see what the
 * downloader was told.
 */
package com.motorola.cmp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.LanguageSelectionActivity;
import com.motorola.cmp.common.activity.MyDownloadsActivity;
import com.motorola.cmp.fm.FMRegion;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.preferences.DataUsagePreferenceActivity;
import com.motorola.cmp.preferences.LyricsPreferenceActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.service.PelvaZoDownloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen from the options menu, and the lyrics and data usage screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class SettingsTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    /**
     * The licence must be accepted before the options menu is usable; the class check makes sure
     * the settings screen is current afterwards.
     */
    private void openSettings() {
        host.launch();
        host.click(text(R.string.eula_accept));
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        assertEquals(MainPreferencesActivity.class, host.follow().getClass());
    }

    @Test
    public void theSettingsShowAboutSetTheFmRegionAndOpenMyDownloads() {
        openSettings();
        host.click(text(R.string.about));
        assertTrue(host.describe(), host.describe().contains(text(R.string.about_cmp_full)));
        // Back closes the about text so the settings entries can be clicked again.
        host.back();

        // The name of region 1 is read first so it can be clicked by name in the list.
        String region = FMRegion.getRegion(host.current(), 1);
        host.click(text(R.string.preferences_set_fm_radio_region));
        // An OK prompt comes before the region list.
        host.click(text(R.string.ok));
        host.click(region);
        // The saved index matches the clicked region, and its name appears on the settings screen.
        assertEquals(1, FMRegion.getSavedRegionIndex(host.current()));
        assertTrue(host.describe(), host.describe().contains(region));

        host.click(text(R.string.my_downloads));
        assertEquals(MyDownloadsActivity.class, host.follow().getClass());
    }

    @Test
    public void turningLyricsOffShowsOffOnTheSettingsAndTheLanguageIsChosenOnItsScreen() {
        openSettings();
        host.click(text(R.string.display_lyrics));
        assertEquals(LyricsPreferenceActivity.class, host.follow().getClass());
        host.click(text(R.string.lyrics_language));
        assertEquals(LanguageSelectionActivity.class, host.follow().getClass());
        host.back();
        // Clicking this entry turns song lyrics off; back then returns to the main settings.
        host.click(text(R.string.show_song_lyrics_player));
        host.back();
        assertTrue(host.current() instanceof MainPreferencesActivity);
        // Describe lists a preference's title and summary on separate lines, so this checks that
        // "off" stands directly under the lyrics title.
        assertTrue(host.describe(), host.describe().contains(text(R.string.display_lyrics) + "\n" + text(R.string.off) + "\n"));
    }

    @Test
    public void wifiOnlyDownloadsTellTheDownloader() {
        openSettings();
        host.click(text(R.string.data_usage));
        assertEquals(DataUsagePreferenceActivity.class, host.follow().getClass());
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the list first means getNextStartedService returns the intent sent by the
        // click.
        shadowOf(app).clearStartedServices(); // those started before
        host.click(text(R.string.download_wifi_only));
        Intent told = shadowOf(app).getNextStartedService();
        assertEquals(PelvaZoDownloader.ACTION_WIFI_REQUIREMENT_CHANGED, told.getAction());
        // With a default of false, the extra must be present and true to pass.
        assertTrue(told.getBooleanExtra(PelvaZoDownloader.KEY_WIFI_REQUIRED_FLAG, false));
        assertNotNull(host.service(PelvaZoDownloader.class));
    }
}
