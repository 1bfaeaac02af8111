package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.motorola.cmp.HomeListActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;
import com.motorola.cmp.player.VideoPlayer;
import com.motorola.cmp.views.LyricView;
import com.pelvazo.common.model.YouTubeVideo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** The song's lyrics over its music video in the in-app video player (LyricView). */
@RunWith(RobolectricTestRunner.class)
public class VideoLyricsTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void theVideoPlayerShowsTheSongsLyricsAndTheLineFollowsTheVideo() {
        List<MediaPlayer> players = new ArrayList<>();
        Activity player = openPlayer("The Lantern Keepers", "Harbor Lights", "lk-harbor-1", players);
        // the phone's part for the shown surface: created, then sized to the video
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) player.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        LyricView lyrics = (LyricView) player.findViewById(R.id.lyrics_view);
        host.waitFor(lyrics::hasLyrics); // before the video starts
        host.pump(100);
        MediaPlayer mp = players.get(players.size() - 1);
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, mp.getVideoWidth(), mp.getVideoHeight());
        host.pump();

        assertTrue(mp.isPlaying());
        // lines at 0.0, 0.6, 1.2 and 1.8 s
        assertTrue(mp.getCurrentPosition() < 600);
        assertEquals(0, lyrics.getCurrentLyricIndex());
        host.pump(2200); // the controls hide after 2 s and the lyrics show
        assertTrue(mp.getCurrentPosition() > 1800);
        assertEquals(3, lyrics.getCurrentLyricIndex());
        String screen = host.describe();
        assertTrue(screen, screen.contains("Lamps along the harbor wall") && screen.contains("Every light a place to roam"));
    }

    /**
     * Starts the app and opens the in-app player for this video; the phone's media player knows the
     * video's stream, and players gets each player the app makes.
     */
    private Activity openPlayer(String artist, String title, String videoId, List<MediaPlayer> players) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://lyrics.service.example/videos/" + videoId + "_low.3gp"),
                new ShadowMediaPlayer.MediaInfo(215000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host.launch();
        host.click(host.current().getString(R.string.eula_accept));
        YouTubeVideo video = new YouTubeVideo(artist, title);
        video.video_id = videoId;
        host.current().startActivity(new Intent(host.current(), VideoPlayer.class).putExtra(VideoPlayer.KEY_VIDEO, (Parcelable) video));
        return host.follow();
    }

    /** The phone's part for the activity's shown surface: created, then sized to its video once prepared. */
    private void showSurface(Activity a, List<MediaPlayer> players) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        MediaPlayer mp = players.get(players.size() - 1);
        host.waitFor(() -> shadowOf(mp).isPrepared());
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, mp.getVideoWidth(), mp.getVideoHeight());
        host.waitFor(mp::isPlaying);
    }

    /** What the lyrics service holds for the video's song, as the app asks for it. */
    private static String served() {
        try (InputStream in = new URL("http://lyrics.example/lyrics/services/getLyrics?artist=Mira+Solano"
                + "&title=Paper+Satellites&videoId=ms-paper-1&vidSrc=youtube").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void timingTheLinesOverTheVideoSendsThemToTheLyricsService() {
        List<MediaPlayer> players = new ArrayList<>();
        Activity player = openPlayer("Mira Solano", "Paper Satellites", "ms-paper-1", players);
        showSurface(player, players);
        host.pump(2200); // the controls hide after 2 s and the lyrics, without timing, show
        assertTrue(host.describe(), host.describe().contains("Paper satellites in a shoebox sky"));
        shadowOf(player).clickMenuItem(R.id.menu_resync);
        Activity sync = host.follow();
        showSurface(sync, players);
        String[] lines = {"Paper satellites in a shoebox sky", "Folded orbits where the signals fly"};
        TextSwitcher shown = (TextSwitcher) sync.findViewById(R.id.switcher);
        host.waitFor(() -> lines[0].contentEquals(((TextView) shown.getCurrentView()).getText()));
        host.click(lines[0]); // each tap on the shown line starts the next one; the last one ends the sync
        host.click(lines[1]);

        host.waitFor(() -> served().contains("<line timing="));
        assertTrue(served().contains("Every call I never made comes home tonight"));
        assertTrue(host.current() instanceof HomeListActivity); // the player left for the sync
        assertNull(host.describe(), host.dialog());
    }
}
