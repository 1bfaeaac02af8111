/*
 * Tests of the carrier-specific screens: each fakes the SIM and network operator codes on the
 * shadow TelephonyManager, and sometimes the active network on the shadow ConnectivityManager,
 * before opening the library tab. The feed and carrier pages come from StubServer routes; a test
 * that changes a route restores the portal with CarrierPortal.install() in finally. Started
 * activities and sent broadcasts are read back from the shadow application.
 */
package com.motorola.cmp.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.telstra.BigPondRssActivity;

import host.stubs.CarrierPortal;
import host.stubs.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The carrier's screens: the top-10 feed, the carrier links of the library menu, the TV channels. */
@RunWith(RobolectricTestRunner.class)
public class CarrierTest {

    @Rule
    public final Host host = new Host();

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Both codes are set because the screens are chosen from the operator codes; tests that never
     * call this run with the shadow's defaults.
     */
    private void sim(String simOperator, String networkOperator) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(simOperator);
        shadowOf(tm).setNetworkOperator(networkOperator);
    }

    /**
     * The agreement is accepted only when its dialog shows, since a test that launches twice in
     * one run finds it already accepted the second time.
     */
    private void openLibrary() {
        host.launch();
        if (host.dialog() != null) host.click(app.getString(R.string.eula_accept));
        host.click(app.getString(R.string.music_library));
        host.follow();
    }

    private Activity child() {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    /**
     * Each call takes the next started intent off the shadow application's queue, so consecutive
     * calls see successive activity starts.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theTopTenListsTheFeedAndOpensAnItem() throws InterruptedException {
        sim(TelstraSim.OPERATOR, "50501");
        openLibrary();
        host.click(app.getString(R.string.bigpond_top_10));
        assertTrue(child() instanceof BigPondRssActivity);
        // The feed loads in the background, so the test waits until an item's title is on screen
        // before clicking another.
        host.waitFor("Slow Tide - Mira Castell");
        host.click("Paper Comets - Northbound Static");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.example/music/paper-comets", browser.getDataString());
    }

    @Test
    public void aFeedOfOneItemIsAListOfOne() throws InterruptedException {
        // A feed line is tab-separated: item title, link, thumbnail.
        List<String> one = Arrays.asList("Only One - The Soloists\thttp://portal.example/music/only-one\tthumb.png");
        // Replaces the portal's answer with a feed of one item, to check that a single item parses
        // as a list rather than as a communications error.
        StubServer.route("portal.example", "/redirect", "application/rss+xml", p -> CarrierPortal.feed(one));
        try {
            sim(TelstraSim.OPERATOR, "50501");
            openLibrary();
            host.click(app.getString(R.string.bigpond_top_10));
            host.waitFor("Only One - The Soloists");
            assertFalse(host.describe().contains(app.getString(R.string.communications_error)));
        } finally {
            CarrierPortal.install();
        }
    }

    @Test
    public void theTopTenIsRefusedOnWifiAndAbsentForOtherSims() {
        // With no carrier SIM set the top-10 row is absent; the two backs leave the tabs and then
        // the app before the second launch.
        openLibrary();
        assertFalse(host.describe().contains(app.getString(R.string.bigpond_top_10)));
        host.back();
        host.back();

        sim(TelstraSim.OPERATOR, "50501");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the top-10 row show the Wi-Fi message instead of opening
        // the feed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openLibrary();
        host.click(app.getString(R.string.bigpond_top_10));
        assertTrue(host.describe(), host.describe().contains(app.getString(R.string.wifi_not_supported)));
        assertFalse(child() instanceof BigPondRssActivity);
    }

    @Test
    public void theCarrierLinksOpenTheirPagesByOperatorAndCountry() {
        // Which links show and where they go depend on the operator: the second SIM hides one link
        // and sends the lounge link to another page.
        sim("50502", "50502");
        openLibrary();
        host.click(app.getString(R.string.optus_music));
        assertEquals("http://www.carrier-two.example/music", nextStarted().getDataString());
        host.click(app.getString(R.string.motolounge));
        assertEquals("http://mobile.lounge-au.example/android", nextStarted().getDataString());
        host.back();
        host.back();

        sim("53001", "53001");
        openLibrary();
        assertFalse(host.describe().contains(app.getString(R.string.optus_music)));
        host.click(app.getString(R.string.motolounge));
        assertEquals("http://mobile.lounge-nz.example/android", nextStarted().getDataString());
    }

    @Test
    public void aTvChannelRowSendsTheChannelToTheTvApp() {
        openLibrary();
        ((MainActivity) host.current()).setCurrentTab("vide_foxtel_channels");
        host.pump();
        assertTrue(host.describe(), host.describe().contains(app.getString(R.string.channel_mtv)));
        host.click(app.getString(R.string.channel_v_hits));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken because others may have been sent before the channel row was
        // clicked.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.telstra.products.foxtel.rmc", last.getAction());
        assertEquals("stz:01;Ai;Hoff;Clistener;TDestination=Channel+V+Hits;NCNAME", last.getStringExtra("param"));
    }

    /** The carrier's SIM, as TelstraUtils names it. */
    private static final class TelstraSim {
        static final String OPERATOR = com.motorola.cmp.telstra.TelstraUtils.TELSTRA_MCC_MNC;
    }
}
