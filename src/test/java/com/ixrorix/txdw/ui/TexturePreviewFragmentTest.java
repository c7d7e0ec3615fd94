/*
 * Checks that the preview fragment reads an entry from inside a dat file at a given offset and
 * shows it in its image view. The test hosts the fragment in a bare activity, runs background
 * tasks inline and drains the main looper before reading the shown bitmap.
 */
package com.ixrorix.txdw.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturePreviewFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void previewShowsTheEntryAtTheGivenOffset() throws Exception {
        // Makes any AsyncTask the fragment starts run on the calling thread instead of in the
        // background.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 12 bytes of another entry, then a VC RGBA8888 4x4 entry without mipmaps, all green
        byte[] dat = new byte[12 + 8 + 64];
        System.arraycopy(new byte[]{0, 0, 1, 20, 4, 0, 4, 0}, 0, dat, 12, 8);
        // Bytes 1 and 3 of each 4-byte pixel become 255, giving 0, 255, 0, 255, which the
        // assertion reads as opaque green.
        for (int p = 20; p < dat.length; p += 4) {
            dat[p + 1] = (byte) 255;
            dat[p + 3] = (byte) 255;
        }
        File file = folder.newFile("gta3.dxt.dat");
        Files.write(file.toPath(), dat);

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TexturePreviewFragment preview = new TexturePreviewFragment();
        // commitNow attaches the fragment at once, so its view exists before showPreview is
        // called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();
        // 12 and 72 match where the entry starts and its length of 8 + 64 bytes, so the 12 leading
        // bytes must be skipped.
        preview.showPreview("logo", Uri.fromFile(file).toString(), "none", "none", "VC", 12, 72, 0, 0, 0, 0);
        // Runs anything posted to the main looper, so the result is in the view before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.getView().findViewById(R.id.texturepviewimage)).getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(2, 2));
    }
}
