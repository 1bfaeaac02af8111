/*
 * Drives the app from the licence screen to a playing song's video results and checks the first
 * result's thumbnail picture. The picture's file is found under the "thumbs" cache folder, named
 * by the hex of the address's String.hashCode. Its decoded centre colour is compared with the one
 * on screen. The file is then deleted and the results reopened: the same colour must show and no
 * new file may appear. firstThumbnail is the shared path from the player menu to a loaded picture,
 * and middle reduces a bitmap to one comparable colour.
 */
package com.motorola.cmp.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.CacheUtils;
import com.motorola.cmp.host.Host;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pictures by address (RemoteImageView): downloaded once, shown, and kept in memory and on the memory card. */
@RunWith(RobolectricTestRunner.class)
public class RemoteImageTest {

    @Rule
    public final Host host = new Host();

    private String text(int id) {
        return host.current().getString(id);
    }

    /** The song's video results, once the first row shows a picture. */
    private ImageView firstThumbnail() {
        shadowOf(host.current()).clickMenuItem(R.id.menu_videos);
        assertTrue(host.follow() instanceof MainActivity);
        // The results list runs inside MainActivity's tab host, so it is reached through the local
        // activity manager rather than host.current().
        ListActivity results = (ListActivity) ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
        // Rows appear only once results arrive, so waiting for at least one child keeps
        // getChildAt(0) from returning null.
        host.waitFor("no video results", () -> results.getListView().getChildCount() > 0);
        FrameLayout thumb = (FrameLayout) results.getListView().getChildAt(0).findViewById(R.id.img_thumb);
        ImageView image = (ImageView) thumb.getChildAt(0);
        // The image view exists before its picture is loaded; its drawable stays null until then.
        host.waitFor("no thumbnail", () -> image.getDrawable() != null);
        return image;
    }

    private static int middle(Bitmap b) {
        // The mask drops the alpha byte so only RGB is compared, e.g. 0xff008080 becomes 0x008080.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff;
    }

    @Test
    public void aThumbnailIsDownloadedOnceKeptOnTheCardAndShownAgainFromMemory() throws IOException {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
        host.click(text(R.string.songs));
        host.click("Harbor Lights");
        host.follow();
        host.current().findViewById(R.id.music_pause_play).performClick();
        ImageView image = firstThumbnail();
        // Integer.toHexString gives the unsigned form, so a negative hash yields an eight-digit
        // name.
        File kept = new File(CacheUtils.getCacheFolder("thumbs"),
                Integer.toHexString("http://lyrics.service.example/thumbs/thumb_teal.png".hashCode()));
        assertTrue(kept.exists());
        int shown = middle(((BitmapDrawable) image.getDrawable()).getBitmap());
        // JPEG is lossy, so the decoded file only has to be near the shown colour, not equal.
        assertTrue(AlbumArtTest.near(middle(BitmapFactory.decodeFile(kept.getPath())), shown)); // kept as JPEG

        assertTrue(kept.delete());
        host.back(); // to the player
        image = firstThumbnail();
        // Exact equality is expected here because the picture must match the first showing, not a
        // fresh decode.
        assertEquals(shown, middle(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertFalse(kept.exists()); // not downloaded again
    }
}
