package com.ixrorix.txdw.texture2;

import static com.ixrorix.txdw.CacheFixture.join;
import static com.ixrorix.txdw.CacheFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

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

        assertTrue(TextureFileOps.shiftBytes(20, 30, Uri.fromFile(file), RuntimeEnvironment.getApplication()));

        assertArrayEquals(join(Arrays.copyOfRange(data, 0, 20), Arrays.copyOfRange(data, 50, 100)),
                Files.readAllBytes(file.toPath()));
    }
}
