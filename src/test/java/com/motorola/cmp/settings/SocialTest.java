/*
 * Checks posting a song's status ("blip") through the social network and the stub StatusService.
 * blip opens BlipActivity for a fixed song and presses send; when no token is stored the app asks
 * to sign in, and signIn plays the part of the web view by feeding each page address to the
 * screen's WebViewClient and following the pages' meta refresh links. Results are seen in the
 * stored token, the statuses the stub has received and the latest toast, which assertToast waits
 * for because the answer comes over the network. The tests also cover a token the network never
 * issued, a user id the user service never gave, and a stopped server.
 */
package com.motorola.cmp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.community.external.BlipActivity;
import com.motorola.cmp.community.external.SocialNetwork;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.preferences.TwitterAuthActivity;
import com.pelvazo.common.model.Song;

import host.stubs.StatusService;
import host.stubs.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in to the social network and posting a song's status to it through the status service. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    private SharedPreferences prefs() {
        return host.current().getSharedPreferences("PelvaZoPrefsFile", 0);
    }

    private void start() {
        host.launch();
        host.click(text(R.string.eula_accept));
    }

    /** The blip screen for a song, as the player opens it, sending "loving it" to Twitter. */
    private void blip() {
        Song song = new Song();
        song.title = "Harbor Lights";
        song.artist = "The Lantern Keepers";
        song.album = "Tidewater";
        // The cast selects putExtra(String, Parcelable).
        host.current().startActivity(new Intent(host.current(), BlipActivity.class).putExtra(BlipActivity.KEY_SONG, (Parcelable) song));
        host.follow();
        host.click(text(R.string.send));
    }

    /**
     * What the phone's web view does with the sign-in screen's page: each address it goes to is a
     * page start for the screen's WebViewClient, and a page's refresh leads to the next address.
     */
    private void signIn() throws IOException {
        assertTrue(host.current() instanceof TwitterAuthActivity);
        WebView web = find(host.current().getWindow().getDecorView());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Starts from the address the screen loaded and ends when a page has no refresh link.
        for (String url = shadowOf(web).getLastLoadedUrl(); url != null; ) {
            client.onPageStarted(web, url, null);
            // If the screen finished on a page start, it has taken what it needed from the
            // address, so nothing more is fetched.
            if (host.current().isFinishing()) break;
            String page;
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            client.onPageFinished(web, url);
            // Matches a meta refresh tag and takes its url; "&amp;" is unescaped so the next
            // address can be opened.
            Matcher refresh = Pattern.compile("http-equiv=\"refresh\" content=\"\\d+; url=([^\"]+)\"").matcher(page);
            url = refresh.find() ? refresh.group(1).replace("&amp;", "&") : null;
        }
        // Lets the work queued by the finished sign-in run.
        host.pump();
    }

    /**
     * Depth-first search of the view tree for the first WebView; null if there is none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the toast with this message (the status service answers over the network). */
    private void assertToast(int message) {
        String want = text(message);
        host.waitFor("no toast: " + want, () -> {
            Toast t = ShadowToast.getLatestToast();
            // A toast without a view has no texts to check.
            return t != null && t.getView() != null && texts(t.getView()).contains(want);
        });
    }

    private static String texts(View v) {
        // Joins the texts of the view and its children depth first, each followed by a newline.
        String s = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void aBlipSignsInToTheNetworkFirstAndIsPosted() throws IOException {
        start();
        // The count is read first so only the status posted by this blip is looked at.
        int before = StatusService.posted().size();
        blip();
        // Without a token the blip asks whether to sign in first.
        assertTrue(host.describe(), host.describe().contains(text(R.string.twitter_auth_required)));
        host.click(text(R.string.yes));
        host.follow();
        signIn();
        assertTrue(prefs().getString("twitter_token", "").length() > 0);
        assertTrue(prefs().getBoolean("twitter_enabled", false));

        assertToast(R.string.successfully_sent_message);
        assertEquals(before + 1, StatusService.posted().size());
        Map<String, String> posted = StatusService.posted().get(before);
        assertEquals("Listening to Harbor Lights by The Lantern Keepers and loving it!", posted.get("status"));
        assertEquals("Tidewater", posted.get("album"));
        // Posts are sent under the temporary user id.
        assertEquals(prefs().getString("tempuserid", null), posted.get("user"));
    }

    @Test
    public void aTokenTheNetworkDidNotIssueIsClearedAndAnUnknownUserIsRefused() throws IOException {
        start();
        // A token pair the network never issued.
        prefs().edit().putString("twitter_token", "12ab").putString("twitter_token_secret", "34cd").commit();
        blip();
        assertToast(R.string.error_logging_in_please_check_login_in_settings);
        // The refused token is removed from the preferences.
        assertNull(prefs().getString("twitter_token", null));

        // signed in through the network's own configuration screen, but an id the user service never gave
        host.current().startActivity(new SocialNetwork("twitter").getConfigurationIntent(host.current()));
        host.follow();
        signIn();
        // A temporary id the user service never gave, so the status service refuses the update.
        prefs().edit().putString("tempuserid", "twtemp~1").commit();
        blip();
        assertToast(R.string.not_authorized_for_status_updates);
    }

    @Test
    public void aBlipThatCannotBeSentSaysSo() throws IOException {
        start();
        host.current().startActivity(new SocialNetwork("twitter").getConfigurationIntent(host.current()));
        host.follow();
        signIn();
        // With the stub server stopped, sending fails and the unknown-error toast is shown.
        StubServer.stop(); // the phone is offline
        blip();
        assertToast(R.string.message_not_sent_unknown_error);
    }
}
