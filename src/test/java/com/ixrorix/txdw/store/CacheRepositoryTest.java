/*
 * Builds small game texture caches on disk with the shared fixture helpers and checks how the data
 * store's scan and the repository's rebuild respond to them. Each test writes a .txt listing plus
 * .dat, .toc and .tmb files into a temporary folder. It then passes the listing's file URI to
 * scanCache, reached through TXD_Tool.getInstance(), and inspects the CacheFile that comes back.
 * Robolectric supplies the Android Uri class these calls need.
 */
package com.ixrorix.txdw.store;

import static com.ixrorix.txdw.CacheFixture.SA;
import static com.ixrorix.txdw.CacheFixture.VC;
import static com.ixrorix.txdw.CacheFixture.entry;
import static com.ixrorix.txdw.CacheFixture.hashName;
import static com.ixrorix.txdw.CacheFixture.join;
import static com.ixrorix.txdw.CacheFixture.toc;
import static com.ixrorix.txdw.CacheFixture.write;
import static com.ixrorix.txdw.CacheFixture.writeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.file.CacheFile;
import com.ixrorix.txdw.texture.TextureDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheRepositoryTest {
    /**
     * A fresh folder for each test, so fixed names such as gta3.txt never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scanReadsAnSaCacheAndMarksATextureWithoutData() throws Exception {
        File dir = folder.getRoot();
        // The first line is a category header rather than a texture: the scan counts it in
        // getTxtHeader, which leaves grass, rock and moss as the three textures checked below.
        // Moss only names grass as its affiliate.
        File txt = writeLines(dir, "gta3.txt", "cat0 \"roads\"",
                "\"grass\" width=64 height=64 img=aa", "\"rock\" width=32 height=32 img=bb",
                "\"moss\" \"affiliate=grass\"");
        byte[] grass = entry("grass", SA, 40, 7);
        // rock keeps its .toc slot, but the .dat ends where its data would begin
        write(dir, "gta3.dxt.dat", grass);
        write(dir, "gta3.dxt.toc", toc(grass.length, 0, grass.length, -1));
        // Both thumbnail files hold grass and then rock, each with its own size, so the offsets
        // checked at the end depend on the sizes passed here.
        write(dir, "gta3.dxt.tmb", entry("grass", SA, 24, 1), entry("rock", SA, 8, 2));
        write(dir, "gta3.unc.tmb", entry("grass", SA, 48, 3), entry("rock", SA, 12, 4));

        // The second argument is 2 in the SA tests and 1 in the VC test. The progress callback
        // does nothing.
        CacheFile cache = TXD_Tool.getInstance().getDataStore()
                .scanCache(Uri.fromFile(txt).toString(), 2, progress -> null);

        List<TextureDescriptor> listed = cache.getTextures();
        assertEquals(3, listed.size());
        // Only rock, the second listed texture, is marked, since it has no data in the .dat. Grass
        // and moss stay unmarked, while the cache as a whole reports corruption.
        assertFalse(listed.get(0).isMarked());
        assertTrue(listed.get(1).isMarked());
        assertFalse(listed.get(2).isMarked());
        assertTrue(cache.isCorrupted());
        assertEquals(1, cache.getTxtHeader().size());
        assertEquals(1, cache.getDxtDatEntries().size());
        // Only grass is found in the .dat, at its full written length.
        assertEquals(grass.length, cache.getDxtDatEntries().get(0).getSize());
        // 16-byte SA headers walk both thumbnail files entry by entry
        assertEquals(2, cache.getDxtTmbEntries().size());
        assertEquals(hashName("rock"), cache.getUncTmbEntries().get(1).getId());
        // Rock's entry starts after grass's: the 16-byte header plus the 48 passed for grass gives
        // 64.
        assertEquals(16 + 48, cache.getUncTmbEntries().get(1).getOffset());
    }

    @Test
    public void scanWalksVcThumbnailsByTheirFormat() throws Exception {
        File dir = folder.getRoot();
        File txt = writeLines(dir, "hud.txt", "\"radar00\" width=8 height=8 img=aa", "\"radar01\" width=8 height=8 img=bb");
        byte[] data = join(entry("radar00", VC, 40, 1), entry("radar01", VC, 40, 2));
        write(dir, "hud.dxt.dat", data);
        write(dir, "hud.dxt.toc", toc(data.length, 0, 48));
        // DXT1 8x8 thumbnails (tag F0 83): 32 bytes of blocks after the 8-byte header
        write(dir, "hud.dxt.tmb", dxt1Thumb("radar00"), dxt1Thumb("radar01"));

        CacheFile cache = TXD_Tool.getInstance().getDataStore()
                .scanCache(Uri.fromFile(txt).toString(), 1, progress -> null);

        // Finding both entries with no corruption shows that the walk stepped 40 bytes per
        // thumbnail, as each header's format and size imply.
        assertEquals(2, cache.getDxtTmbEntries().size());
        assertFalse(cache.isCorrupted());
    }

    @Test
    public void rebuildFailsOnAListedTextureWithoutAnEntry() throws Exception {
        File dir = folder.getRoot();
        File txt = writeLines(dir, "gta3.txt", "\"rock\" width=32 height=32 img=bb", "\"grass\" width=64 height=64 img=aa");
        // the files hold grass and an unlisted sand, but nothing of rock
        byte[] grass = entry("grass", SA, 40, 7), sand = entry("sand", SA, 8, 2);
        write(dir, "gta3.dxt.dat", grass, sand);
        write(dir, "gta3.dxt.toc", toc(grass.length + sand.length, 0, grass.length));
        write(dir, "gta3.dxt.tmb", grass, sand);
        CacheFile cache = TXD_Tool.getInstance().getDataStore()
                .scanCache(Uri.fromFile(txt).toString(), 2, progress -> null);
        // rock reaches the rebuild unmarked: it must not take grass's data, nor grass sand's
        cache.getTextures().get(0).setMarked(false);

        // The .dat and .toc rebuild and the .tmb compaction are each expected to fail with an
        // IOException on this same texture list.
        assertThrows(IOException.class, () -> IORepository.rebuildTextureFile(cache.getDxtDatPath(),
                cache.getDxtTocPath(), cache.getTextures(), cache.getDxtDatEntries(), TXD_Tool.getInstance()));
        assertThrows(IOException.class, () -> IORepository.compactTextureFile(cache.getDxtTmbPath(),
                cache.getTextures(), cache.getDxtTmbEntries(), TXD_Tool.getInstance()));
    }

    /**
     * Builds a 40-byte VC thumbnail: a little-endian 8-byte header holding the name's hash cut to
     * 16 bits, the two tag bytes and an 8 by 8 size. The header is followed by the zero bytes that
     * allocate leaves in place, which is four 8-byte DXT1 blocks.
     */
    private static byte[] dxt1Thumb(String name) {
        ByteBuffer b = ByteBuffer.allocate(8 + 32).order(ByteOrder.LITTLE_ENDIAN);
        return b.putShort((short) hashName(name)).put((byte) 0xF0).put((byte) 0x83).putShort((short) 8).putShort((short) 8).array();
    }
}
