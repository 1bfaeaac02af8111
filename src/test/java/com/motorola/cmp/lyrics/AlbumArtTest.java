package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Album art in the now-playing screen: memory, memory card, media store, then the album-art service. */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest {

    private static final int TIDEWATER = 0x1f8a8a; // the stand-in service's art of the album

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    /** The colour in the middle of the picture the view shows. */
    private static int shown(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    /** Whether two colours are the same but for what the caches' forms (16-bit colour, JPEG) change. */
    static boolean near(int rgb, int expected) {
        return Math.abs(Color.red(rgb) - Color.red(expected)) < 9 && Math.abs(Color.green(rgb) - Color.green(expected)) < 9
                && Math.abs(Color.blue(rgb) - Color.blue(expected)) < 9;
    }

    /** Plays Harbor Lights from the song list, pauses it, and waits until the now-playing screen shows the album's art. */
    private Activity playHarborLightsUntilItsArtShows() {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click("Harbor Lights");
        Activity player = host.follow();
        player.findViewById(R.id.music_pause_play).performClick();
        ImageView art = (ImageView) player.findViewById(R.id.music_album_art);
        host.waitFor("the album's art never showed", () -> near(shown(art), TIDEWATER));
        return player;
    }

    @Test
    public void theNowPlayingScreenShowsTheAlbumsArtOrThePlaceholder() throws InterruptedException {
        Activity player = playHarborLightsUntilItsArtShows();
        ImageView art = (ImageView) player.findViewById(R.id.music_album_art);
        // kept on the memory card at full size and at the view's size
        String[] kept = new File(Environment.getExternalStorageDirectory(), "albumart").list();
        assertEquals(Arrays.toString(kept), 2, kept.length);

        player.findViewById(R.id.music_skip_backward).performClick(); // Dust on the Dial: the service has no art
        host.pump();
        Thread.sleep(1000);
        host.pump(10);
        Bitmap none = BitmapFactory.decodeResource(player.getResources(), R.drawable.no_coverart);
        assertEquals(none.getPixel(none.getWidth() / 2, none.getHeight() / 2) & 0xffffff, shown(art));
    }

    @Test
    public void theArtShowsEvenWhenTheMemoryCardCannotKeepIt() throws IOException {
        File card = Environment.getExternalStorageDirectory();
        card.mkdirs();
        assertTrue(new File(card, "albumart").createNewFile()); // a file where the art's folder would go
        playHarborLightsUntilItsArtShows();
    }
}
