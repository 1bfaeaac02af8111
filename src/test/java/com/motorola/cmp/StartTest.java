/*
 * Robolectric tests of the app's first screens, driven through the Host rule: launch, click by
 * visible label, follow into the next activity, go back, and read the current dialog and a text
 * description of the screen. The helpers build on each other: acceptLicence launches and accepts
 * the agreement, and openTabs then opens the music row and follows into MainActivity, whose
 * visible tab content child() returns. Tests that install their own StartNotices feed call
 * StartNotices.install() with no arguments in finally, so their feed does not carry over into
 * later tests.
 */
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
import android.webkit.WebView;
import android.widget.ImageView;

import com.motorola.cmp.community.CommunityActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.library.ArtistsListActivity;
import com.motorola.cmp.library.MainLibraryActivity;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.radio.RadioHomeActivity;
import com.motorola.cmp.service.PelvaZoMPD;

import host.stubs.StartNotices;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the licence agreement, the home list, the tab host and its services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Host host = new Host();

    /**
     * Resolves the label through the current activity, so it may only be called while an activity
     * is showing; after the licence is refused host.current() is null.
     */
    private String text(int id) {
        return host.current().getString(id);
    }

    /**
     * Assumes the agreement dialog is up right after launch, as on a first run; it presses the
     * accept button by its label.
     */
    private void acceptLicence() {
        host.launch();
        host.click(text(R.string.eula_accept));
    }

    /** Opens the music tab from the home list; the tabs' start asks for a newer version and an unread message. */
    private void openTabs() {
        acceptLicence();
        host.click(text(R.string.music_library));
        host.follow();
    }

    /**
     * MainActivity shows each tab's content as an embedded activity, and this returns the one on
     * screen; the cast fails when the current activity is not MainActivity.
     */
    private Activity child() {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void refusingTheLicenceLeaves() {
        host.launch();
        assertNotNull(host.dialog());
        host.click(text(R.string.eula_refuse));
        // Refusing finishes the activity, so nothing is left on screen.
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
        // Back from the home list leaves the app; the second launch shows no dialog because the
        // acceptance was stored.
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
        // Lets the queued main-looper work from the tab click run before the tab content is
        // checked.
        host.pump();
        assertTrue(child() instanceof MainLibraryActivity);
        host.click(text(R.string.artists));
        assertTrue(child() instanceof ArtistsListActivity);
        // Back inside the tabs returns to the previous tab content instead of leaving
        // MainActivity.
        host.back();
        assertTrue(child() instanceof MainLibraryActivity);
    }

    @Test
    public void mainActivityWithoutATabOpensTheFirstTabAndBindsThePlayer() {
        acceptLicence();
        // The intent names no tab, so the first tab, the library, is expected, and the player
        // service must be bound.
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
        // Drawables are compared by the resource they were created from; starting the shuffle
        // switches the icon from tab_music to tab_music_playing.
        assertEquals(R.drawable.tab_music, shadowOf(tab.getDrawable()).getCreatedFromResId());
        host.click(text(R.string.shuffle_all_songs));
        assertEquals(R.drawable.tab_music_playing, shadowOf(tab.getDrawable()).getCreatedFromResId());
        host.back();
        assertTrue(host.current() instanceof HomeListActivity);
        // The first home row is the music row, and it shows the playing icon too.
        ImageView row = (ImageView) ((ListActivity) host.current()).getListView().getChildAt(0).findViewById(R.id.img_icon);
        assertEquals(R.drawable.list_icon_music_playing, shadowOf(row.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSettingsItemOpensTheSettings() {
        acceptLicence();
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        assertEquals(MainPreferencesActivity.class, host.follow().getClass());
    }

    @Test
    public void anUnreadSystemMessageShowsOnceAndMoreInfoOpensItsPage() {
        // Each feed line is tab-separated: message id, text, and the page that More info opens.
        String page = "http://www.pelvazo.com/wiki/community-moto/news.php";
        // Version 1.0 here, against 1.1 in aNewerVersionOffersTheUpgrade, so the only dialog
        // waited for is the message.
        StartNotices.install("1.0", Arrays.asList("msg-7\tThe charts now change every Friday.\t" + page));
        try {
            openTabs();
            // Polls, because the notices are fetched in the background after the tabs start.
            host.waitFor(() -> host.dialog() != null && host.describe().contains("The charts now change every Friday."));
            host.click(text(R.string.more_info));
            host.waitFor(() -> child() instanceof CommunityActivity
                    && page.equals(shadowOf((WebView) child().findViewById(R.id.community_webview)).getLastLoadedUrl()));

            host.back(); // to the home list, and the tabs start again: the feed still has the message
            // Remembers how many feeds were served so the wait below knows the restarted tabs
            // fetched the feed again.
            int asked = StartNotices.feedsServed();
            host.click(text(R.string.music_library));
            host.follow();
            host.waitFor(() -> StartNotices.feedsServed() > asked);
            host.pump(1000); // time for its answer to be read
            // The message is still in the feed but was already shown once, so no dialog may come
            // back.
            assertNull(host.describe(), host.dialog());
        } finally {
            StartNotices.install();
        }
    }

    @Test
    public void aNewerVersionOffersTheUpgrade() {
        // An empty message list with a newer version leaves only the upgrade dialog.
        StartNotices.install("1.1", Collections.emptyList());
        try {
            openTabs();
            host.waitFor(() -> host.dialog() != null && host.describe().contains(text(R.string.upgrade_available)));
            host.click(text(R.string.yes));
            // Answering yes starts an activity that views the store search.
            Intent store = shadowOf(host.current().getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://search?q=pelvazo", store.getDataString());
        } finally {
            StartNotices.install();
        }
    }
}
