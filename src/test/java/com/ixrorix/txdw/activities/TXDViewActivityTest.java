/*
 * Builds small RenderWare-style texture dictionaries in memory, writes them into the app's files
 * folder, and drives TXDViewActivity over them. Other tests import the static helpers for the
 * fixture format, the output folder, dialog confirmation and pixel reads. Texture chunks wrap a
 * struct in chunk(); a dictionary wraps a count struct, the textures and a closing 0x03 chunk. The
 * test expects the texture with raster 0x0700 to be left out of the list and never exported. It
 * also checks that a row's menu exports that row's texture and the toolbar menu exports all
 * textures.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.DFFViewActivityTest.chunk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TXDViewActivityTest {
    /**
     * GREEN is opaque and BLUE has alpha 0x80, so pixel comparisons with BLUE also check that
     * alpha is kept.
     */
    static final int GREEN = 0xFF00FF00, BLUE = 0x800000FF;

    /** A 2x2 D3D texture native chunk (0x15) of one colour; raster 0x0500 is BGRA 8888. */
    static byte[] texture(String name, int rasterFormat, int argb) {
        // The struct adds up to 108 bytes: 92 bytes of header fields, ending with the data size 16
        // (2x2 pixels times 4 bytes), plus the 16 bytes of pixel data written below.
        ByteBuffer struct = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN).putInt(9).putInt(0x1106)
                .put(Arrays.copyOf(name.getBytes(), 32)).put(new byte[32]).putInt(rasterFormat).putInt(21)
                .putShort((short) 2).putShort((short) 2).put(new byte[] {32, 1, 4, 1}).putInt(16);
        // Writes one little-endian int per pixel of the 2x2 image; a little-endian ARGB int lands
        // as B, G, R, A bytes, which is the BGRA 8888 layout.
        for (int i = 0; i < 4; i++) {
            struct.putInt(argb);
        }
        // The 0x01 child holds the struct, and the 0x03 child is created with no content passed.
        return chunk(0x15, chunk(0x01, struct.array()), chunk(0x03));
    }

    /** A texture dictionary (0x16) holding the given textures, written to the app's files. */
    static Uri writeTxd(String fileName, byte[]... textures) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] texture : textures) {
            all.write(texture);
        }
        // The struct is 4 bytes: the texture count as a little-endian short, then two zero bytes.
        byte[] count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) textures.length).array();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), fileName);
        // The textures go between the count struct and the closing 0x03 chunk, in the order they
        // were passed.
        Files.write(file.toPath(), chunk(0x16, chunk(0x01, count), all.toByteArray(), chunk(0x03)));
        return Uri.fromFile(file);
    }

    /**
     * Also creates the folder and stores it as "savefolder". mkdir returns false when the folder
     * already exists, which is harmless here.
     */
    static File outputFolder() {
        Context app = RuntimeEnvironment.getApplication();
        File out = new File(app.getFilesDir(), "out");
        out.mkdir();
        // commit() is synchronous, so an activity started after this call already sees the path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("savefolder", out.getPath()).commit();
        return out;
    }

    /**
     * The first idle lets the posted dialog appear, the click accepts it, and the second idle runs
     * whatever the accept posts, such as the export and its status text.
     */
    static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int pixel(File file) {
        // (1,1) lies inside the 2x2 texture and, for the 8x8 textures other tests write, inside
        // those too. Every pixel has the same colour, so any inside point works.
        return BitmapFactory.decodeFile(file.getPath()).getPixel(1, 1);
    }

    @Test
    public void listsTheReadableTexturesAndExportsARowsOwnTextureAndAll() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File out = outputFolder();
        // Three textures are written, but "odd" uses raster 0x0700 and is expected not to appear.
        Uri txd = writeTxd("props.txd", texture("odd", 0x0700, 0xFFFF0000),
                texture("grass", 0x0500, GREEN), texture("stone", 0x0500, BLUE));
        TXDViewActivity screen = Robolectric.buildActivity(TXDViewActivity.class,
                new Intent("com.ixrorix.txdw.action.OPEN", txd)).setup().get();
        // The dictionary is loaded after setup, so the looper is drained before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = screen.findViewById(R.id.txdlist);
        list.measure(0, 0);
        // Gives the list a tall box so every row it has is laid out; two children means "odd" was
        // skipped, not clipped.
        list.layout(0, 0, 1000, 4000);
        assertEquals(2, list.getChildCount());
        assertEquals("grass", ((TextView) list.getChildAt(0).findViewById(R.id.txdname)).getText().toString());
        assertEquals("2x2", ((TextView) list.getChildAt(0).findViewById(R.id.txdsize)).getText().toString());
        assertEquals("BGRA8888", ((TextView) list.getChildAt(0).findViewById(R.id.txdformat)).getText().toString());

        list.getChildAt(0).findViewById(R.id.moretxdicon).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 0 of the popup menu is the item that exports this row's own texture; no view is
        // needed to pick it.
        menu.performItemClick(null, 0, 0);
        confirm();
        assertEquals(GREEN, pixel(new File(out, "grass.png")));
        // The texture left out of the list is also left out of exports.
        assertFalse(new File(out, "odd.png").exists());

        shadowOf(screen).clickMenuItem(R.id.txdemenu_export);
        // Exporting from the toolbar shows two dialogs in a row, so confirm() runs twice.
        confirm();
        confirm();
        assertEquals(GREEN, pixel(new File(out, "With alpha/grass.png")));
        assertEquals(BLUE, pixel(new File(out, "With alpha/stone.png")));
    }
}
