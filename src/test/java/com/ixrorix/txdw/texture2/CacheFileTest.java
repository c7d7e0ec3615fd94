/*
 * Checks that the TOC index keeps offsets, per-entry sizes and the file bytes in step as textures
 * and aliases are removed or appended. Each test builds a TOC with the fixture, loads it into the
 * index, edits it, calls flush and compares the file with a fixture TOC. The first test also
 * reopens the file to check that a fresh load sees the same offsets and sizes.
 */
package com.ixrorix.txdw.texture2;

import static com.ixrorix.txdw.CacheFixture.toc;
import static com.ixrorix.txdw.CacheFixture.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.ixrorix.txdw.texture.ByteOffset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Unwraps each ByteOffset to its int so the list can be compared with Arrays.asList.
     */
    private static List<Integer> values(List<ByteOffset> offsets) {
        List<Integer> values = new ArrayList<>();
        for (ByteOffset offset : offsets) values.add(offset.getValue());
        return values;
    }

    @Test
    public void removingATextureAndAnAliasSavesAShorterToc() throws Exception {
        // textures of 100, 150 and 50 bytes with an alias between the last two
        File file = write(folder.getRoot(), "a.dxt.toc", toc(300, 0, 100, -1, 250));
        CacheFile index = new CacheFile(Uri.fromFile(file), context);
        // Each size comes from neighbouring offsets and the first value: 100-0, 250-100, 0 for the
        // -1 alias, then 300-250.
        assertEquals(Arrays.asList(100, 150, 0, 50), index.getSizes());

        index.removeTexture(1);
        index.removeAlias(1);
        index.flush();

        // Once the 150-byte texture goes, the last offset drops from 250 to 100 and the first
        // value from 300 to 150, and no alias slot is left.
        assertArrayEquals(toc(150, 0, 100), Files.readAllBytes(file.toPath()));
        CacheFile reread = new CacheFile(Uri.fromFile(file), context);
        assertEquals(Arrays.asList(0, 100), values(reread.getOffsets()));
        assertEquals(Arrays.asList(100, 50), reread.getSizes());
    }

    @Test
    public void appendedTextureAndAliasGetSlotsAfterTheData() throws Exception {
        File file = write(folder.getRoot(), "a.dxt.toc", toc(100, 0));
        CacheFile index = new CacheFile(Uri.fromFile(file), context);

        index.addAlias();
        index.addTexture(40);
        index.flush();

        // The new texture starts where the old data ended, at 100, and the first value grows by
        // its 40 bytes to 140.
        assertEquals(100, index.getLastOffset());
        assertEquals(40, index.getLastSize());
        assertArrayEquals(toc(140, 0, -1, 100), Files.readAllBytes(file.toPath()));
    }
}
