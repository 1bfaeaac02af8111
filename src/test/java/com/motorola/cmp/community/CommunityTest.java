/*
 * Holds the community tab's tests and the static helpers that the other community tests import.
 * text resolves a string id through the current activity, and child reaches the activity shown
 * inside the main activity's tab host through its LocalActivityManager. openCommunity launches the
 * app, accepts the licence and follows into the tab. Each test starts from openCommunity, then
 * clicks through menu rows or switches tabs directly with setCurrentTab, and checks list adapters,
 * the screen text, or the activities and services that were started.
 */
package com.motorola.cmp.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.service.PelvaZoDownloader;
import com.motorola.cmp.video.GeneralVideoResultsActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community tab: its menu, the charts and the hot playlists, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    @Rule
    public final Host host = new Host();

    /**
     * Resolves against whatever activity is current, so it needs launch to have run first.
     */
    static String text(Host host, int id) {
        return host.current().getString(id);
    }

    /**
     * Casts the current activity to MainActivity, so this fails with a ClassCastException while
     * any other activity is on top.
     */
    static Activity child(Host host) {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    /** Accepts the licence and opens the community tab from the home list. */
    static void openCommunity(Host host) {
        host.launch();
        host.click(text(host, R.string.eula_accept));
        host.click(text(host, R.string.community));
        // The activity that follow returns is dropped; callers reach the tab's screen through
        // child.
        host.follow();
    }

    @Test
    public void eachMenuRowOpensItsScreen() {
        openCommunity(host);
        assertTrue(child(host) instanceof CommunityLandingActivity);
        // Each row pairs a label's string id with the activity class that clicking it must show;
        // the id is autoboxed and cast back to Integer inside the loop.
        Object[][] rows = {{R.string.song_lyrics_search, SongSearchMenuActivity.class}, {R.string.pelvazo_charts, Top50MenuActivity.class},
                {R.string.music_maps, com.motorola.cmp.community.maps.MusicMapListActivity.class},
                {R.string.hot_playlists, HotPlaylistResultsActivity.class}};
        for (Object[] row : rows) {
            host.click(text(host, (Integer) row[0]));
            assertEquals(row[1], child(host).getClass());
            // Going back must return to the landing screen, or the next row's label would not be
            // there to click.
            host.back();
            assertTrue(child(host) instanceof CommunityLandingActivity);
        }
    }

    @Test
    public void theWorldChartListsTheFiftyMostPlayedSongs() {
        openCommunity(host);
        host.click(text(host, R.string.pelvazo_charts));
        host.click(text(host, R.string.top50_songs));
        host.click(text(host, R.string.all_countries));
        host.waitFor("#1 \"Love in Shibuya\"");
        assertTrue(child(host) instanceof Top50VideosActivity);
        // Counts the adapter's items, not the drawn rows, so all 50 entries count even when most
        // are off screen.
        assertEquals(50, ((ListView) child(host).findViewById(android.R.id.list)).getAdapter().getCount());
        // Using > 0 rather than >= 0 also requires that the second entry does not begin the screen
        // text.
        assertTrue(host.describe().indexOf("#2 \"Brass Love\"") > 0);
    }

    @Test
    public void aCountryFromTheListShowsThatCountrysChart() {
        openCommunity(host);
        host.click(text(host, R.string.pelvazo_charts));
        host.click(text(host, R.string.top50_songs));
        host.click(text(host, R.string.by_country));
        host.waitFor("France");
        ListView countries = child(host).findViewById(android.R.id.list);
        // The adapter holds Country objects, and the first of them must be the United States even
        // though the test goes on to pick France.
        assertEquals("United States", ((com.motorola.cmp.common.model.Country) countries.getAdapter().getItem(0)).name);
        host.click("France");
        host.waitFor("#1 \"Love on Rue Blanche\"");
        assertTrue(host.describe().contains("#2 \"Song of Love\""));
    }

    @Test
    public void anArtistOfTheArtistsChartShowsTheirSongs() {
        openCommunity(host);
        host.click(text(host, R.string.pelvazo_charts));
        host.click(text(host, R.string.top50_artists));
        host.waitFor("#1 The Lantern Keepers");
        assertTrue(host.describe().contains("#2 Northbound Owls"));
        host.click("#1 The Lantern Keepers");
        host.waitFor("\"Harbor Lights\"");
        ListView songs = child(host).findViewById(android.R.id.list);
        // All seven songs of the artist's chart must carry that artist, checked through the
        // adapter's YouTubeVideo items.
        assertEquals(7, songs.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals("The Lantern Keepers", ((com.pelvazo.common.model.YouTubeVideo) songs.getAdapter().getItem(i)).artist);
        }
    }

    @Test
    public void aHotPlaylistOpensItsVideos() {
        openCommunity(host);
        host.click(text(host, R.string.hot_playlists));
        host.waitFor("Songs of the Sea");
        assertTrue(host.describe().contains("After Midnight"));
        host.click("Songs of the Sea");
        assertTrue(child(host) instanceof GeneralVideoResultsActivity);
        host.waitFor("Love on the Pier");
        String screen = host.describe();
        // The screen text is the assertion message, so a failure shows what was on screen; the
        // absent title shows that only the chosen playlist's videos are listed.
        assertTrue(screen, screen.contains("Songs of the Sea") && screen.contains("Midnight Ferry") && !screen.contains("Paper Satellites"));
    }

    @Test
    public void theWebPageShowsItsAddressAndKeepsCommunityLinksInTheApp() {
        openCommunity(host);
        String page = "http://www.pelvazo.com/wiki/community-moto/news.php";
        Bundle b = new Bundle();
        b.putString(CommunityActivity.KEY_URL, page);
        ((MainActivity) host.current()).setCurrentTab("com_web", b, false);
        host.pump();
        WebView web = child(host).findViewById(R.id.community_webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // the WebView asks its client before it follows a link
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the link itself, so community pages stay inside the app;
        // true means the client took the link over.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.pelvazo.com/wiki/community-moto/community.php?ver=1.0"));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.example.org/tour.html"));
        // The external link comes back as an ACTION_VIEW start, read from the application's queue
        // rather than an activity's.
        Intent browser = shadowOf(host.current().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/tour.html", browser.getDataString());

        String song = "http://www.pelvazo.com/wiki/community-free-music/harbor-lights.mp3";
        assertTrue(client.shouldOverrideUrlLoading(web, song));
        Intent download = null;
        // Unlike nextService in the share tests, this drains the whole queue and keeps the last
        // matching download start.
        for (Intent i; (i = shadowOf(host.current().getApplication()).getNextStartedService()) != null; ) {
            if (PelvaZoDownloader.class.getName().equals(i.getComponent().getClassName())) download = i;
        }
        assertEquals(song, download.getStringExtra("download_url"));
    }

    @Test
    public void theFriendsListShowsWhoIsPlaying() throws Exception {
        openCommunity(host);
        // an account made earlier on the community site, signed in on the phone
        HttpURLConnection c = (HttpURLConnection) new URL("http://accounts.example/services/addEditUserXML").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=dana%40example.com&handle=dana&pass=harbor1".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // commit() writes synchronously, so the credentials are saved before the friends tab
        // opens.
        host.current().getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("wikiuser", "dana@example.com").putString("wikipass", "harbor1").commit();

        ((MainActivity) host.current()).setCurrentTab("com_friends");
        host.waitFor("lee");
        ListView list = child(host).findViewById(android.R.id.list);
        // getCount covers both friends, while the loop below visits only the rows that are drawn.
        assertEquals(2, list.getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String handle = ((TextView) row.findViewById(R.id.text1)).getText().toString();
            // Only the friend who is tuned in shows the icon; the others are INVISIBLE rather than
            // GONE, so their rows keep the icon's space.
            assertEquals(handle.equals("lee") ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.img_tuned).getVisibility());
        }
    }
}
