package com.motorola.cmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ImageView;

import com.motorola.cmp.host.Host;
import com.motorola.cmp.library.ArtistsListActivity;
import com.motorola.cmp.library.MainLibraryActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.radio.RadioHomeActivity;
import com.motorola.cmp.service.PelvaZoMPD;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the licence agreement, the home list, the tab host and its services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    private void acceptLicence() {
        host.launch();
        host.click(text(R.string.eula_accept));
    }

    private Activity child() {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void refusingTheLicenceLeaves() {
        host.launch();
        assertNotNull(host.dialog());
        host.click(text(R.string.eula_refuse));
        assertNull(host.current());
    }

    @Test
    public void acceptingShowsTheHomeListAndIsNotAskedAgain() {
        acceptLicence();
        assertNull(host.dialog());
        String screen = host.describe();
        for (int row : new int[] {R.string.music_library, R.string.radio, R.string.music_videos,
                R.string.community, R.string.song_id}) {
            assertTrue(screen, screen.contains(text(row)));
        }
        host.back();
        assertNull(host.current());
        host.launch();
        assertNull(host.dialog());
    }

    @Test
    public void aHomeRowOpensItsTabAndBackWalksTheTabsStack() {
        acceptLicence();
        host.click(text(R.string.radio));
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(child() instanceof RadioHomeActivity);

        ((MainActivity) host.current()).getTabHolder().getTab(0).getIndicator().performClick();
        host.pump();
        assertTrue(child() instanceof MainLibraryActivity);
        host.click(text(R.string.artists));
        assertTrue(child() instanceof ArtistsListActivity);
        host.back();
        assertTrue(child() instanceof MainLibraryActivity);
    }

    @Test
    public void mainActivityWithoutATabOpensTheFirstTabAndBindsThePlayer() {
        acceptLicence();
        host.current().startActivity(new Intent(host.current(), MainActivity.class));
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(child() instanceof MainLibraryActivity);
        assertTrue(host.isBound(PelvaZoMPD.class));
    }

    @Test
    public void theTabIconAndTheHomeRowShowThatMusicPlays() {
        acceptLicence();
        host.click(text(R.string.music_library));
        MainActivity main = (MainActivity) host.follow();
        ImageView tab = (ImageView) main.getTabHolder().getTab(0).getIndicator();
        assertEquals(R.drawable.tab_music, shadowOf(tab.getDrawable()).getCreatedFromResId());
        host.click(text(R.string.shuffle_all_songs));
        assertEquals(R.drawable.tab_music_playing, shadowOf(tab.getDrawable()).getCreatedFromResId());
        host.back();
        assertTrue(host.current() instanceof HomeListActivity);
        ImageView row = (ImageView) ((ListActivity) host.current()).getListView().getChildAt(0).findViewById(R.id.img_icon);
        assertEquals(R.drawable.list_icon_music_playing, shadowOf(row.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSettingsItemOpensTheSettings() {
        acceptLicence();
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        assertEquals(MainPreferencesActivity.class, host.follow().getClass());
    }
}
