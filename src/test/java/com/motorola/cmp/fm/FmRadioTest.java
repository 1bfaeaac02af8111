/*
 * Tests the FM player against FMControllerService. openPlayer walks from the home screen through
 * the licence and the radio tab into the player. waitUntilOn waits until the service plays with no
 * dialog up, then pumps again. The tests share state through the app's preferences (the frequency
 * in kHz under KEY_CURRENT_FREQ, the FM volume, the data-warning flag) and through FMPresets. They
 * drive the radio by clicks, dial drags, keys, the widget, media-button broadcasts, call states,
 * audio focus, settings and the sleep timer.
 */
package com.motorola.cmp.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.FMPlayerActivity;
import com.motorola.cmp.radio.shoutcast.ShoutCastMainActivity;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.service.fm.FMControllerService;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/** FM radio on the phone's FM service stand-in (stations in stubs/host/fm/stations.txt). */
@RunWith(RobolectricTestRunner.class)
public class FmRadioTest {

    @Rule
    public final Host host = new Host();

    /**
     * text and prefs go through the application rather than the current activity, so they work
     * before anything is launched.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private String text(int id) {
        return app.getString(id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
    }

    /** Home, the radio tab, "FM radio". */
    private Activity openPlayer() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.radio));
        host.follow();
        host.click(text(R.string.fm_radio));
        return host.follow();
    }

    /** Waits until the radio has started up and the player has settled. */
    private void waitUntilOn() {
        // radio() is null until the service exists, so it is checked before isPlaying.
        host.waitFor("the radio did not start", () -> radio() != null && radio().isPlaying() && host.dialog() == null);
        // The extra pump of 1000 gives the player's start-up work time to settle before the test
        // acts.
        host.pump(1000);
    }

    private FMControllerService radio() {
        return host.service(FMControllerService.class);
    }

    private void press(int keyCode) {
        // A key press is sent as a down then an up, both to the current activity.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        host.pump();
    }

    private void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The drag runs along the view's vertical middle, with down, move and up 50 ms apart so
        // each event carries its own time.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        host.pump();
    }

    @Test
    public void theRadioHomeOpensTheFmPlayerAndTheInternetRadioAfterTheDataWarning() {
        assertTrue(openPlayer() instanceof FMPlayerActivity);
        waitUntilOn();
        host.back();
        // The warning is switched on only after leaving the player, so the yes below answers the
        // data warning for internet radio.
        prefs().edit().putBoolean("enable_data_warnings", true).commit(); // the user asked for data warnings
        host.click(text(R.string.sc_radio));
        host.click(text(R.string.yes));
        MainActivity main = (MainActivity) host.current();
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof ShoutCastMainActivity);
    }

    @Test
    public void thePlayerPowersUpOnTheLastStationAndShowsItsRds() {
        // Frequencies are stored in kHz: 101100 shows as "101.1 MHz".
        prefs().edit().putInt(FMControllerService.KEY_CURRENT_FREQ, 101100).commit();
        openPlayer();
        host.waitFor("Now playing: Midnight Ferry - Mira Solano");
        assertTrue(host.describe().contains("101.1 MHz\nROCK 101\n"));
        assertTrue(host.isBound(FMControllerService.class));
        assertTrue(radio().isPlaying());
        // The foreground notification's RemoteViews are inflated with apply so that their text can
        // be read.
        View notice = shadowOf(radio()).getLastForegroundNotification().contentView.apply(app, null);
        assertEquals("101.1 MHz", ((TextView) notice.findViewById(R.id.text_artist)).getText().toString());
    }

    @Test
    public void thePlayerWaitsForAirplaneModeOffAndAHeadset() {
        // Both blockers are set before the player opens, and they are cleared one at a time below.
        host.airplaneMode(true);
        host.headset(false);
        openPlayer();
        assertTrue(host.describe().contains(text(R.string.fm_airplane_mode)));
        host.airplaneMode(false);
        assertTrue(host.describe().contains(text(R.string.fm_headphones_required)));
        // The service is not even created while a headset is missing.
        assertNull(radio());
        host.headset(true);
        waitUntilOn();
        // unplugged while playing: the player leaves and the radio stops
        host.headset(false);
        host.waitFor("the radio stopped", () -> !(host.current() instanceof FMPlayerActivity) && !radio().isPlaying());
    }

    @Test
    public void seekMuteAndTheVolumeKeys() {
        Activity player = openPlayer();
        waitUntilOn();
        // Seeking up from the start station finds 88.1 MHz.
        player.findViewById(R.id.button_seek_plus).performClick();
        host.waitFor("88.1 MHz\nCEDAR FM");
        // from the lowest station down past the band's edge to the highest
        player.findViewById(R.id.button_seek_minus).performClick();
        host.waitFor("107.9 MHz\nTOP DIAL");

        player.findViewById(R.id.fm_on_off).performClick();
        // Muting also takes the service out of the foreground.
        host.waitFor("muted", () -> muted(player) && shadowOf(radio()).isForegroundStopped());

        press(KeyEvent.KEYCODE_VOLUME_UP);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // The saved volume is checked at once, and the service's volume is waited for.
        assertEquals(7, prefs().getInt("fm_audio_volume", 0));
        host.waitFor("volume 7", () -> radio().getVolume() == 7);
    }

    @Test
    public void theDialTunesToTheNearestChannelWithinTheBand() {
        Activity player = openPlayer();
        waitUntilOn();
        View dial = player.findViewById(R.id.dial_tuner);
        // The dial moves 120 dp per MHz, scaled by density: at density 1, 3.55 MHz is 426 px.
        float pxPerMHz = 120 * app.getResources().getDisplayMetrics().density;
        drag(dial, dial.getWidth() - 10, dial.getWidth() - 10 - 3.55f * pxPerMHz); // 91.45 MHz
        host.waitFor("91.5 MHz\nJAZZ 915");
        // the radio text comes last in the station's RDS; each RDS update sets the dial to the station
        host.waitFor("Late night jazz until two");
        // Dragging right by 8 MHz from the left edge asks for a frequency below the band, and the
        // dial stops at 87.9 MHz, saved as 87900.
        drag(dial, 10, 10 + 8 * pxPerMHz); // below the band
        host.waitFor("87.9 MHz");
        host.waitFor("87.9 MHz saved", () -> prefs().getInt(FMControllerService.KEY_CURRENT_FREQ, 0) == 87900);
    }

    @Test
    public void presetsAreAssignedTunedAndCleared() {
        Activity player = openPlayer();
        waitUntilOn();
        player.findViewById(R.id.button_seek_plus).performClick();
        host.waitFor("CEDAR FM");
        // A long click on the tuned card offers preset slots, and "1" picks the first.
        player.findViewById(R.id.card_tuned).performLongClick();
        host.pump();
        host.click("1");
        player.findViewById(R.id.button_seek_plus).performClick();
        host.waitFor("JAZZ 915");
        player.findViewById(R.id.card_tuned).performLongClick();
        host.pump();
        host.click("2");
        Gallery gallery = (Gallery) player.findViewById(R.id.presets);
        // One card for each assigned preset.
        assertEquals(2, gallery.getCount());

        gallery.setSelection(0); // what a tap on the first card comes to, once its scroll ends
        host.pump();
        // Preset 1 holds 88.1 MHz, stored as 88100.
        host.waitFor("tuned to preset 1", () -> prefs().getInt(FMControllerService.KEY_CURRENT_FREQ, 0) == 88100);
        // The digit key tunes the preset of that number, here 91.5 MHz.
        press(KeyEvent.KEYCODE_2);
        host.waitFor("tuned to preset 2", () -> prefs().getInt(FMControllerService.KEY_CURRENT_FREQ, 0) == 91500);

        // A long press on the selected card offers clear_preset, and clearing it leaves one card.
        gallery.getSelectedView().performLongClick();
        host.pump();
        host.click(text(R.string.clear_preset));
        assertEquals(1, gallery.getCount());
        // Clearing all empties FMPresets, and the dial shows again in place of the preset cards.
        shadowOf(player).clickMenuItem(R.id.menu_clear_presets);
        host.click(text(R.string.ok));
        assertEquals(0, FMPresets.getInstance(app).getCount());
        assertTrue(player.findViewById(R.id.dial_tuner).isShown());
    }

    @Test
    public void theWidgetStepsThroughThePresetsAndMutes() {
        // The presets go straight into the store before the player opens, the way they would after
        // an earlier session.
        FMPresets presets = FMPresets.getInstance(app); // stored on an earlier day
        presets.put(0, new FMStation(88100));
        presets.put(1, new FMStation(101100));
        // createWidget returns the widget id that widgetText and widgetClick use.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LyricWidgetProvider.class, R.layout.widget);
        openPlayer();
        waitUntilOn();
        host.back(); // the radio plays on
        host.waitFor("the widget shows preset 1", () -> "88.1 MHz".equals(widgetText(id, R.id.freq)));
        widgetClick(id, R.id.btn_ffw);
        host.waitFor("the widget shows preset 2", () -> "101.1 MHz".equals(widgetText(id, R.id.freq)));
        widgetClick(id, R.id.btn_ffw); // from the last preset round to the first
        host.waitFor("the widget shows preset 1", () -> "88.1 MHz".equals(widgetText(id, R.id.freq)));
        widgetClick(id, R.id.btn_rwd); // and back
        host.waitFor("the widget shows preset 2", () -> "101.1 MHz".equals(widgetText(id, R.id.freq)));
        widgetClick(id, R.id.btn_pause);
        // Pause on the widget mutes the radio: the service leaves the foreground, but isPlaying
        // stays true.
        host.waitFor("muted", () -> shadowOf(radio()).isForegroundStopped());
        assertTrue(radio().isPlaying());
    }

    private String widgetText(int id, int view) {
        // Reads the text of one view inside the widget's current views.
        return String.valueOf(((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(view)).getText());
    }

    private void widgetClick(int id, int view) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(view).performClick();
        // The pump lets the service handle the click before the caller checks the widget.
        host.pump(1000);
    }

    @Test
    public void theHeadsetButtonSeeksAndPlayingMusicSwitchesTheRadioOff() {
        openPlayer();
        waitUntilOn();
        assertEquals(3, PelvaZoMPD.peekStatus().mode);
        KeyEvent next = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        // Only a key-down is sent, inside an ordered ACTION_MEDIA_BUTTON broadcast; the next-track
        // key seeks up to 88.1 MHz.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, next), null);
        host.waitFor("seeked", () -> prefs().getInt(FMControllerService.KEY_CURRENT_FREQ, 0) == 88100);

        // Starting a song from the music library must switch the radio off.
        shadowOf(host.current()).clickMenuItem(R.id.menu_music_home);
        host.follow();
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click("Harbor Lights");
        host.waitFor("the radio stopped for the music", () -> !radio().isPlaying() && PelvaZoMPD.peekStatus().mode == 1);
    }

    @Test
    public void aCallMutesTheRadioUntilItEndsUnlessTheUserMutedIt() {
        Activity player = openPlayer();
        waitUntilOn();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call mutes the radio, and going back to idle unmutes it.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        host.waitFor("muted", () -> muted(player));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        host.waitFor("unmuted", () -> !muted(player));

        // When the user has muted the radio before the call, the call's end must not unmute it.
        player.findViewById(R.id.fm_on_off).performClick();
        host.waitFor("muted", () -> muted(player));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        host.pump(1000);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        host.pump(1000);
        assertTrue(muted(player));
    }

    private boolean muted(Activity player) {
        ImageView button = (ImageView) player.findViewById(R.id.fm_on_off);
        // The mute state is read from which drawable resource the button's image was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.fm_muted;
    }

    @Test
    public void losingAudioFocusForAWhilePausesTheRadioUntilItComesBack() {
        openPlayer();
        waitUntilOn();
        // The listener comes from the last audio-focus request and is called directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses the radio, and a gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.waitFor("the radio paused", () -> !radio().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.waitFor("the radio came back", () -> radio().isPlaying());
    }

    @Test
    public void leavingThePlayerStopsTheRadioOnlyWhenMuted() {
        openPlayer();
        waitUntilOn();
        host.back();
        // Leaving while unmuted keeps the radio playing.
        assertTrue(radio().isPlaying());
        host.click(text(R.string.fm_radio));
        Activity player = host.follow();
        waitUntilOn();
        player.findViewById(R.id.fm_on_off).performClick();
        host.waitFor("muted", () -> muted(player));
        // Leaving while muted stops the radio.
        host.back();
        host.waitFor("the radio stopped", () -> !radio().isPlaying());
    }

    @Test
    public void theRegionChosenInTheSettingsRetunesTheRadioWithinItsBand() {
        // Starts at 101.1 MHz so that the region change must retune.
        prefs().edit().putInt(FMControllerService.KEY_CURRENT_FREQ, 101100).commit();
        Activity player = openPlayer();
        host.waitFor("ROCK 101");
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        host.follow();
        host.click(text(R.string.preferences_set_fm_radio_region));
        // The region setting shows a notice first, which OK dismisses, then the list of regions.
        host.click(app.getString(android.R.string.ok));
        host.click(text(R.string.fm_radio_region_asia_japan));
        assertEquals(text(R.string.fm_radio_region_asia_japan), FMRegion.getSavedRegion(app));
        // The new region's band moves the radio to 90.0 MHz, saved as 90000.
        host.waitFor("retuned", () -> prefs().getInt(FMControllerService.KEY_CURRENT_FREQ, 0) == 90000);
        host.back();
        host.waitFor("90.0 MHz");
    }

    @Test
    public void theHomeScreenSetsTheRegionFromTheNetworkOnFirstUseOnly() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The network country is set before the first launch, and accepting the licence saves the
        // matching region.
        phone.setNetworkCountryIso("de");
        host.launch();
        host.click(text(R.string.eula_accept));
        assertEquals(text(R.string.fm_radio_region_europe_germany), FMRegion.getSavedRegion(app));
        host.click(text(R.string.radio));
        host.follow();
        host.click(text(R.string.fm_radio));
        host.follow();
        waitUntilOn();
        host.waitFor("87.90 MHz"); // 50 kHz channels
        // A later launch on another network must keep the region saved the first time.
        phone.setNetworkCountryIso("jp");
        host.launch();
        assertEquals(text(R.string.fm_radio_region_europe_germany), FMRegion.getSavedRegion(app));
    }

    @Test
    public void theSleepTimerStopsTheRadioToo() {
        Activity player = openPlayer();
        waitUntilOn();
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        host.follow();
        host.click(text(R.string.sleep_timer));
        host.click("15 minutes");
        host.back();
        host.back();
        // idleFor moves the main looper's clock on 15 minutes, which runs the sleep timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        host.waitFor("the radio stopped", () -> !radio().isPlaying() && PelvaZoMPD.peekStatus().mode == 0);
    }
}
