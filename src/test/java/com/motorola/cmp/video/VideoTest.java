/*
 * Drives the video tab, its search, library, channel apps, news and in-app players through the
 * Host rule and Robolectric shadows, acting on the child activity that MainActivity embeds for the
 * current tab. The helpers fake what a phone provides: installChannelApp registers a package, an
 * activity, a signature and an intent filter, streams makes URLs playable and collects each
 * MediaPlayer created, and showSurface sends the callbacks a shown SurfaceView would get. Two
 * tests swap the stub search route with StubServer.route and restore it with
 * VideoSearchService.install in finally, so later tests see the normal answers. The players are
 * checked through the collected MediaPlayer, its data source and the menu that optionsMenu builds.
 */
package com.motorola.cmp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.community.maps.MusicMapActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.VideoPlayer;
import com.motorola.cmp.player.VideoSyncActivity;
import com.motorola.cmp.video.gotv.ChannelListActivity;
import com.motorola.cmp.video.gotv.GoTvSearchResultsActivity;
import com.pelvazo.common.model.YouTubeVideo;
import com.pelvazo.common.thirdparty.GoTVUtils;

import host.stubs.StubServer;
import host.stubs.VideoSearchService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The video tab: its menu, the video search, the video library, channel apps, news and the in-app players. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Base URL of the stream files; the in-app player tests expect the stream name built from the
     * video ID and ending in _low.
     */
    private static final String STREAMS = "http://lyrics.service.example/videos/";

    @Rule
    public final Host host = new Host();

    /**
     * Holds every MediaPlayer created after streams() set its listener, in creation order;
     * showSurface takes the last one as the activity's player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    private String text(int id) {
        return host.current().getString(id);
    }

    private Activity child() {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void openVideoTab() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_videos));
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(child() instanceof MainVideoActivity);
    }

    /**
     * Clicks the indicator of the tab at this index in MainActivity's tab holder, then pumps so
     * that tab's activity is shown.
     */
    private void tab(int index) {
        ((MainActivity) host.current()).getTabHolder().getTab(index).getIndicator().performClick();
        host.pump();
    }

    private void search(String artist, String title) {
        // Opens the search form, fills both fields and submits; an empty string leaves a field
        // blank, which is how the empty-form warning is reached.
        host.click(text(R.string.search_music_videos));
        ((EditText) child().findViewById(R.id.text_artist)).setText(artist);
        ((EditText) child().findViewById(R.id.text_title)).setText(title);
        host.click(text(R.string.search));
    }

    private void longPressRow(int pos, String item) {
        // Long-presses the visible row at pos and picks item from the context menu that opens; the
        // child must be a ListActivity.
        ListView list = ((ListActivity) child()).getListView();
        list.getChildAt(pos).performLongClick();
        host.pump();
        host.click(item);
    }

    /** A channel app on the phone: one activity answering the channel action, signed with cert. */
    private void installChannelApp(String pkg, String label, String cert) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = pkg + ".Channel";
        a.nonLocalizedLabel = label;
        a.applicationInfo = p.applicationInfo;
        p.signatures = new Signature[] {new Signature(cert)};
        Context app = RuntimeEnvironment.getApplication();
        // The package, its activity and the intent filter are registered separately with the
        // shadow package manager, so a query for GOTV_CHANNEL_ACTION resolves to pkg.Channel and
        // the package's signature can be read back.
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(a);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, a.name),
                new IntentFilter(GoTVUtils.GOTV_CHANNEL_ACTION));
    }

    /** The phone's media player knows these streams, and the test sees the players the app makes. */
    private void streams(String... urls) {
        for (String url : urls) {
            // MediaInfo gives each stream a duration of 200000 ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // The create listener is replaced on each call rather than added to, so only one listener
        // collects players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    /** The phone's part for a shown SurfaceView: the surface is created, then sized to the video. */
    private MediaPlayer showSurface(Activity a) throws InterruptedException {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // The callbacks are copied before iterating because surfaceCreated may add or remove
        // callbacks on the holder while the loop runs.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1); // the activity's own, made with it
        // Waits for preparation so the surface change carries the video size that the prepared
        // player reports.
        host.waitFor(() -> shadowOf(player).isPrepared());
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, player.getVideoWidth(), player.getVideoHeight());
        host.pump();
        return player;
    }

    /** Starts the app and opens the in-app player for this video. */
    private Activity openPlayer(YouTubeVideo video) {
        host.launch();
        host.click(text(R.string.eula_accept));
        // The video goes to the player as a Parcelable extra under VideoPlayer.KEY_VIDEO.
        host.current().startActivity(new Intent(host.current(), VideoPlayer.class).putExtra(VideoPlayer.KEY_VIDEO, (Parcelable) video));
        return host.follow();
    }

    /** The options menu as the phone builds it when the menu key is pressed. */
    private Menu optionsMenu(Activity a) {
        // Building a fresh RoboMenu through onCreateOptionsMenu and then onPrepareOptionsMenu
        // gives the items, their visibility and titles as of now, so calling this again after a
        // change shows the update.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theVideoTabOffersChannelsAndCarrierTvOnlyWhereThePhoneHasThem() {
        openVideoTab();
        String screen = host.describe();
        assertTrue(screen, screen.contains(text(R.string.search_music_videos)) && screen.contains(text(R.string.my_video_library)));
        // With no channel app installed and no network operator set, neither the channels entry
        // nor the carrier TV entry is shown.
        assertFalse(screen, screen.contains(text(R.string.gotv_channels)) || screen.contains(text(R.string.gotv_foxtel)));

        installChannelApp("tv.example.channel", "Rock Channel", GoTVUtils.GOTV_CERT);
        // Both conditions are set after the tab was built, so the tab is left and entered again
        // before the entries are looked for.
        shadowOf((TelephonyManager) host.current().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("50501");
        tab(0); // away and back to the video tab
        tab(2);
        host.click(text(R.string.gotv_foxtel));
        // The carrier TV entry starts a browser view intent to a fixed address, not an activity of
        // the app.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://waprd.telstra.com/redirect?target=tv-tsm", browser.getDataString());
        host.click(text(R.string.gotv_channels));
        // The channels entry stays inside the tab and switches the child to ChannelListActivity.
        assertTrue(child() instanceof ChannelListActivity);
    }

    @Test
    public void searchListsVideosByArtistAndTitleWithThumbnailsAndPlaysOneInTheVideoApp() throws InterruptedException {
        openVideoTab();
        search("lantern", "harbor");
        assertTrue(child() instanceof GeneralVideoResultsActivity);
        // Waiting for the second result's title makes sure the list is filled before the screen
        // text is read.
        host.waitFor("Harbor Lights (live at the pier)");
        String screen = host.describe();
        // Each row shows the title over a view count with grouping separators; Salt and Cedar must
        // be absent from these results.
        assertTrue(screen, screen.contains("The Lantern Keepers - Harbor Lights\n120,345 views"));
        assertTrue(screen, screen.contains("Harbor Lights (live at the pier)\n8,412 views"));
        assertFalse(screen, screen.contains("Salt and Cedar"));
        // The thumbnail ImageView is the first child of the img_thumb frame in the first row, and
        // the test waits for it to get a drawable.
        FrameLayout thumb = (FrameLayout) ((ListActivity) child()).getListView().getChildAt(0).findViewById(R.id.img_thumb);
        host.waitFor(() -> ((ImageView) thumb.getChildAt(0)).getDrawable() != null);

        host.click("Harbor Lights (live at the pier)");
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Playing a search result hands the video ID to an external app through a vnd.youtube URI
        // instead of the in-app player.
        assertEquals("vnd.youtube:lk-harbor-2", play.getDataString());
    }

    @Test
    public void searchWarnsOnAnEmptyFormAndSaysWhenNothingIsFoundOrNoVideoAppIsThere() throws InterruptedException {
        openVideoTab();
        search("", "");
        // Both fields empty brings up the spec_title_artist message; OK dismisses it and leaves
        // the form for the next search.
        assertTrue(host.describe(), host.describe().contains(text(R.string.spec_title_artist)));
        host.click(text(R.string.ok));

        ((EditText) child().findViewById(R.id.text_artist)).setText("copper fields");
        host.click(text(R.string.search));
        // An artist with no matches ends in the no_results text; back returns to the form for the
        // next query.
        host.waitFor(text(R.string.no_results));

        host.back();
        ((EditText) child().findViewById(R.id.text_artist)).setText("mira");
        host.click(text(R.string.search));
        host.waitFor("Midnight Ferry (lyric video)");
        // With checkActivities(true), Robolectric refuses to start activities that nothing
        // resolves, so the vnd.youtube intent fails as on a phone with no video app, and the
        // no_youtube_found toast is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.click("Midnight Ferry (lyric video)");
        assertEquals(text(R.string.no_youtube_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServiceDownTheResultsScreenShowsTheNetworkErrorAndGoesBack() throws InterruptedException {
        openVideoTab();
        StubServer.stop();
        search("lantern", "");
        // With the service stopped the search ends in the communications_error dialog, and OK
        // leads back to the search form instead of an empty results screen.
        host.waitFor(text(R.string.communications_error));
        host.click(text(R.string.ok));
        assertTrue(child() instanceof VideoSearchActivity);
    }

    @Test
    public void aMalformedAnswerShowsTheNetworkErrorAndNotTheVideosReadBeforeTheFault() throws IOException {
        String whole;
        // Fetches the stub's normal answer to the same query first, so the broken copy differs
        // from it only in where it ends.
        try (InputStream in = new URL("http://lyrics.service.example/app/services/getYouTubeVideoXML?artist=lantern&title=harbor").openStream()) {
            whole = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // broken off inside the second video's title, then closed with the list's end tag
        String broken = whole.substring(0, whole.indexOf("Harbor Lights (live at the pier)")) + "</results>";
        // The first video is complete in the broken answer, so the check that its view count is
        // not shown proves the app discards results read before the parse failed.
        StubServer.route("lyrics.service.example", "/app/services/getYouTubeVideoXML", "text/xml", p -> broken);
        try {
            openVideoTab();
            search("lantern", "harbor");
            host.waitFor(text(R.string.communications_error));
            assertFalse(host.describe(), host.describe().contains("120,345 views"));
        } finally {
            // Restoring the normal search route in finally keeps the altered answer from reaching
            // later tests, even when an assertion fails.
            VideoSearchService.install();
        }
    }

    @Test
    public void theSyncScreenClosedWhileItsVideoIsLookedUpShowsNoErrorAfterwards() throws InterruptedException {
        // The route delays one second and then answers with cut-off XML, so the lookup is still
        // running when Cancel closes the sync screen and fails only afterwards.
        StubServer.route("lyrics.service.example", "/app/services/getYouTubeVideoXML", "text/xml", p -> {
            try {
                Thread.sleep(1000); // still looking when the screen closes
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "<results><video></results>"; // then the lookup fails
        });
        try {
            host.launch();
            host.click(text(R.string.eula_accept));
            YouTubeVideo video = new YouTubeVideo("Mira Solano", "Midnight Ferry");
            video.video_id = "ms-ferry-1";
            // The sync screen gets the video as a Parcelable under VideoSyncActivity.KEY_VIDEO.
            host.current().startActivity(new Intent(host.current(), VideoSyncActivity.class).putExtra(VideoSyncActivity.KEY_VIDEO, (Parcelable) video));
            Activity sync = host.follow();
            host.click(text(R.string.cancel));
            assertTrue(sync.isFinishing());
            // Sleeping 1.5 s outlasts the route's one-second delay, so the failed lookup has
            // returned; pumping then runs anything it posted, and no dialog may be showing.
            Thread.sleep(1500);
            host.pump();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertFalse(shown != null && shown.isShowing());
        } finally {
            VideoSearchService.install();
        }
    }

    @Test
    public void theLibraryKeepsAddedVideosPlaysAndDeletesThem() throws InterruptedException {
        openVideoTab();
        search("mira", "paper");
        host.waitFor("Mira Solano - Paper Satellites");
        // The first result's context menu offers add_library; the two back presses then leave the
        // results and the search form before the library is opened.
        longPressRow(0, text(R.string.add_library));
        host.back();
        host.back();
        host.click(text(R.string.my_video_library));
        assertTrue(child() instanceof VideoLibraryActivity);
        assertTrue(host.describe(), host.describe().contains("Mira Solano\nPaper Satellites"));

        host.click("Mira Solano");
        // A library entry plays in the external app through the same vnd.youtube URI scheme as a
        // search result.
        assertEquals("vnd.youtube:ms-paper-1", nextStarted().getDataString());
        longPressRow(0, text(R.string.delete));
        // Deleting the only entry leaves the vid_lib_empty message.
        assertTrue(host.describe(), host.describe().contains(text(R.string.vid_lib_empty)));
    }

    @Test
    public void theChannelListShowsChannelAppsWithTheCertificateAndOpensOne() {
        installChannelApp("tv.example.channel", "Rock Channel", GoTVUtils.GOTV_CERT);
        // The second app answers the same action but has a different certificate and must stay
        // unlisted, so the list depends on the signature and not on the action alone.
        installChannelApp("tv.example.other", "Other Channel", "0102030405060708");
        openVideoTab();
        host.click(text(R.string.gotv_channels));
        String screen = host.describe();
        assertTrue(screen, screen.contains("Rock Channel"));
        assertFalse(screen, screen.contains("Other Channel"));

        host.click("Rock Channel");
        Intent open = nextStarted();
        assertEquals(new ComponentName("tv.example.channel", "tv.example.channel.Channel"), open.getComponent());
        // The started intent names the channel app's activity directly and carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void newsSearchListsShowsAndPlaysOneInTheInAppPlayerWhichAddsItToTheLibrary() throws InterruptedException {
        // The news stream is registered before the player opens so the shadow media player can
        // prepare it.
        streams("http://content.search-provider.example/videos/news-1.3gp");
        openVideoTab();
        ((MainActivity) host.current()).setCurrentTab("video_news");
        host.pump();
        ((EditText) child().findViewById(R.id.searchBox)).setText("lantern");
        host.click(text(R.string.search));
        assertTrue(child() instanceof GoTvSearchResultsActivity);
        host.waitFor("Festival roundup");
        String screen = host.describe();
        assertTrue(screen, screen.contains("Lantern Keepers on tour\nThe band talks about the Tidewater tour"));
        // Only items matching the query are listed; nothing by Mira Solano appears.
        assertFalse(screen, screen.contains("Mira Solano"));

        host.click("Lantern Keepers on tour");
        Activity player = host.follow();
        assertTrue(player instanceof VideoPlayer);
        MediaPlayer mp = showSurface(player);
        assertTrue(mp.isPlaying());
        // The in-app player plays the news item's own 3gp URL directly.
        assertEquals(DataSource.toDataSource("http://content.search-provider.example/videos/news-1.3gp"),
                shadowOf(mp).getDataSource());
        Menu menu = optionsMenu(player);
        assertNull(menu.findItem(R.id.menu_blip)); // no artist, so no blip, resync or store
        player.onOptionsItemSelected(menu.findItem(R.id.menu_add_library));
        // Adding through the menu changes the same item's title to remove_from_library, checked on
        // a freshly built menu.
        assertEquals(text(R.string.remove_from_library), optionsMenu(player).findItem(R.id.menu_add_library).getTitle());
        // Three back presses return to the screen that offers the video library.
        host.back();
        host.back();
        host.back();
        host.click(text(R.string.my_video_library));
        assertTrue(host.describe(), host.describe().contains("Lantern Keepers on tour"));
    }

    @Test
    public void theInAppPlayerFetchesTheStreamOfAVideoAndResyncOpensLyricSyncOverIt() throws InterruptedException {
        streams(STREAMS + "ms-ferry-1_low.3gp");
        YouTubeVideo video = new YouTubeVideo("Mira Solano", "Midnight Ferry");
        video.video_id = "ms-ferry-1";
        Activity player = openPlayer(video);
        MediaPlayer mp = showSurface(player);
        assertTrue(mp.isPlaying());
        // Only the stream ending in _low is registered, built from STREAMS and the video ID, and
        // the player must request exactly that one.
        assertEquals(DataSource.toDataSource(STREAMS + "ms-ferry-1_low.3gp"), shadowOf(mp).getDataSource()); // not on Wi-Fi
        assertTrue(host.describe(), host.describe().contains("Mira Solano - Midnight Ferry"));

        // Resync from the player's menu opens VideoSyncActivity with its own MediaPlayer;
        // showSurface takes that newest player, which must play the same stream.
        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.menu_resync));
        Activity sync = host.follow();
        assertTrue(sync instanceof VideoSyncActivity);
        assertTrue(showSurface(sync).isPlaying());
        assertEquals(DataSource.toDataSource(STREAMS + "ms-ferry-1_low.3gp"), shadowOf(mPlayers.get(mPlayers.size() - 1)).getDataSource());
    }

    @Test
    public void theInAppPlayersMusicMapsOpensTheMapOfTheVideosSong() {
        Activity player = openPlayer(new YouTubeVideo("The Lantern Keepers", "Harbor Lights"));
        // Music maps finishes the player and opens MainActivity on the map screen, which looks up
        // the video's artist and title.
        player.onOptionsItemSelected(optionsMenu(player).findItem(R.id.menu_music_maps));
        assertTrue(player.isFinishing());
        assertTrue(host.follow() instanceof MainActivity);
        assertTrue(child() instanceof MusicMapActivity);
        host.waitFor("The Lantern Keepers - Harbor Lights");
    }
}
