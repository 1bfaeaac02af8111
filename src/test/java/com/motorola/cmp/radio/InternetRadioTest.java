package com.motorola.cmp.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.ParserPLS;
import com.motorola.cmp.common.activity.SongDetailsActivity;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.CarDockShoutcastPlayerActivity;
import com.motorola.cmp.player.ShoutcastPlayerActivity;
import com.motorola.cmp.radio.shoutcast.ShoutCastData;
import com.motorola.cmp.service.PelvaZoMPD;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.radio.shoutcast.StationParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Internet radio against the stand-in directory and stations (host.stubs.RadioDirectory). */
@RunWith(RobolectricTestRunner.class)
public class InternetRadioTest {

    /**
     * The rule gives the simulated phone the tests click through.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Only data sources starting with the relay address get media info, one hour long with a 2000
     * ms preparation; the private dataSource field is read because DataSource keeps the URL there.
     */
    @Before
    public void phonePlaysStreams() {
        // the phone's media player plays the live stream the app's relay (127.0.0.1) passes on,
        // after buffering for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource")
                .startsWith("http://127.0.0.1:") ? new ShadowMediaPlayer.MediaInfo(3600000, 2000) : null);
    }

    @Test
    public void menuShowsPopularMp3StationsAndSearches() {
        openRadio();
        // Popular opens the directory's top list; the rows include listener counts and bitrates.
        host.click(str(R.string.sc_menu_popular));
        // the directory's top list without its two AAC streams
        waitForRows("Pop Hits, Classic Rock Radio, Rock Nation, Smooth Jazz Lounge, Metal Forge, Jazz Cellar");
        assertTrue(host.describe().contains("700 listeners, 128 kbps"));

        host.back();
        host.click(str(R.string.sc_menu_search));
        ((EditText) find(host.dialog().getWindow().getDecorView(), EditText.class, str(R.string.search))).setText("jazz");
        // The search lists only the stations whose names match jazz.
        host.click(str(R.string.ok));
        waitForRows("Smooth Jazz Lounge, Jazz Cellar");
    }

    @Test
    public void genresComeFromTheDirectory() {
        openRadio();
        host.click(str(R.string.sc_menu_genres));
        waitForRows("Jazz, Smooth Jazz, Pop, Rock, Classic Rock, Metal");
        host.click("Jazz");
        waitForRows("Smooth Jazz Lounge, Jazz Cellar");

        host.back();
        host.back();
        host.click(str(R.string.sc_menu_top_genres));
        // Top genres is a shorter list than the full genre list above.
        waitForRows("Jazz, Pop, Rock");
    }

    @Test
    public void tappedStationPlaysAndIsRecentAndFavouriteFromItsMenu() {
        openRadio();
        host.click(str(R.string.sc_menu_genres));
        // The newlines make the wait match a row reading exactly Rock, not only the text inside
        // Classic Rock.
        host.waitFor("\nRock\n");
        host.click("Rock");
        waitForRows("Classic Rock Radio, Rock Nation, Metal Forge");
        host.click("Rock Nation");
        assertTrue(host.follow() instanceof ShoutcastPlayerActivity);
        // Tapping a station starts it at once, and the service's status names it.
        assertEquals("Rock Nation", PelvaZoMPD.peekStatus().radio_station_name);
        host.back();
        // Metal Forge is favourited from its context menu without being played, so recent holds
        // only Rock Nation and favourites only Metal Forge.
        contextMenu("Metal Forge", str(R.string.add_favorites));

        showTab(str(R.string.sc_menu_recent));
        assertEquals("Rock Nation", rows());
        showTab(str(R.string.sc_menu_favorites));
        assertEquals("Metal Forge", rows());
    }

    @Test
    public void recentAndFavouritesRemoveAndAdd() throws InterruptedException {
        ShoutCastStation[] top = top();
        ShoutCastData.addStation(RuntimeEnvironment.getApplication(), top[0], false, true);
        // Two milliseconds between the additions make the later station sort first in recent, as
        // the rows below show.
        Thread.sleep(2);
        ShoutCastData.addStation(RuntimeEnvironment.getApplication(), top[1], false, true);
        openRadio();
        showTab(str(R.string.sc_menu_recent));
        assertEquals(top[1].name + ", " + top[0].name, rows());
        // Favouriting from the recent list keeps the station there, and removing the other one
        // leaves one row.
        contextMenu(top[0].name, str(R.string.add_favorites));
        contextMenu(top[1].name, str(R.string.remove));
        assertEquals(top[0].name, rows());

        showTab(str(R.string.sc_menu_favorites));
        assertEquals(top[0].name, rows());
        // Removing the only favourite shows the empty message, while the recent list keeps the
        // station.
        contextMenu(top[0].name, str(R.string.remove));
        assertTrue(host.describe().contains(str(R.string.sc_favorites_empty)));
        showTab(str(R.string.sc_menu_recent));
        assertEquals("removing a favourite keeps it in the recent list", top[0].name, rows());
    }

    @Test
    public void playerShowsTheRelayedStreamTitleAndSetsFavourite() throws IOException {
        openRadio();
        host.click(str(R.string.sc_menu_popular));
        host.waitFor("Rock Nation");
        host.click("Rock Nation");
        Activity player = host.follow();
        // The buffering indicator shows right after the player opens, since the relay URL takes
        // 2000 ms to prepare.
        assertEquals(View.VISIBLE, player.findViewById(R.id.music_progress_buffering).getVisibility());
        host.waitFor("the station is not handed to the phone's player", () -> dataSource() != null);

        // the phone's player reads the relay: MP3 without the station's metadata blocks
        HttpURLConnection relay = (HttpURLConnection) new URL(dataSource()).openConnection();
        // The relay answers as MP3 and passes the station name in the icy-name header.
        assertEquals("audio/mpeg", relay.getContentType());
        assertEquals("Rock Nation", relay.getHeaderField("icy-name"));
        // Reads 32 KB from the relay, enough for many frames.
        byte[] audio = new byte[4 * 8192];
        new DataInputStream(relay.getInputStream()).readFully(audio);
        relay.disconnect();
        // Checks for the frame sync word at each expected frame start, 417 bytes apart; a metadata
        // block left in the stream would shift every later frame off this grid.
        for (int frame = 0; frame < audio.length - 4; frame += 417) {
            assertEquals("MP3 frame at " + frame, 0xFFFB, ((audio[frame] & 0xFF) << 8) | (audio[frame + 1] & 0xFF));
        }
        // Decoding as ISO-8859-1 keeps one char per byte, so any leftover metadata text would be
        // found.
        assertFalse(new String(audio, StandardCharsets.ISO_8859_1).contains("StreamTitle"));
        host.waitFor("still buffering", () -> player.findViewById(R.id.music_progress_buffering).getVisibility() == View.INVISIBLE);
        // The stream title shows on screen as station, artist and title joined by dashes, and the
        // service status holds the artist and title separately.
        host.waitFor("Rock Nation - Foo Fighters - Everlong");
        MPDStatus status = PelvaZoMPD.peekStatus();
        assertEquals("Foo Fighters", status.artist);
        assertEquals("Everlong", status.title);

        // The favourite menu items add and remove the playing station by name.
        shadowOf(player).clickMenuItem(R.id.menu_add_favorites);
        host.pump();
        assertTrue(ShoutCastData.isFavorite(player, "Rock Nation"));
        shadowOf(player).clickMenuItem(R.id.menu_remove_favorites);
        assertFalse(ShoutCastData.isFavorite(player, "Rock Nation"));

        // Buy song opens a store URI whose query carries the artist and title; tapping the lyric
        // view opens SongDetailsActivity with the Song as a parcelable extra.
        shadowOf(player).clickMenuItem(R.id.menu_buy_song);
        Uri store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
        assertEquals("Foo Fighters", store.getQueryParameter("artist"));
        assertEquals("Everlong", store.getQueryParameter("title"));
        player.findViewById(R.id.music_lyric_view).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SongDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Everlong", ((Song) details.getParcelableExtra("song")).title);

        // Stop finishes the player screen and leaves the service's media player not playing.
        player.findViewById(R.id.music_stop).performClick();
        host.pump();
        assertTrue(player.isFinishing());
        assertFalse(shadowOf((MediaPlayer) ReflectionHelpers.getField(host.service(PelvaZoMPD.class), "mp")).isReallyPlaying());
    }

    @Test
    public void plsLinkPlaysTheStationAtOnce() {
        host.launch();
        // Viewing a .pls link with the audio/x-scpls type opens MainActivity, which then starts
        // the player.
        host.current().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("http://yp.shoutcast.com/sbin/tunein-station.pls?id=105"), "audio/x-scpls"));
        assertTrue(host.follow() instanceof MainActivity);
        host.waitFor("no player opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(host.follow() instanceof ShoutcastPlayerActivity);
        // The relay URL ends with /url= followed by the encoded stream address taken from the
        // playlist.
        host.waitFor("the station's stream is not played through the relay", () -> dataSource() != null
                && dataSource().endsWith("/url=" + Uri.encode("http://streams.radio.example:8000/105")));
    }

    @Test
    public void carDockPresetsPlayTheFirstFourFavourites() {
        ShoutCastStation[] top = top();
        // Two favourites fill only two presets, so preset 3 stays disabled.
        ShoutCastData.addStation(RuntimeEnvironment.getApplication(), top[0], true, false);
        ShoutCastData.addStation(RuntimeEnvironment.getApplication(), top[1], true, false);
        host.launch();
        // With CURRENT_MODE set to 1 the screen's root has a black background, as the assertion
        // checks.
        host.current().startActivity(new Intent(host.current(), CarDockShoutcastPlayerActivity.class)
                .putExtra("CURRENT_MODE", "1"));
        Activity dock = host.follow();
        View night = ((ViewGroup) dock.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xff000000, ((ColorDrawable) night.getBackground()).getColor());
        String preset1 = ((TextView) dock.findViewById(R.id.Preset1TextView)).getText().toString();
        String preset2 = ((TextView) dock.findViewById(R.id.Preset2TextView)).getText().toString();
        // The presets are compared as a set because their order is not fixed here.
        assertEquals(new HashSet<>(Arrays.asList(top[0].name, top[1].name)), new HashSet<>(Arrays.asList(preset1, preset2)));
        assertTrue(dock.findViewById(R.id.Preset2ToggleButton).isEnabled());
        assertFalse(dock.findViewById(R.id.Preset3ToggleButton).isEnabled());

        // Preset 2 plays its station; Play/Stop then finishes the dock screen.
        dock.findViewById(R.id.Preset2ToggleButton).performClick();
        host.waitFor("preset 2 does not play", () -> preset2.equals(PelvaZoMPD.peekStatus().radio_station_name));
        dock.findViewById(R.id.PlayStopImageButton).performClick();
        host.pump();
        assertTrue(dock.isFinishing());
    }

    // ---- rules ----

    @Test
    public void directoryListsAreLimitedAndMp3Only() throws Exception {
        // the directory's top 4 hold two AAC streams, which the app leaves out
        ShoutCastStation[] top4 = new StationParser().getStations(StationParser.TOP500_GENRE, null, 4);
        // The limit is applied before the MP3 filter, so asking for 4 returns 2.
        assertEquals(2, top4.length);
        assertEquals("Pop Hits", top4[0].name);
        assertEquals("http://yp.shoutcast.com/sbin/tunein-station.pls?id=107", top4[0].tune_url);
        // A search that matches nothing gives null, not an empty array.
        assertEquals(null, new StationParser().getStations(null, "no such station", 0));
    }

    @Test
    public void recentKeepsTheLast25Listened() throws InterruptedException {
        // Twenty-six stations added 2 ms apart leave the newest 25, newest first, so Station 1 is
        // dropped.
        for (int i = 1; i <= 26; i++) {
            ShoutCastStation s = new ShoutCastStation();
            s.name = "Station " + i;
            s.tune_url = "http://yp.shoutcast.com/sbin/tunein-station.pls?id=" + i;
            ShoutCastData.addStation(RuntimeEnvironment.getApplication(), s, false, true);
            Thread.sleep(2);
        }
        ShoutCastStation[] recent = ShoutCastData.getRecent(RuntimeEnvironment.getApplication());
        assertEquals(25, recent.length);
        assertEquals("Station 26", recent[0].name);
        assertEquals("Station 2", recent[24].name);
    }

    @Test
    public void favouriteIsOneRowPerStation() {
        ShoutCastStation s = top()[0];
        // Each addStation call returns true, yet the station ends up with one row in each list;
        // getFavorites returns null once that row is removed, and removing an unknown name returns
        // false.
        assertTrue(ShoutCastData.addStation(RuntimeEnvironment.getApplication(), s, false, true));
        assertTrue(ShoutCastData.addStation(RuntimeEnvironment.getApplication(), s, true, false));
        assertTrue(ShoutCastData.addStation(RuntimeEnvironment.getApplication(), s, true, false));
        assertEquals(1, ShoutCastData.getFavorites(RuntimeEnvironment.getApplication()).length);
        assertEquals(1, ShoutCastData.getRecent(RuntimeEnvironment.getApplication()).length);
        assertTrue(ShoutCastData.removeFromFavorites(RuntimeEnvironment.getApplication(), s.name));
        assertEquals(null, ShoutCastData.getFavorites(RuntimeEnvironment.getApplication()));
        assertFalse(ShoutCastData.removeFromFavorites(RuntimeEnvironment.getApplication(), "no such station"));
    }

    @Test
    public void plsEntriesAreStreamsOrFiles() {
        // The three entries are a live stream with Length -1, a remote file URL and a local path.
        String pls = "[playlist]\nnumberofentries=3\nFile1=http://streams.radio.example:8000/101?a=b\nTitle1=Classic Rock Radio\n"
                + "Length1=-1\nFile2=http://songs.example/one.mp3\nTitle2=One\nLength2=215\nFile3=/sdcard/two.mp3\nTitle3=Two\n"
                + "Length3=180\nVersion=2\n";
        // Entries come back in order, and each path decides what kind of source the Song is.
        Song[] songs = new ParserPLS(RuntimeEnvironment.getApplication()).parse(new ByteArrayInputStream(pls.getBytes()));
        assertEquals(3, songs.length);
        assertEquals("http://streams.radio.example:8000/101?a=b", songs[0].path);
        assertEquals("Classic Rock Radio", songs[0].title);
        assertTrue(songs[0].isShoutCast());
        assertTrue(songs[1].isRemoteFile());
        assertFalse(songs[2].isShoutCast() || songs[2].isStreaming());
    }

    @Test
    public void aPlsLineWithoutANumberOrALengthValueLosesNoEntry() {
        // An empty Length value and a Title line without a number are both tolerated, and both
        // File entries still parse.
        String pls = "[playlist]\nFile1=http://streams.radio.example:8000/101\nTitle1=Classic Rock Radio\nLength1=\n"
                + "Title=stray\nFile2=/sdcard/two.mp3\n";
        Song[] songs = new ParserPLS(RuntimeEnvironment.getApplication()).parse(new ByteArrayInputStream(pls.getBytes()));
        assertEquals(2, songs.length);
        assertEquals("Classic Rock Radio", songs[0].title);
        assertEquals("/sdcard/two.mp3", songs[1].path);
    }

    // ---- helpers ----

    /** From the home screen: Radio, then Internet radio (accepting the data-charge warnings). */
    private void openRadio() {
        // The EULA is accepted first; the data-charge warnings are answered only when a dialog is
        // actually showing.
        host.launch();
        host.click(str(R.string.eula_accept));
        host.click(str(R.string.radio));
        if (host.dialog() != null) host.click(str(R.string.yes));
        host.follow();
        host.click(str(R.string.sc_radio));
        if (host.dialog() != null) host.click(str(R.string.yes));
    }

    /** Back to the radio menu, then one of its rows. */
    private void showTab(String row) {
        ((MainActivity) host.current()).setCurrentTab(MainActivity.TAG_RADIO_SC_MAIN);
        // Pumps after switching tabs and after clicking, so the next screen is built before it is
        // read.
        host.pump();
        host.click(row);
        host.pump();
    }

    /** The directory's top stations as the app lists them. */
    private static ShoutCastStation[] top() {
        // A limit of 100 returns the whole top list; the checked exception is wrapped so callers
        // and static use need no throws clause.
        try {
            return new StationParser().getStations(StationParser.TOP500_GENRE, null, 100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a string resource from the application context.
     */
    private String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The names in the shown list, comma-separated (none while the list is hidden). */
    private String rows() {
        // Station rows print their name and other items their string form; with no shown ListView
        // or no adapter the result is the empty string.
        ListView list = (ListView) find(host.current().getWindow().getDecorView(), ListView.class, null);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            out.append(out.length() > 0 ? ", " : "").append(item instanceof ShoutCastStation ? ((ShoutCastStation) item).name : item);
        }
        return out.toString();
    }

    /** Lets the phone run until the shown list holds these names (the directory answers over the network). */
    private void waitForRows(String names) {
        // The match is exact, so the names must appear in this order and with nothing else listed.
        host.waitFor("never listed: " + names, () -> names.equals(rows()));
    }

    /** Long-presses the list row that shows this text, then picks the item of its context menu. */
    private void contextMenu(String rowText, String item) {
        // Climbs from the matching TextView up to the row view whose parent is the AdapterView,
        // since the long-press on that row is what opens the list's context menu.
        View v = find(host.current().getWindow().getDecorView(), TextView.class, rowText);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        v.performLongClick();
        host.pump();
        host.click(item);
    }

    /** The URL the app gave the phone's media player, or null before it gave one. */
    private String dataSource() {
        // Returns null until the service has set a data source on its player.
        MediaPlayer mp = ReflectionHelpers.getField(host.service(PelvaZoMPD.class), "mp");
        DataSource source = shadowOf(mp).getDataSource();
        return source == null ? null : ReflectionHelpers.getField(source, "dataSource");
    }

    /** The first shown view of that class (with that text or hint, if given) under v. */
    private static View find(View v, Class<? extends View> cls, String text) {
        // Searches depth-first, skipping hidden views and their children; text matches either the
        // shown text or the hint, and a given text assumes the class is a TextView.
        if (!v.isShown()) return null;
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText())
                || text.contentEquals(String.valueOf(((TextView) v).getHint())))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
