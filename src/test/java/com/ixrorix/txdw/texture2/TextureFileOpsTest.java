/*
 * Exercises the low-level file helpers: cutting a byte range out of a file, run-length coding of
 * pixel data and deleting entries from a thumbnail file. The fixture writes each file into a
 * temporary folder. Results are checked by reading back the raw bytes or by decoding pixels.
 */
package com.ixrorix.txdw.texture2;

import static com.ixrorix.txdw.CacheFixture.VC;
import static com.ixrorix.txdw.CacheFixture.entry;
import static com.ixrorix.txdw.CacheFixture.join;
import static com.ixrorix.txdw.CacheFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextureFileOpsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shiftBytesCutsARangeOutOfTheFile() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File file = write(folder.getRoot(), "a.dxt.dat", data);

        // Cutting 30 bytes at offset 20 removes bytes 20 to 49 and keeps the first 20 and the last
        // 50, 70 bytes in all.
        assertTrue(TextureFileOps.shiftBytes(20, 30, Uri.fromFile(file), RuntimeEnvironment.getApplication()));

        assertArrayEquals(join(Arrays.copyOfRange(data, 0, 20), Arrays.copyOfRange(data, 50, 100)),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void runLengthCodingKeepsARunAndTheBlockAfterIt() {
        // an SA RGBA8888 entry of 3x1 pixels: A A B
        byte[] entry = join(new byte[16], new byte[] {10, 20, 30, -1, 10, 20, 30, -1, 40, 50, 60, -1});

        byte[] packed = TextureFileOps.compressRunLength(entry, "RGBA8888");

        // The 3x1 decode checks the second pixel of the A run, so the run must repeat its colour,
        // and the B after it, so decoding must resume at the right place.
        Bitmap back = new TextureDecoder("RGBA8888", 4, 3, 1, true, false, "SA", RuntimeEnvironment.getApplication()).decode(packed);
        assertEquals(Color.rgb(10, 20, 30), back.getPixel(1, 0));
        assertEquals(Color.rgb(40, 50, 60), back.getPixel(2, 0));
    }

    @Test
    public void tmbEntryAfterADeletedOneIsDeletedWhole() throws Exception {
        byte[] a = entry("a", VC, 10, 1), b = entry("b", VC, 20, 2), c = entry("c", VC, 30, 3);
        File file = write(folder.getRoot(), "a.dxt.tmb", a, b, c);
        TmbFile tmb = new TmbFile(Uri.fromFile(file), "VC", RuntimeEnvironment.getApplication());

        tmb.deleteEntry(0);
        // After the first delete, b has moved to index 0, so the second delete takes b and must
        // remove all of its bytes for the file to equal c alone.
        tmb.deleteEntry(0);

        assertArrayEquals(c, Files.readAllBytes(file.toPath()));
    }
}
