/*
 * Tests TxdReader and TextureReader against texture files assembled byte by byte in a temporary
 * folder. The nativeTexture helper builds one texture chunk. The tests wrap such chunks in a
 * dictionary chunk with struct and extension parts, write it out, then check the listed names,
 * sizes and formats, the alpha flags, the decoded pixels and the PNG export. The last test writes
 * a single cache entry instead and decodes one of its mip levels. Native graphics mode makes
 * Bitmap pixels and PNG files hold real values to compare.
 */
package com.ixrorix.txdw.texture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxdReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Goes into the version field of every chunk header built here, after the type and the size.
     */
    private static final int SA = 0x1803FFFF;

    /** A D3D9 texture native chunk (0x15): struct with name, raster, FourCC, size, level 0; extension. */
    private static byte[] nativeTexture(String name, int raster, int fourCC, int w, int h, int depth, byte[] data) {
        // Sizes are a 12-byte chunk header, a 12-byte struct header and 92 bytes of fixed fields.
        // The fixed fields are two ints, two 32-byte names, raster, FourCC, two shorts, four
        // single bytes and the data size. Then come the level data and a 12-byte empty extension
        // header.
        ByteBuffer b = ByteBuffer.allocate(12 + 12 + 92 + data.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        // Chunk sizes exclude their own 12-byte header, hence capacity - 12.
        b.putInt(0x15).putInt(b.capacity() - 12).putInt(SA);
        b.putInt(1).putInt(92 + data.length).putInt(SA);
        b.putInt(9).putInt(0x1102);
        byte[] n = new byte[32];
        // Copies name.length() bytes, which equals the encoded length for ASCII names. The rest of
        // the 32-byte field stays zero.
        System.arraycopy(name.getBytes(), 0, n, 0, name.length());
        b.put(n).put(new byte[32]);
        b.putInt(raster).putInt(fourCC).putShort((short) w).putShort((short) h);
        // Depth, one level, then two bytes that depend on the texture: the last is 1 for FourCC 21
        // and 8 otherwise.
        b.put((byte) depth).put((byte) 1).put((byte) 4).put((byte) (fourCC == 21 ? 1 : 8));
        b.putInt(data.length).put(data);
        // Empty extension chunk: type 3, size 0.
        b.putInt(3).putInt(0).putInt(SA);
        return b.array();
    }

    @Test
    public void readsAndExportsDxt1And8888Textures() throws Exception {
        // DXT1 8x4: block 0 red/blue checkerboard (ends 0xF800, 0x001F), block 1 all green
        byte[] dxt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0xF800).putShort((short) 0x001F).putInt(0x11441144)
                .putShort((short) 0x07E0).putShort((short) 0).putInt(0).array();
        // Because color0 0xF800 is above color1 0x001F, block 0 uses four-color mode. Its index
        // bytes read 0x44, 0x11, 0x44, 0x11 in little-endian order, so row 0 is indices 0,1,0,1
        // (red, blue, red, blue) and row 1 is the reverse, matching the (x + y) parity below.
        // Block 1 has all indices 0, so every pixel is its color0, green.
        int[] dxtPixels = new int[32];
        for (int i = 0; i < 32; i++) {
            int x = i % 8, y = i / 8;
            dxtPixels[i] = x >= 4 ? Color.GREEN : (x + y) % 2 == 0 ? Color.RED : Color.BLUE;
        }
        // 8888 4x2, stored B, G, R, A; the last column is transparent
        byte[] bgra = new byte[32];
        // Expected pixel i has x = i % 4 and row i / 4, with blue 40, green 100 per row and red 60
        // per column. For example, i = 5 is argb(255, 60, 100, 40). Fully transparent pixels are
        // expected to read back as 0.
        int[] rgbaPixels = new int[8];
        for (int i = 0; i < 8; i++) {
            int x = i % 4, a = x == 3 ? 0 : 255;
            bgra[4 * i] = 40;
            bgra[4 * i + 1] = (byte) (100 * (i / 4));
            bgra[4 * i + 2] = (byte) (60 * x);
            bgra[4 * i + 3] = (byte) a;
            rgbaPixels[i] = a == 0 ? 0 : Color.argb(a, 60 * x, 100 * (i / 4), 40);
        }
        // Depth 16 with a DXT FourCC versus depth 32 with FourCC 21; the assertions below expect
        // these to report DXT1 RGB565 and Not compressed BGRA8888.
        byte[] t1 = nativeTexture("grass", 0x200, 0x31545844, 8, 4, 16, dxt);
        byte[] t2 = nativeTexture("sky", 0x500, 21, 4, 2, 32, bgra);
        // Dictionary layout: a 12-byte header, a 16-byte struct chunk holding two shorts (the
        // first is the texture count, 2), both textures, then an empty extension.
        ByteBuffer txd = ByteBuffer.allocate(12 + 16 + t1.length + t2.length + 12).order(ByteOrder.LITTLE_ENDIAN);
        txd.putInt(0x16).putInt(txd.capacity() - 12).putInt(SA);
        txd.putInt(1).putInt(4).putInt(SA).putShort((short) 2).putShort((short) 2);
        txd.put(t1).put(t2).putInt(3).putInt(0).putInt(SA);
        File file = tmp.newFile("cars.txd");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(txd.array());
        }

        TxdReader reader = new TxdReader(Uri.fromFile(file), "cars.txd");
        assertEquals(2, reader.getTextureCount());
        List<PreviewItem> items = reader.loadTextureInfos();
        assertEquals(2, items.size());
        assertEquals("grass", items.get(0).getName());
        assertEquals("sky", items.get(1).getName());
        assertEquals("8x4 4x2", items.get(0).getWidth() + "x" + items.get(0).getHeight() + " "
                + items.get(1).getWidth() + "x" + items.get(1).getHeight());
        assertEquals("DXT1 RGB565 Not compressed BGRA8888", items.get(0).getCompression() + " " + items.get(0).getRasterFormat()
                + " " + items.get(1).getCompression() + " " + items.get(1).getRasterFormat());
        assertFalse(items.get(0).hasAlpha());
        assertTrue(items.get(1).hasAlpha());
        assertEquals("grass", reader.getName(0));
        // loadAlphaFlags runs before hasAlpha(i) is checked. Its results must agree with the
        // per-item flags from loadTextureInfos.
        reader.loadAlphaFlags();
        assertFalse(reader.hasAlpha(0));
        assertTrue(reader.hasAlpha(1));
        // Bitmaps are compared pixel for pixel, so the 565 colors must expand to full 8-bit
        // channels; for example, 0xF800 must become the 255 red of Color.RED.
        assertArrayEquals(dxtPixels, pixels(reader.readBitmap(0)));
        assertArrayEquals(rgbaPixels, pixels(reader.readBitmap(1)));

        File out = tmp.newFolder();
        // Exports both textures as PNG into subfolders chosen by alpha, so grass lands in Without
        // alpha and sky in With alpha. Decoding each file back must give the same pixels.
        assertEquals(2, reader.exportTextures("PNG", out, false));
        assertArrayEquals(dxtPixels, pixels(BitmapFactory.decodeFile(new File(out, "Without alpha/grass.png").getPath())));
        assertArrayEquals(rgbaPixels, pixels(BitmapFactory.decodeFile(new File(out, "With alpha/sky.png").getPath())));
    }

    @Test
    public void aTxdCutShortListsTheTexturesItHolds() throws Exception {
        // the dictionary counts two textures, but the file ends after the first
        byte[] t1 = nativeTexture("grass", 0x500, 21, 2, 2, 32, new byte[16]);
        // The buffer holds 28 bytes of dictionary header and struct plus one texture. Its size
        // field claims 16 + 2 * t1.length, which is room for two, and no extension follows.
        ByteBuffer txd = ByteBuffer.allocate(28 + t1.length).order(ByteOrder.LITTLE_ENDIAN);
        txd.putInt(0x16).putInt(16 + 2 * t1.length).putInt(SA).putInt(1).putInt(4).putInt(SA)
                .putShort((short) 2).putShort((short) 2).put(t1);
        File file = tmp.newFile("cut.txd");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(txd.array());
        }

        List<PreviewItem> items = new TxdReader(Uri.fromFile(file), "cut.txd").loadTextureInfos();
        // Only the complete texture is listed; the read does not fail.
        assertEquals(1, items.size());
        assertEquals("grass", items.get(0).getName());
    }

    @Test
    public void aMipLevelOfACacheEntryWithoutWidthIsABlankPicture() throws Exception {
        // SA entry header: RGBA8888 (01 14), width 0, height 8 with the mip flag; then its levels
        ByteBuffer entry = ByteBuffer.allocate(16 + 64).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0)
                .put((byte) 1).put((byte) 20).putShort((short) 0).putShort((short) 0x8008).putInt(16 + 64 - 12);
        // The entry is 80 bytes, and its last header int stores 68, which is 80 minus 12.
        File dat = tmp.newFile("gta3.dxt.dat");
        try (FileOutputStream out = new FileOutputStream(dat)) {
            out.write(entry.array());
        }
        // as the texture screen reads an entry and its tab decodes the level picked in the spinner
        TextureReader texture = new TextureReader("SA", "DXT", 0, entry.capacity(), Uri.fromFile(dat),
                RuntimeEnvironment.getApplication());
        // Even with a zero width, level 1 is expected to decode, as a picture 1 pixel wide.
        assertTrue(texture.hasMipmaps() && texture.getSubTextures().size() > 1);
        assertEquals(1, texture.decodeLevel(1).getWidth());
    }

    /**
     * Reads every pixel row by row with a stride of the bitmap width, giving an array in the same
     * order as the expected ones.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }
}
