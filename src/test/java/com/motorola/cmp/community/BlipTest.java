/*
 * Drives the song-sharing screen from start to end. openBlip searches the community by title,
 * opens the song's details and opens the share screen from their menu. via then picks a
 * destination in its spinner, and each test sends and checks the intent or service start that
 * results. The Twitter case also plays out the sign-in round trip: it commits the token pair to
 * the app's preferences before it feeds the sign-in result back, so the screen finds credentials
 * when it resumes.
 */
package com.motorola.cmp.community;

import static com.motorola.cmp.community.CommunityTest.child;
import static com.motorola.cmp.community.CommunityTest.openCommunity;
import static com.motorola.cmp.community.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;
import com.motorola.cmp.community.external.BlipActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.preferences.TwitterAuthActivity;
import com.motorola.cmp.service.SocialStatusUpdater;
import com.pelvazo.common.model.Song;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing a song (a blip) from its details: by text message, or to a social network. */
@RunWith(RobolectricTestRunner.class)
public class BlipTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh Host.
     */
    @Rule
    public final Host host = new Host();

    /** Finds "Paris Love" with the song search, opens its details and, from their menu, the blip screen. */
    private Activity openBlip() {
        openCommunity(host);
        host.click(text(host, R.string.song_lyrics_search));
        host.click(text(host, R.string.search_by_song));
        ((EditText) child(host).findViewById(R.id.edit_title)).setText("Paris Love");
        host.click(text(host, R.string.search));
        host.waitFor("Paris Love");
        host.click("Paris Love");
        // The menu click goes to the current top-level activity, not the child one; follow then
        // returns the activity that the click started, which must be the share screen.
        shadowOf(host.current()).clickMenuItem(R.id.menu_blip);
        Activity blip = host.follow();
        assertTrue(blip instanceof BlipActivity);
        return blip;
    }

    /** Picks the destination with this label in the "send via" list. */
    private void via(Activity blip, String label) {
        Spinner spinner = blip.findViewById(R.id.spinner_blip_via);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every row is checked rather than stopping at the first match, so with duplicate
            // labels the last matching row wins and a missing label leaves the selection
            // unchanged.
            if (label.equals(((IconifiedListAdapter.ListItem) spinner.getItemAtPosition(i)).label)) spinner.setSelection(i);
        }
        // Spinner selection callbacks arrive through the main message queue, so they must run
        // before the caller presses send.
        host.pump();
    }

    /**
     * Each getNextStartedService call removes one intent, so this drains the queue until it meets
     * a start for cls; starts queued before that match are consumed, and null comes back when none
     * matches.
     */
    private Intent nextService(Class<?> cls) {
        for (Intent i; (i = shadowOf(host.current().getApplication()).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void lovingASongGoesOutAsATextMessage() {
        Activity blip = openBlip();
        via(blip, blip.getString(R.string.sms));
        host.click(blip.getString(R.string.send));
        // The SMS intent is read from the share activity's own queue of started activities, since
        // that activity launched it.
        Intent sms = shadowOf(blip).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Listening to Paris Love by Celeste Moreau and loving it!", sms.getStringExtra("sms_body"));
        // The screen closes itself once it has handed the message off.
        assertTrue(blip.isFinishing());
    }

    @Test
    public void aMessageToTwitterAsksForItsSignInFirstThenGoesToTheStatusUpdater() {
        Activity blip = openBlip();
        via(blip, "Twitter");
        blip.findViewById(R.id.edit_custom).performClick();
        ((EditText) blip.findViewById(R.id.edit_custom)).setText("on repeat");
        host.click(blip.getString(R.string.send));

        // no Twitter sign-in yet: the screen asks, and yes opens the sign-in page
        assertTrue(host.describe().contains(blip.getString(R.string.twitter_auth_required)));
        host.click(blip.getString(R.string.yes));
        // The intent that was started for a result is kept so that receiveResult can answer that
        // same request.
        Intent signIn = shadowOf(blip).getNextStartedActivityForResult().intent;
        assertEquals(TwitterAuthActivity.class.getName(), signIn.getComponent().getClassName());
        // the sign-in saves its token and secret and returns
        blip.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("twitter_token", "t-1").putString("twitter_token_secret", "s-1").commit();
        // This comes after commit(), which writes synchronously, so the screen sees the saved
        // token when the result arrives.
        shadowOf(blip).receiveResult(signIn, Activity.RESULT_OK, null);
        host.pump();

        Intent update = nextService(SocialStatusUpdater.class);
        // The status is built as title, "by", artist, then the custom text in quotes after a dash.
        assertEquals("Paris Love by Celeste Moreau - \"on repeat\"", update.getStringExtra("key_status"));
        assertEquals("twitter", update.getStringExtra("key_network_name"));
        assertEquals("Paris Love", ((Song) update.getParcelableExtra("key_song")).title);
        assertTrue(blip.isFinishing());
    }
}
