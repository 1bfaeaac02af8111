/*
 * Tests the music maps by reaching the MapView that sits as the first child of the child
 * activity's content frame. Pins are read from the map's first overlay, an ItemizedOverlay. pins()
 * waits until a fetch replaces the first pin object, so it also sees a fetch that returns the same
 * count; shownPins reads the count at once. tap projects a GeoPoint to pixels and sends a touch
 * down and up there. The tests cover a city, a pin's balloon and its buttons, one song worldwide,
 * the phone's location, chunked fetches and their cache, and a retry after a failed fetch.
 */
package com.motorola.cmp.community;

import static com.motorola.cmp.community.CommunityTest.child;
import static com.motorola.cmp.community.CommunityTest.openCommunity;
import static com.motorola.cmp.community.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.community.maps.MusicMapActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.video.GeneralVideoResultsActivity;

import host.stubs.StubServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The music maps: a city's map with what is played there, a pin's balloon, a song worldwide. */
@RunWith(RobolectricTestRunner.class)
public class MusicMapTest {

    @Rule
    public final Host host = new Host();

    private void openMaps() {
        openCommunity(host);
        host.click(text(host, R.string.music_maps));
    }

    /**
     * Assumes the map is the content frame's first child; any other layout makes the cast fail.
     */
    private MapView map() {
        return (MapView) ((ViewGroup) child(host).findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The pins on the map once the next fetch has come back and its pins are made. */
    private int pins() {
        // before is null while the map has no overlay; a later fetch counts only when its first
        // item, or its new empty overlay, is a different object.
        Object before = firstPin();
        host.waitFor("no fetch came back", () -> firstPin() != before);
        return shownPins();
    }

    /** The pins on the map now; -1 before the first fetch has come back. */
    private int shownPins() {
        // -1 marks "no overlay yet", so a fetch that found nothing, which gives 0, can be told
        // apart from no fetch at all.
        return map().getOverlays().isEmpty() ? -1 : ((ItemizedOverlay<?>) map().getOverlays().get(0)).size();
    }

    private Object firstPin() {
        if (map().getOverlays().isEmpty()) return null;
        ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) map().getOverlays().get(0);
        // An empty overlay stands for itself, because it has no first item to compare.
        return overlay.size() == 0 ? overlay : overlay.getItem(0);
    }

    private ZoomControls zoomControls() {
        ZoomControls zoom = null;
        for (int i = 0; i < map().getChildCount(); i++) {
            if (map().getChildAt(i) instanceof ZoomControls) zoom = (ZoomControls) map().getChildAt(i);
        }
        return zoom;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times are set to now and the meta state to 0; x and y are in the map's own pixels.
        map().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(GeoPoint at) {
        // With null as its second argument, toPixels makes a new Point for the result.
        Point p = map().getProjection().toPixels(at, null);
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
        // Pumping lets the tap's balloon appear before the caller reads the screen.
        host.pump();
    }

    @Test
    public void aCityShowsWhatIsPlayedNearItAndAPinShowsWhoPlaysWhat() {
        openMaps();
        host.click(text(host, R.string.playing_in_usa_new_york_city));
        assertTrue(child(host) instanceof MusicMapActivity);
        // getLatitudeE6 holds degrees times one million, so 40716480 is 40.71648 degrees.
        assertEquals(10, map().getZoomLevel());
        assertEquals(40716480, map().getMapCenter().getLatitudeE6());
        assertEquals(3, pins()); // New York, Brooklyn, Hoboken; not Philadelphia

        // The city's own pin sits at the map's center, so tapping the center opens its balloon.
        tap(map().getMapCenter());
        String screen = host.describe();
        assertTrue(screen, screen.contains("lee") && screen.contains("Harbor Lights by The Lantern Keepers"));

        // The balloon's video button starts the video tab's search with that pin's artist and
        // title; set_tab names the tab to show.
        child(host).findViewById(R.id.balloon_video_button).performClick();
        Intent videos = shadowOf(host.current().getApplication()).getNextStartedActivity();
        assertEquals("video_results", videos.getStringExtra("set_tab"));
        assertEquals("The Lantern Keepers", videos.getStringExtra(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST));
        assertEquals("Harbor Lights", videos.getStringExtra(GeneralVideoResultsActivity.KEY_SEARCH_TITLE));
    }

    @Test
    public void theWorldButtonShowsWhereTheSongIsPlayed() {
        openMaps();
        host.click(text(host, R.string.playing_in_usa_new_york_city));
        // Waits for the city's first fetch so that the tap lands on a pin.
        pins();
        tap(map().getMapCenter());
        child(host).findViewById(R.id.balloon_world_button).performClick();
        assertTrue(host.describe().contains("The Lantern Keepers - Harbor Lights"));
        // The world view zooms out to level 1, the widest, and a new fetch brings only the places
        // where that one song is played.
        assertEquals(1, map().getZoomLevel());
        assertEquals(3, pins()); // New York, Philadelphia, Paris

        // for one song, a pin's balloon tells where it is played
        tap(new GeoPoint(48860000, 2330000));
        String screen = host.describe();
        // For one song, the balloon shows an anonymous listener and the place split over two
        // lines.
        assertTrue(screen, screen.contains(text(host, R.string.anonymous)) && screen.contains("Paris,\nFrance")
                && screen.contains(text(host, R.string.playing_nearby)));
    }

    @Test
    public void aWorldMapLinkOnTheCommunityPageOpensThatSongsMap() {
        openCommunity(host);
        ((MainActivity) host.current()).setCurrentTab("com_web", null, false);
        host.pump();
        WebView web = child(host).findViewById(R.id.community_webview);
        // The link is fed straight to the web client; its query carries artist and title with +
        // for spaces, and the map shows them as "artist - title".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://www.pelvazo.com/wiki/community-map-world?artist=The+Lantern+Keepers&title=Harbor+Lights");
        host.waitFor("The Lantern Keepers - Harbor Lights");
        assertTrue(child(host) instanceof MusicMapActivity);
        assertEquals(3, pins()); // New York, Philadelphia, Paris
    }

    @Test
    public void playingNearYouShowsWhatIsPlayedWhereThePhoneIs() {
        Location paris = new Location(LocationManager.NETWORK_PROVIDER);
        paris.setLatitude(48.85169);
        paris.setLongitude(2.34872);
        openMaps();
        // The location is set after the maps screen opens but before "playing near you" is
        // clicked, so that click finds it.
        shadowOf((LocationManager) host.current().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(paris);
        host.pump(); // the phone's network location reaches the app
        host.click(text(host, R.string.playing_near_you));
        // Unlike the no-location case, no dialog appears.
        assertNull(host.dialog());
        // 48.85169 degrees times one million is 48851690; the tolerance of 10 allows for rounding
        // when the double is turned into microdegrees.
        assertEquals(48851690, map().getMapCenter().getLatitudeE6(), 10);
        assertEquals(2, pins());
    }

    @Test
    public void withNoLocationTheMapSaysSoAndShowsNewYork() {
        openMaps();
        // This test simulates no location, so the screen warns and falls back to the default city.
        host.click(text(host, R.string.playing_near_you));
        assertTrue(host.describe().contains(text(host, R.string.no_location)));
        assertEquals(40716480, map().getMapCenter().getLatitudeE6());
        host.back(); // the first fetch may have come back already
        // Waits for the default city's three pins.
        host.waitFor("not the pins of New York", () -> shownPins() == 3);
    }

    @Test
    public void zoomedInTheMapFetchesByChunksAndKeepsThemForAWhile() {
        openMaps();
        host.click(text(host, R.string.playing_in_usa_new_york_city));
        pins();
        ZoomControls zoom = zoomControls();
        // The second child of ZoomControls zooms in: two clicks take level 10 to 12.
        zoom.getChildAt(1).performClick();
        zoom.getChildAt(1).performClick();
        assertEquals(12, map().getZoomLevel());
        assertTrue(pins() > 0);
        ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) map().getOverlays().get(0);
        List<OverlayItem> before = new ArrayList<>();
        // The pin objects themselves are kept so that identity can be compared after the drag.
        for (int i = 0; i < overlay.size(); i++) before.add(overlay.getItem(i));

        // a small drag within the same chunks: the map fetches again, and the chunks come from the cache
        float x = map().getWidth() / 2f, y = map().getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 20, y);
        touch(MotionEvent.ACTION_UP, x + 20, y);
        assertEquals(before.size(), pins());
        for (int i = 0; i < overlay.size(); i++) {
            // New OverlayItem objects prove a fresh fetch, while the same GeoPoint objects show
            // the points came from the kept chunks.
            assertNotSame(before.get(i), overlay.getItem(i));
            assertSame(before.get(i).getPoint(), overlay.getItem(i).getPoint());
        }
    }

    @Test
    public void aRetryZoomedInAfterAFailedFetchShowsThePinsAndNoOldError() throws IOException {
        openMaps();
        host.click(text(host, R.string.playing_in_usa_new_york_city));
        pins();
        ZoomControls zoom = zoomControls();
        // With StubServer stopped, the next fetch fails.
        StubServer.stop();
        // Zooming out would need getChildAt(0); this goes from 10 to 11.
        zoom.getChildAt(1).performClick(); // 11: by center and span, which fails
        host.waitFor(text(host, R.string.communications_error));
        StubServer.start();
        // The server is back before this zoom, but the error is still showing until retry is
        // clicked.
        zoom.getChildAt(1).performClick(); // 12: by chunks
        assertEquals(12, map().getZoomLevel());
        // Captured after level 12 is reached, so the wait below sees only the fetch that retry
        // starts.
        Object before = firstPin();
        host.click(text(host, R.string.retry));
        host.waitFor("no fetch came back", () -> firstPin() != before);
        assertTrue(shownPins() > 0);
        // The screen text is the message; no dialog means the earlier error was dismissed and not
        // shown again.
        assertNull(host.describe(), host.dialog());
    }
}
