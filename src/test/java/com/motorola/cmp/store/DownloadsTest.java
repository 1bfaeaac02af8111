/*
 * Follows a song link tapped on a community page through PelvaZoDownloader into the music folder,
 * My Downloads and the music library. Each test gets past the EULA prompt, then starts downloads
 * with tapLink, which calls the web view client's URL override the way a tap on a page link would.
 * Progress is read in three places: the .part file beside the target, the jobs in
 * DownloadHistoryDb and the notification under the download ID. Failures come from a stopped
 * StubServer or from a file missing in SongFiles.DIR, and the user retries them from My Downloads.
 * setWifi and the wifi-only preference cover stopping a transfer on mobile data and resuming it on
 * Wi-Fi.
 */
package com.motorola.cmp.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ListView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.NotificationUtilities;
import com.motorola.cmp.common.activity.MyDownloadsActivity;
import com.motorola.cmp.common.db.DownloadHistoryDb;
import com.motorola.cmp.community.PelvaZoWebViewClient;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.service.PelvaZoDownloader;
import com.motorola.cmp.service.PelvaZoMPD;

import host.stubs.SongFiles;
import host.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * The downloaded bytes are compared with the file of the same name in SongFiles.DIR, and the
     * song is saved under music/misc with that name.
     */
    private static final String SONG = "http://store.example/downloads/harbor_lights.mp3";

    @Rule
    public final Host host = new Host();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The finished song's path; while the transfer runs, its data sits at this path with .part
     * appended.
     */
    private final File song = new File(Environment.getExternalStorageDirectory(), "music/misc/harbor_lights.mp3");

    private void start() {
        host.launch();
        host.click(host.current().getString(R.string.eula_accept));
    }

    /** The user taps a song's link on a community web page. */
    private void tapLink(String url) {
        // The client is called without a WebView; a true return means the app takes the link
        // itself instead of letting the page load it.
        assertTrue(new PelvaZoWebViewClient(host.current()).shouldOverrideUrlLoading(null, url));
        host.pump();
    }

    private Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under the download ID, or null when none is posted; the
        // waits below accept either case.
        return shadowOf(nm).getNotification(NotificationUtilities.DOWNLOAD_NOTIFY_ID);
    }

    /**
     * A download counts as complete only when the file's bytes equal the served source exactly and
     * no .part file is left beside it.
     */
    private void assertDownloaded() throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(SongFiles.DIR, "harbor_lights.mp3").toPath()),
                Files.readAllBytes(song.toPath()));
        assertFalse(new File(song.getPath() + ".part").exists());
    }

    private void setWifi(boolean on) {
        // Marks the active network as Wi-Fi or as mobile data. Only switching Wi-Fi on also
        // broadcasts a network state change, which is the event the wifi test relies on to resume;
        // going to mobile data only changes what the connectivity manager reports.
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(net);
        if (on) app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
    }

    /** Opens My Downloads from the settings screen. */
    private MyDownloadsActivity openMyDownloads() {
        shadowOf(host.current()).clickMenuItem(R.id.menu_settings);
        host.follow();
        ListView settings = host.current().findViewById(android.R.id.list);
        // My Downloads is the last entry of the settings list, so the list is scrolled to its
        // final row and pumped before the label can be clicked.
        settings.setSelection(settings.getCount() - 1); // scrolls down to it
        host.pump();
        host.click(host.current().getString(R.string.my_downloads));
        Activity a = host.follow();
        // follow returns the activity that the click started; the pump after it lets the screen
        // fill its rows before the caller reads them.
        host.pump();
        return (MyDownloadsActivity) a;
    }

    @Test
    public void aLinkIsDownloadedIntoTheMusicFolderWithProgressAndEndsAsASongInTheLibrary() throws Exception {
        start();
        tapLink(SONG);
        // Waiting for the .part file catches the download mid-transfer, when a job record and an
        // ongoing notification are expected.
        host.waitFor(() -> new File(song.getPath() + ".part").exists());
        assertEquals(1, DownloadHistoryDb.getAllJobs(app).size()); // recorded while it runs
        assertTrue((downloadNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        host.waitFor(song::exists);
        assertDownloaded();
        // Once finished, the notification is either gone or no longer ongoing, and either counts;
        // the job table must then be empty.
        host.waitFor(() -> downloadNotification() == null || (downloadNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        assertTrue(DownloadHistoryDb.getAllJobs(app).isEmpty());

        // The finished file is then looked up through the music library's song list, opened from
        // the main screen.
        host.click(app.getString(R.string.music_library));
        host.follow();
        host.click(app.getString(R.string.songs));
        host.waitFor(() -> host.describe().contains("\nharbor_lights\n")); // the file has no tags: its name is the title
        host.click("harbor_lights");
        assertTrue(host.follow() instanceof MusicPlayerActivity);
        // Selecting the song starts playback in the PelvaZoMPD service, which the host looks up to
        // check isPlaying.
        host.waitFor(() -> host.service(PelvaZoMPD.class).isPlaying());
        assertTrue(host.describe(), host.describe().contains("harbor_lights"));
    }

    @Test
    public void myDownloadsShowsTheActiveOneAndTheQueueAndRemovesOne() {
        start();
        tapLink(SONG);
        // Two links are queued; the test expects the second, lost_song.mp3, to fail.
        tapLink("http://store.example/downloads/lost_song.mp3");
        MyDownloadsActivity screen = openMyDownloads();
        // While the first song transfers it shows in the active row and the second shows as
        // waiting; later the second's row changes to the failed, select-to-retry text.
        host.waitFor(() -> screen.findViewById(R.id.active_download_row).isShown()
                && host.describe().contains(screen.getString(R.string.waiting)));
        host.waitFor(() -> host.describe().contains(screen.getString(R.string.download_failed_select_retry)));

        ListView list = screen.getListView();
        // Only the failed job is left as a list row; the active download has its own row outside
        // the list.
        assertEquals(1, list.getCount());
        list.getChildAt(0).performLongClick();
        host.pump();
        // Removing the queued entry from the context menu clears both the list and the stored
        // jobs.
        host.click(screen.getString(R.string.remove_from_queue));
        host.waitFor(() -> list.getCount() == 0);
        assertTrue(DownloadHistoryDb.getAllJobs(app).isEmpty());

        shadowOf(screen).clickMenuItem(R.id.menu_recently_added);
        Intent recent = shadowOf(app).getNextStartedActivity();
        // The recently added item opens the library's song tab with a fixed playlist ID, both
        // checked as extras of the started intent.
        assertEquals("lib_songs", recent.getStringExtra("set_tab"));
        assertEquals(-542546, recent.getIntExtra("playlist_id", 0));
    }

    @Test
    public void aFailedDownloadIsRetriedFromMyDownloads() throws Exception {
        start();
        // With the server stopped the only download fails, and nothing is written at the song's
        // path.
        StubServer.stop(); // the song's server cannot be reached
        tapLink(SONG);
        MyDownloadsActivity screen = openMyDownloads();
        host.waitFor(() -> host.describe().contains(screen.getString(R.string.download_failed_select_retry)));
        assertFalse(song.exists());

        StubServer.start();
        // After the restart, clicking the failed row retries the same job until the song exists,
        // matches the source and drops out of the list.
        host.click(screen.getString(R.string.download_failed_select_retry));
        host.waitFor(song::exists);
        assertDownloaded();
        host.waitFor(() -> screen.getListView().getCount() == 0);
    }

    @Test
    public void aDownloadTheServerDidNotHaveIsRetriedFromMyDownloadsOnceItHasIt() throws Exception {
        // This source file is absent at first, so the first attempt fails; it is created only
        // after the failure is shown.
        File later = new File(SongFiles.DIR, "harbor_lights_live.mp3");
        start();
        tapLink("http://store.example/downloads/" + later.getName());
        MyDownloadsActivity screen = openMyDownloads();
        host.waitFor(() -> host.describe().contains(screen.getString(R.string.download_failed_select_retry)));
        // The finally block deletes the copied source so later tests never find it on the server,
        // even when this test fails.
        try {
            Files.copy(new File(SongFiles.DIR, "harbor_lights.mp3").toPath(), later.toPath()); // the server has it now
            host.click(screen.getString(R.string.download_failed_select_retry));
            // The retried job saves under the requested file's name, in the same folder as the
            // other song.
            host.waitFor(() -> new File(song.getParentFile(), later.getName()).exists());
        } finally {
            later.delete();
        }
        host.waitFor(() -> screen.getListView().getCount() == 0 && DownloadHistoryDb.getAllJobs(app).isEmpty());
    }

    @Test
    public void wifiOnlyStopsADownloadOnMobileDataAndResumesItOnWifi() throws Exception {
        // Mobile data is set before launch so the download begins off Wi-Fi.
        setWifi(false);
        start();
        tapLink(SONG);
        host.waitFor(() -> new File(song.getPath() + ".part").exists());
        // the user turns on "Downloads over Wi-Fi only" in the data usage settings
        app.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("wifi_download_only", true).commit();
        // Besides writing the preference, the test sends the downloader this action with the
        // required flag as the notice of the change.
        app.startService(new Intent(app, PelvaZoDownloader.class).setAction(PelvaZoDownloader.ACTION_WIFI_REQUIREMENT_CHANGED)
                .putExtra(PelvaZoDownloader.KEY_WIFI_REQUIRED_FLAG, true));
        // The job moves to the Wi-Fi queue and its .part file is removed, while no finished file
        // appears.
        host.waitFor(() -> DownloadHistoryDb.getWifiJobs(app).size() == 1);
        host.waitFor(() -> !new File(song.getPath() + ".part").exists());
        assertFalse(song.exists()); // the part is not the song

        setWifi(true);
        // Switching Wi-Fi on sends the network broadcast, after which the same download completes
        // and matches the source.
        host.waitFor(song::exists);
        assertDownloaded();
    }
}
