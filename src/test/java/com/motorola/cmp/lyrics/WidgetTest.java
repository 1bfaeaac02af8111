/*
 * Places the home-screen widget through Robolectric's ShadowAppWidgetManager and checks it against
 * the player status from PelvaZoMPD.peekStatus(). The first test drives play, skip and open-player
 * from the widget's own buttons. The other two start a song in the app and poll with until, since
 * the art and the player take real time. The widget view is fetched again with getViewFor after
 * each action so assertions read the latest update. Going by these asserts, status 0 means playing
 * and 1 means paused.
 */
package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.media.MPDStatus;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen player widget: it shows what the player does and its buttons drive the player. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Rule
    public final Host host = new Host();

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void thePlacedWidgetStartsPartyShuffleSkipsAndOpensThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LyricWidgetProvider.class, R.layout.widget); // the user places it
        // Pumping lets work posted by the provider's first update run before the view is read.
        host.pump();
        View widget = widgets.getViewFor(id);
        // Nothing has played yet, so the now-playing line must show the stopped text.
        assertEquals(app.getString(R.string.widget_stopped), text(widget, R.id.txt_now_playing));

        widget.findViewById(R.id.btn_pause).performClick(); // play: party shuffle
        host.pump();
        MPDStatus playing = PelvaZoMPD.peekStatus();
        assertEquals(0, playing.status);
        // The earlier view is replaced after an update, so it is read again before checking the
        // new song.
        widget = widgets.getViewFor(id);
        assertEquals(playing.title, text(widget, R.id.song));
        assertEquals(playing.artist, text(widget, R.id.artist));

        widget.findViewById(R.id.btn_ffw).performClick();
        host.pump();
        widget = widgets.getViewFor(id);
        // Skipping must change the title, and the widget must show the same song the player now
        // reports.
        assertNotEquals(playing.title, text(widget, R.id.song));
        assertEquals(PelvaZoMPD.peekStatus().title, text(widget, R.id.song));

        widget.findViewById(R.id.img_album_default).performClick();
        // Tapping the default art must bring up the player screen.
        assertTrue(host.follow() instanceof MusicPlayerActivity);
    }

    @Test
    public void theWidgetShowsTheAlbumArtThePlayerFound() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LyricWidgetProvider.class, R.layout.widget);
        open("Harbor Lights").findViewById(R.id.music_pause_play).performClick();
        // the player's art comes from the album-art service
        until(() -> widgets.getViewFor(id).findViewById(R.id.img_album).getVisibility() == View.VISIBLE);
        ImageView art = (ImageView) widgets.getViewFor(id).findViewById(R.id.img_album);
        Bitmap shown = ((BitmapDrawable) art.getDrawable()).getBitmap(); // cut to the widget's size
        // getDimensionPixelOffset truncates to an int, so the bitmap width can be compared
        // exactly.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.widget_album_art_width), shown.getWidth());
    }

    /** Starts the app and opens the player on this song of the library. */
    private Activity open(String title) {
        host.launch();
        host.click(host.current().getString(R.string.eula_accept));
        host.click(host.current().getString(R.string.music_library));
        host.follow();
        host.click(host.current().getString(R.string.songs));
        host.click(title);
        return host.follow();
    }

    /** Lets the phone run until the condition holds (the art and the player take real time), at most 20 s. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 100 ms real sleep plus a 10 ms pump, about 20 s in all. The sleep
        // lets background work run while the pump advances the main looper. The loop stops early
        // once the condition holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            host.pump(10);
        }
        // A timeout ends as an assertion failure rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theWidgetsPreviousAndPauseActOnASongPlayedFromTheApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LyricWidgetProvider.class, R.layout.widget);
        open("Paper Satellites");
        // the album's art is at hand, so the player shows it at once for the album's other song
        until(() -> widgets.getViewFor(id).findViewById(R.id.img_album).getVisibility() == View.VISIBLE);

        widgets.getViewFor(id).findViewById(R.id.btn_rwd).performClick();
        // Both the player status and the widget text must name the song, since they update at
        // different moments.
        until(() -> "Midnight Ferry".equals(PelvaZoMPD.peekStatus().title) && "Midnight Ferry".equals(text(widgets.getViewFor(id), R.id.song)));
        widgets.getViewFor(id).findViewById(R.id.btn_pause).performClick();
        // Pausing must leave the same song on the widget while the status turns to 1.
        until(() -> PelvaZoMPD.peekStatus().status == 1 && "Midnight Ferry".equals(text(widgets.getViewFor(id), R.id.song)));
    }
}
