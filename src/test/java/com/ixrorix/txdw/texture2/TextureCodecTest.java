/*
 * Round-trips a synthetic 64x64 picture through the encoder and entry builders for seven formats,
 * then reads it back with the viewer's reader. Every format is tried for SA and VC, with and
 * without mipmaps, and SA also with run-length coding. Each entry is written behind 4 padding
 * bytes, its reported header fields are checked, and its decoded pixels are scored by the diff
 * helper against per-format limits. Mip levels are compared with the picture scaled down step by
 * step, and each RLE run must decode to the same bitmaps as the plain run before it. A second test
 * checks that scanning a cache built from one import marks the name that was never imported.
 */
package com.ixrorix.txdw.texture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.ixrorix.txdw.file.CacheFile;
import com.ixrorix.txdw.store.CacheRepository;
import com.ixrorix.txdw.texture.MipmapLevel;
import com.ixrorix.txdw.texture.TextureReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureCodecTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** 64x64: a gradient, transparent in its top right corner (only alpha formats keep that). */
    private static Bitmap picture() {
        int[] px = new int[64 * 64];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                px[y * 64 + x] = Color.argb(x >= 48 && y < 16 ? 0 : 255, 150 + x, 120 + y, 90 + (x + y) / 2);
            }
        }
        return Bitmap.createBitmap(px, 64, 64, Bitmap.Config.ARGB_8888);
    }

    /** Writes the entry into a file behind 4 other bytes and opens it as TextureViewActivity does. */
    private TextureReader store(byte[] entry, String game) throws IOException {
        File f = tmp.newFile();
        write(f, ByteBuffer.allocate(entry.length + 4).put(new byte[4]).put(entry).array());
        // Offset 4 and the entry length point the reader past the padding, so the checks below
        // also show that the reader starts at the given offset and not at the file start.
        return new TextureReader(game, "DXT", 4, entry.length, Uri.fromFile(f), ctx);
    }

    /** {mean, max} difference of the premultiplied colour channels, and of alpha when withAlpha. */
    private static double[] diff(Bitmap want, Bitmap got, boolean withAlpha) {
        double sum = 0, max = 0;
        int n = 0;
        for (int y = 0; y < want.getHeight(); y++) {
            for (int x = 0; x < want.getWidth(); x++) {
                int a = want.getPixel(x, y), b = got.getPixel(x, y);
                for (int s = 0; s < 32; s += 8) {
                    // Slots 0, 8 and 16 compare each colour scaled by its own alpha, so colour
                    // under zero alpha counts as 0: a channel of 200 gives 0 at alpha 0 and 200 at
                    // alpha 255. Slot 24 compares alpha only when withAlpha is set.
                    int d = s == 24 ? (withAlpha ? Math.abs((a >>> 24) - (b >>> 24)) : 0)
                            : Math.abs(((a >> s) & 255) * (a >>> 24) / 255 - ((b >> s) & 255) * (b >>> 24) / 255);
                    sum += d;
                    max = Math.max(max, d);
                    // n counts all four slots even when alpha is skipped, so a skipped alpha adds
                    // 0 to the sum but still counts in the mean.
                    n++;
                }
            }
        }
        return new double[]{sum / n, max};
    }

    @Test
    public void everyFormatComesBackCloseToThePicture() throws IOException {
        // name, TextureDataReader code, path (0 DXT, 1 ETC, 2 PVR), keeps alpha, mean and max error
        Object[][] formats = {
                {"DXT1", 1, 0, false, 2.0, 12}, {"DXT5", 0, 0, true, 2.0, 12}, {"ETC1", 1, 1, false, 2.0, 12},
                {"PVRTC4", 1, 2, false, 3.0, 80}, {"RGB565", 3, 0, false, 3.0, 8}, {"RGBA4444", 2, 0, true, 6.0, 16},
                {"RGBA8888", 4, 0, true, 0.0, 0}};
        Bitmap src = picture();
        for (Object[] f : formats) {
            for (String game : new String[]{"SA", "VC"}) {
                for (boolean mips : new boolean[]{false, true}) {
                    // Holds the previous run's decoded levels; the rle array lists false before
                    // true, so the RLE pass always finds the plain pass for the same format, game
                    // and mip setting here.
                    Bitmap[] plain = null;
                    for (boolean rle : game.equals("SA") ? new boolean[]{false, true} : new boolean[]{false}) {
                        String what = f[0] + " " + game + (mips ? " mips" : "") + (rle ? " rle" : "");
                        TextureEncoder encoder = new TextureEncoder("tex", src, 64, 64, rle, mips, false, "2", "2", game, ctx);
                        TextureDataReader data = new TextureDataReader((int) f[1], rle, mips, game, 64, 64);
                        int path = (int) f[2];
                        byte[] entry = path == 0 ? data.getDxtData(encoder) : path == 1 ? data.getEtcData(encoder) : data.getPvrData(encoder);
                        TextureReader reader = store(entry, game);
                        assertEquals(what, f[0], reader.getFormatName());
                        assertEquals(what, 64, reader.getWidth());
                        assertEquals(what, 64, reader.getHeight());
                        assertEquals(what, mips, reader.hasMipmaps());
                        assertEquals(what, rle, reader.isRleCompressed());
                        assertFalse(what, reader.hasFailed());
                        double[] d = diff(src, reader.readBitmap(), (boolean) f[3]);
                        assertTrue(what + " mean " + d[0], d[0] <= (double) f[4]);
                        assertTrue(what + " max " + d[1], d[1] <= (int) f[5]);
                        List<MipmapLevel> levels = reader.getSubTextures();
                        // Without mipmaps only level 0 is checked, whatever getSubTextures
                        // returns.
                        Bitmap[] decoded = new Bitmap[mips ? levels.size() : 1];
                        Bitmap ref = src;
                        for (int k = 0; k < decoded.length; k++) {
                            // Each level halves the side: 64, 32, 16 and so on.
                            int size = 64 >> k;
                            assertEquals(what, size, levels.get(k).getWidth());
                            assertEquals(what, size, levels.get(k).getHeight());
                            decoded[k] = reader.decodeLevel(k);
                            // The reference is rescaled from the previous reference, not from the
                            // source, so it halves step by step like the levels do.
                            ref = new BitmapScaler(ctx).scale(ref, size, size);
                            // levels under one block hold the top left of the one-block level
                            double mean = diff(ref, decoded[k], (boolean) f[3])[0];
                            // Only level 0 is held to the format's mean limit; every smaller level
                            // gets the looser bound of 30.
                            assertTrue(what + " level " + k + " mean " + mean, mean <= (k == 0 ? (double) f[4] : 30));
                        }
                        if (rle) {
                            for (int k = 0; k < decoded.length; k++) {
                                // sameAs compares size, config and pixels, so the run-length entry
                                // must decode to exactly what the uncompressed entry gave.
                                assertTrue(what + " level " + k, plain[k].sameAs(decoded[k]));
                            }
                        }
                        plain = decoded;
                    }
                }
            }
        }
    }

    @Test
    public void importedEntryPassesTheCacheNameCheck() throws Exception {
        TextureEncoder encoder = new TextureEncoder("Grass_Wall01", picture(), 64, 64, true, false, false, "2", "2", "SA", ctx);
        // Code 4 is the one the format table pairs with RGBA8888, used here with run-length coding
        // for SA and no mipmaps.
        TextureDataReader data = new TextureDataReader(4, true, false, "SA", 64, 64);
        byte[] entry = data.getDxtData(encoder);
        File dir = tmp.newFolder();
        write(new File(dir, "texdb.dxt.dat"), entry);
        write(new File(dir, "texdb.dxt.tmb"), data.getDxtThumbData(encoder));
        // A one-entry little-endian TOC holding the entry length and then offset 0, which matches
        // the single dat entry.
        write(new File(dir, "texdb.dxt.toc"), ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(entry.length).putInt(0).array());
        File txt = new File(dir, "texdb.txt");
        // The list names two textures, but only Grass_Wall01 was written to the dat file.
        write(txt, "\"Grass_Wall01\" width=64 height=64 img=0\n\"Grass_Wall02\" width=64 height=64 img=0\n".getBytes());

        // The progress callback is a Kotlin function, so the lambda must return Unit.INSTANCE; it
        // ignores its argument.
        CacheFile cache = new CacheRepository().scanCache(Uri.fromFile(txt).toString(), 2, p -> Unit.INSTANCE);
        assertEquals(1, cache.getDxtDatEntries().size());
        assertFalse(cache.getTextures().get(0).isMarked());
        assertTrue(cache.getTextures().get(1).isMarked()); // listed but never imported
    }

    private static void write(File f, byte[] bytes) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
