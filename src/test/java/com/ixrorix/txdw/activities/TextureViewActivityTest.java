/*
 * Checks TextureViewActivity on cache entries read straight from .dat files. writeDat builds an
 * 8x8 texture with four mip levels, in RGBA8888 or in RGB565. The intent names one entry per
 * format, with its file, offset and size. The test expects one tab per format present, size and
 * format labels on each page, a chosen mip level in the image view, a background colour applied to
 * every tab and stored, and a PNG export of mip level 0 into the save folder.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.tabs.TabLayout;
import com.ixrorix.txdw.adapter.TabPagerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureViewActivityTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards, so .dat files and exports
     * never leak between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A .dat file holding, after skip bytes, one VC entry (8-byte header) of an 8x8 texture with
     * its mip levels 8x8 red, 4x4 green, 2x2 blue and 1x1 white, in RGBA8888 or RGB565.
     */
    private File writeDat(String name, int skip, boolean rgb565) throws Exception {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[skip]);
        // Only the two bytes that depend on rgb565 differ between the formats; the others are the
        // same in both files.
        out.write(new byte[]{0, 0, (byte) (rgb565 ? 99 : 1), (byte) (rgb565 ? 131 : 20), 8, 0, 8, (byte) 0x80});
        // The side runs 8, 4, 2, 1 and then halves to 0, which ends the loop, so level runs from 0
        // to 3 and indexes colours.
        for (int level = 0, side = 8; side >= 1; level++, side /= 2) {
            int c = colours[level];
            for (int i = 0; i < side * side; i++) {
                if (rgb565) {
                    // Packs 5 bits of red at bit 11, 6 bits of green at bit 5 and 5 bits of blue;
                    // for Color.RED this gives 31<<11 = 0xF800.
                    int v = (Color.red(c) >> 3) << 11 | (Color.green(c) >> 2) << 5 | Color.blue(c) >> 3;
                    // write(int) keeps only the low 8 bits, so writing v and then v >> 8 stores
                    // the value little-endian.
                    out.write(v);
                    out.write(v >> 8);
                } else {
                    out.write(new byte[]{(byte) Color.red(c), (byte) Color.green(c), (byte) Color.blue(c), (byte) 255});
                }
            }
        }
        File dat = new File(folder.getRoot(), name);
        Files.write(dat.toPath(), out.toByteArray());
        return dat;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cacheEntryShownPerFormatWithItsMipLevelsAndExportedAsPng() throws Exception {
        // Runs AsyncTask work inline, so decoding and exporting finish before the following
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File out = folder.newFolder("out");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savefolder", out.getPath()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextureViewActivity.class)
                .putExtra("texturename", "logo").putExtra("game", "VC")
                .putExtra("dxtfilepath", Uri.fromFile(writeDat("gta3.dxt.dat", 20, false)).toString())
                .putExtra("dxtoffset", 20).putExtra("dxtsize", 8 + 85 * 4)
                .putExtra("etcfilepath", Uri.fromFile(writeDat("gta3.etc.dat", 0, true)).toString())
                .putExtra("etcoffset", 0).putExtra("etcsize", 8 + 85 * 2)
                .putExtra("pvrfilepath", "none").putExtra("xboxfilepath", "none");
        TextureViewActivity activity = Robolectric.buildActivity(TextureViewActivity.class, intent).setup().get();
        idle();

        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("DXT", tabs.getTabAt(0).getText().toString());
        assertEquals("ETC", tabs.getTabAt(1).getText().toString());
        // Each page is a fragment from the pager adapter, and its views are reached through
        // getView().
        TabPagerAdapter pages = (TabPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        View dxtPage = pages.getItem(0).getView();
        assertEquals("8x8", ((TextView) dxtPage.findViewById(R.id.textureviewsize)).getText().toString());
        assertEquals("RGBA8888", ((TextView) dxtPage.findViewById(R.id.textureviewtype)).getText().toString());
        // The ETC page reads the RGB565 entry, so its type label differs from the DXT page's
        // label.
        assertEquals("RGB565", ((TextView) pages.getItem(1).getView().findViewById(R.id.textureviewtype)).getText().toString());

        // mip level 2 is the blue 2x2 one
        ((Spinner) dxtPage.findViewById(R.id.miplevels)).setSelection(2);
        // The spinner's listener is posted, so the looper must idle before the image view changes.
        idle();
        Bitmap shown = ((BitmapDrawable) ((ImageView) dxtPage.findViewById(R.id.textureviewimage)).getDrawable()).getBitmap();
        assertEquals(2, shown.getWidth());
        // (1,1) lies inside the 2x2 level, and level 2 was written blue.
        assertEquals(Color.BLUE, shown.getPixel(1, 1));

        // the colour menu paints the background of every tab and stores the choice
        shadowOf(activity).clickMenuItem(R.id.texturemenu_color);
        ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The third colour choice is stored as the text "Black", not as its index.
        colours.performItemClick(colours.getChildAt(2), 2, 2);
        assertEquals("Black", PreferenceManager.getDefaultSharedPreferences(activity).getString("color", ""));
        ImageView etcImage = pages.getItem(1).getView().findViewById(R.id.textureviewimage);
        // The background is checked on the ETC page, which is not the page in view, so the choice
        // must reach every tab.
        assertEquals(Color.BLACK, ((ColorDrawable) etcImage.getBackground()).getColor());

        // export the DXT texture into the folder the picker opens at
        shadowOf(activity).clickMenuItem(R.id.texturemenu_export);
        ListView caches = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first item of this list is the DXT entry, the one exported here.
        caches.performItemClick(caches.getChildAt(0), 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap saved = BitmapFactory.decodeFile(new File(out, "logo.png").getPath());
        assertEquals(8, saved.getWidth());
        // The saved image is mip level 0: 8 pixels wide and red all over.
        assertEquals(Color.RED, saved.getPixel(3, 3));
    }
}
