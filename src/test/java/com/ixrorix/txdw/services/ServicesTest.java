/*
 * Runs DeleteService, ImportService, RebuildService and TXDExportService on a small SA cache set
 * written into a temporary folder. The set is a gta3.txt listing plus dat, toc and tmb files for
 * each of three formats and one unc.tmb. A QueuedTasks instance holds the services' queued work,
 * and the test runs it explicitly after each start. The test then compares file bytes and txt
 * lines. It also reads the history rows through Room's LiveData, filters the progress broadcasts
 * by status, and opens the completion notification's intent. Further cases cover cancelling, temp
 * files that cannot be written, and a second start arriving while one is still running.
 */
package com.ixrorix.txdw.services;

import static com.ixrorix.txdw.CacheFixture.SA;
import static com.ixrorix.txdw.CacheFixture.entry;
import static com.ixrorix.txdw.CacheFixture.join;
import static com.ixrorix.txdw.CacheFixture.toc;
import static com.ixrorix.txdw.CacheFixture.write;
import static com.ixrorix.txdw.CacheFixture.writeLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.ixrorix.txdw.QueuedTasks;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.texture.ArchiveEntry;
import com.ixrorix.txdw.texture.DeleteResult;
import com.ixrorix.txdw.texture.TextureReader;
import com.ixrorix.txdw.texture2.CacheFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Each service started with its caller's intent on a small SA cache written here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {
    /**
     * Every set gets a dat, toc and tmb file for each of these formats, and every intent carries a
     * Uri for each of those files.
     */
    private static final String[] FORMATS = {"dxt", "etc", "pvr"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created anew in setUp; each test calls tasks.run() after starting services and checks
     * results only afterwards.
     */
    private QueuedTasks tasks;
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private byte[] grass, sandHd, sand, dirt;

    @Before
    public void setUp() {
        // The fixture entries are rebuilt before each test, and writeCache lays them out in this
        // order: grass, sand_hd, sand, dirt.
        tasks = new QueuedTasks();
        dir = folder.getRoot();
        grass = entry("grass", SA, 40, 1);
        sandHd = entry("sand_hd", SA, 24, 2);
        sand = entry("sand", SA, 32, 3);
        dirt = entry("dirt", SA, 8, 4);
    }

    /** gta3.txt with grass, sand_hd, alias moss of grass, sand and dirt; every format's files and unc.tmb. */
    private void writeCache() throws Exception {
        // Lists five entries after the category line. moss is an alias of grass and owns no data,
        // so it gets a toc slot of -1.
        writeLines(dir, "gta3.txt", "cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"sand_hd\" width=8 height=8 img=a2", "\"moss\" \"affiliate=grass\"",
                "\"sand\" width=8 height=8 img=a3", "\"dirt\" width=8 height=8 img=a4");
        // These are running .dat offsets: grass at 0, sand_hd at r, sand at s, dirt at d. toc is
        // given the full .dat length followed by one offset per txt entry, in txt order.
        int r = grass.length, s = r + sandHd.length, d = s + sand.length;
        for (String format : FORMATS) {
            write(dir, "gta3." + format + ".dat", grass, sandHd, sand, dirt);
            write(dir, "gta3." + format + ".toc", toc(d + dirt.length, 0, r, -1, s, d));
            write(dir, "gta3." + format + ".tmb", grass, sandHd, sand, dirt);
        }
        // Only one unc.tmb exists, and it is shared by all three formats.
        write(dir, "gta3.unc.tmb", grass, sandHd, sand, dirt);
    }

    /** The intent the main screen sends: every file of the set as a Uri string, the txt and the game. */
    private Intent cacheIntent(Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        for (String format : FORMATS) {
            for (String kind : new String[]{"dat", "tmb", "toc"}) {
                // The extra keys join the format and the kind, such as "dxtdat" or "etctoc"; the
                // completion intent later carries the same keys.
                intent.putExtra(format + kind, uri("gta3." + format + "." + kind));
            }
        }
        intent.putExtra("unctmb", uri("gta3.unc.tmb"));
        intent.putExtra("txt", uri("gta3.txt"));
        intent.putExtra("game", "SA");
        intent.putExtra("txtname", "gta3.txt");
        return intent;
    }

    private String uri(String name) {
        return Uri.fromFile(new File(dir, name)).toString();
    }

    private <T extends Service> T start(Class<T> service, Intent intent) {
        // Calls onStartCommand with start id 1. Tests that start a second job call onStartCommand
        // directly with id 2 on the same instance.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The history screen's query, observed until Room delivers it. */
    private List<ArchiveEntry> history() throws Exception {
        AtomicReference<List<ArchiveEntry>> rows = new AtomicReference<>();
        // observeForever delivers on the main thread, so polling alone would never see the rows.
        TXD_Tool.getInstance().getDatabase().historyDao().getAll().observeForever(rows::set);
        // Polls up to 500 times, 10 ms apart, and idles the looper each time so that Room's posted
        // result can arrive. It returns null if nothing arrives in about 5 s.
        for (int i = 0; i < 500 && rows.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows.get();
    }

    /** The progressaction broadcasts with this PARAM_STATUS. */
    private List<Intent> broadcasts(int status) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A missing PARAM_STATUS reads as 0, so only intents that carry the requested nonzero
            // status match.
            if ("com.ixrorix.txdw.progressaction".equals(intent.getAction())
                    && intent.getIntExtra("PARAM_STATUS", 0) == status) found.add(intent);
        }
        return found;
    }

    /** The intent behind the completion notification (id 1), as a tap would open it. */
    private Intent completionTap() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Robolectric keeps the intent wrapped by the content PendingIntent, which gives what a
        // tap would open without launching anything.
        return shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    }

    /** Whether the service had stopped itself, at each progress broadcast (status 100) from here on. */
    private List<Boolean> stoppedAtProgress(Service service) {
        List<Boolean> stopped = new ArrayList<>();
        // The receiver is registered at call time and only records later broadcasts. For each
        // status-100 broadcast it records whether the service had already stopped itself.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("PARAM_STATUS", 0) == 100) stopped.add(shadowOf(service).isStoppedBySelf());
            }
        }, new IntentFilter("com.ixrorix.txdw.progressaction"), Context.RECEIVER_NOT_EXPORTED);
        return stopped;
    }

    private void assertFile(String name, byte[]... parts) throws Exception {
        // Requires the file to be exactly the given parts joined together, byte for byte.
        assertArrayEquals(name, join(parts), Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** The file begins with these parts, the data that was there before an import. */
    private void assertStarts(String name, byte[]... parts) throws Exception {
        byte[] all = Files.readAllBytes(new File(dir, name).toPath()), start = join(parts);
        // copyOf pads with zeros when the file is shorter than start, so a truncated file fails
        // instead of throwing.
        assertArrayEquals(name, start, Arrays.copyOf(all, start.length));
    }

    private void assertTxt(String... lines) throws Exception {
        // Compares every line in order, so an extra, missing or moved line fails.
        assertEquals(Arrays.asList(lines), Files.readAllLines(new File(dir, "gta3.txt").toPath(), StandardCharsets.UTF_8));
    }

    /** An 8x8 picture of one colour written as PNG. */
    private String png(String folder, String name, int colour) throws Exception {
        File file = new File(dir, folder + "/" + name);
        // Parent folders are created so that a folder path like pics can be passed to the import
        // as its source.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the importer reads exactly the colour that was erased into the
            // bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A TXD of 8x8 one-colour textures: BGRA8888 (raster 0x500) if the colour has alpha, else RGB565 (0x200). */
    private String txd(String name, String[] names, int[] colours) throws Exception {
        int version = 0x1803FFFF;
        ByteArrayOutputStream textures = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            int c = colours[i];
            boolean alpha = Color.alpha(c) < 255;
            // With alpha the data is 8x8x4 = 256 bytes, and without alpha it is 8x8x2 = 128 bytes
            // in RGB565.
            ByteBuffer data = ByteBuffer.allocate(alpha ? 256 : 128).order(ByteOrder.LITTLE_ENDIAN);
            while (data.hasRemaining()) {
                if (alpha) data.putInt(c); // B, G, R, A
                else data.putShort((short) ((Color.red(c) >> 3) << 11 | (Color.green(c) >> 2) << 5 | Color.blue(c) >> 3));
            }
            // Each texture is a 12-byte 0x15 header, a 12-byte 0x01 header, a 92-byte struct and
            // the data. An alpha texture therefore takes 12+12+92+256 = 372 bytes.
            ByteBuffer t = ByteBuffer.allocate(12 + 12 + 92 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN);
            // The 0x15 size leaves out its own 12-byte header, and the struct header's size is 92
            // plus the data.
            t.putInt(0x15).putInt(t.capacity() - 12).putInt(version).putInt(1).putInt(92 + data.capacity()).putInt(version);
            t.putInt(9).putInt(0x1102).put(Arrays.copyOf(names[i].getBytes(), 32)).put(new byte[32]);
            t.putInt(alpha ? 0x500 : 0x200).putInt(alpha ? 21 : 23).putShort((short) 8).putShort((short) 8);
            t.put((byte) (alpha ? 32 : 16)).put((byte) 1).put((byte) 4).put((byte) 0).putInt(data.capacity()).put(data.array());
            textures.write(t.array());
        }
        // The dictionary's size of 16 plus the textures covers a 12-byte struct header and its
        // 4-byte body: the count as a short, then 2.
        ByteBuffer head = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(0x16).putInt(16 + textures.size())
                .putInt(version).putInt(1).putInt(4).putInt(version).putShort((short) names.length).putShort((short) 2);
        return Uri.fromFile(write(dir, name, head.array(), textures.toByteArray())).toString();
    }

    /** The entry in this .toc slot of a set, read as the texture screen reads it. */
    private TextureReader reader(String format, int slot) {
        CacheFile toc = new CacheFile(Uri.parse(uri("gta3." + format + ".toc")), app);
        // Reads a texture the same way the texture screen does: the SA game, the toc slot's offset
        // and size, and the format's .dat file.
        return new TextureReader("SA", "", toc.getOffsets().get(slot).getValue(), toc.getSizes().get(slot),
                Uri.parse(uri("gta3." + format + ".dat")), app);
    }

    private void assertColour(String what, int expected, TextureReader reader) {
        // Samples the centre pixel; the whole picture is one colour, so any inside pixel would do.
        int got = reader.readBitmap().getPixel(4, 4);
        for (int shift = 0; shift < 32; shift += 8) {
            // Encoders like DXT, ETC and PVRTC are lossy, so each of the four bytes may differ by
            // up to 24. For example, brown (160,100,40) still passes if it reads back as
            // (150,110,50).
            assertTrue(what + " " + Integer.toHexString(got), Math.abs((expected >>> shift & 255) - (got >>> shift & 255)) <= 24);
        }
    }

    private List<String> names(ArchiveEntry row) {
        List<String> names = new ArrayList<>();
        // Each result becomes its status, a space and its name, such as "0 leaf".
        for (DeleteResult result : row.getResults()) names.add(result.getStatus() + " " + result.getName());
        return names;
    }

    @Test
    public void deleteOneTextureThenSeveral() throws Exception {
        writeCache();
        // n counts the entries after the category line from 0, so 1 is sand_hd.
        Intent one = cacheIntent(DeleteService.class).putExtra("n", 1).putExtra("istexture", true);
        DeleteService service = start(DeleteService.class, one);
        tasks.run();
        // A run that ends on its own must stop the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"moss\" \"affiliate=grass\"",
                "\"sand\" width=8 height=8 img=a3", "\"dirt\" width=8 height=8 img=a4");
        // With sand_hd gone, sand moves up to grass's end and dirt follows sand.
        int s = grass.length, d = s + sand.length;
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", grass, sand, dirt);
            // The slots follow the remaining txt entries: grass, moss (-1), sand and dirt.
            assertFile("gta3." + format + ".toc", toc(d + dirt.length, 0, -1, s, d));
            assertFile("gta3." + format + ".tmb", grass, sand, dirt);
        }
        assertFile("gta3.unc.tmb", grass, sand, dirt);

        // grass goes with its alias moss
        Intent several = cacheIntent(DeleteService.class).putExtra("single", false)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("grass", "dirt")));
        start(DeleteService.class, several);
        tasks.run();
        assertTxt("cat0 \"roads\"", "\"sand\" width=8 height=8 img=a3");
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", sand);
            // sand is now the only entry, at offset 0.
            assertFile("gta3." + format + ".toc", toc(sand.length, 0));
            assertFile("gta3." + format + ".tmb", sand);
        }
        assertFile("gta3.unc.tmb", sand);

        // the bulk rebuild-delete writes the kept data out again
        writeCache();
        Intent rebuild = cacheIntent(DeleteService.class).putExtra("single", false).putExtra("rebuild", true)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("sand_hd", "moss", "dirt")));
        start(DeleteService.class, rebuild);
        tasks.run();
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"sand\" width=8 height=8 img=a3");
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", grass, sand);
            // grass stays at 0 and sand follows it at s; the slot for moss is gone together with
            // its line.
            assertFile("gta3." + format + ".toc", toc(s + sand.length, 0, s));
            assertFile("gta3." + format + ".tmb", grass, sand);
        }
        assertFile("gta3.unc.tmb", grass, sand);

        List<ArchiveEntry> rows = history();
        // Each of the three delete runs adds one history row of type 0 with status 0, keyed by the
        // txt path.
        assertEquals(3, rows.size());
        for (ArchiveEntry row : rows) {
            assertEquals(0, row.getType());
            assertEquals(0, row.getStatus());
            assertEquals(new File(dir, "gta3.txt").getPath(), row.getPath());
        }
        assertEquals(3, rows.get(0).getResults().size());
        assertEquals(3, broadcasts(200).size());
        // Each run sends one status-200 broadcast; the third one carries the txt Uri the caller
        // passed.
        assertEquals(uri("gta3.txt"), broadcasts(200).get(2).getStringExtra("txt"));
        Intent tap = completionTap();
        // The tap intent asks the main screen to reload and carries the cache Uris under the same
        // keys as the start intent.
        assertTrue(tap.getBooleanExtra("reload", false));
        assertEquals(uri("gta3.dxt.dat"), tap.getStringExtra("dxtdat"));
    }

    @Test
    public void importPicturesAsNewEntriesThatARebuildKeeps() throws Exception {
        writeCache();
        // each set its own encoder: DXT1, ETC1 and PVRTC4; sand.png meets sand and becomes sand_hd,
        // replacing the sand_hd listed before sand
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("importformat", "2").commit();
        int brown = Color.rgb(160, 100, 40), green = Color.rgb(40, 200, 80);
        png("pics", "sand.png", brown);
        Intent pictures = cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1")
                .putExtra("importtype", 1).putExtra("needsibling", true).putExtra("sibname", "hd")
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(new File(dir, "pics").getPath())));
        start(ImportService.class, pictures);
        tasks.run();
        List<String> txt = Files.readAllLines(new File(dir, "gta3.txt").toPath());
        assertEquals(6, txt.size());
        // Index 3 follows the category line, grass and moss. sand gains hassibling=1, and the new
        // sand_hd is appended at index 5.
        assertEquals("\"sand\" width=8 height=8 img=a3 hassibling=1", txt.get(3));
        assertEquals("\"dirt\" width=8 height=8 img=a4", txt.get(4));
        assertTrue(txt.get(5), txt.get(5).startsWith("\"sand_hd\" width=8 height=8 img="));
        String[] names = {"DXT1", "ETC1", "PVRTC4"};
        for (int i = 0; i < 3; i++) {
            // toc slot 4 is the new sand_hd, after grass, moss, sand and dirt, and each format
            // reports its own encoder name.
            assertEquals(names[i], reader(FORMATS[i], 4).getFormatName());
            assertColour(names[i], brown, reader(FORMATS[i], 4));
        }
        for (String format : FORMATS) {
            // The old data is kept at the front, without the sand_hd bytes that were replaced.
            assertStarts("gta3." + format + ".dat", grass, sand, dirt);
            assertStarts("gta3." + format + ".tmb", grass, sand, dirt);
        }

        // the low-memory import: RGBA8888 in every set; the same picture again becomes an alias under
        // leaf(1), another picture of that name the texture leaf(2)
        String leaf = png("more", "leaf.png", green);
        Intent lowMemory = cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1").putExtra("importtype", 5)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(leaf, png("again", "leaf.png", green), png("other", "leaf.png", Color.BLUE))));
        start(ImportService.class, lowMemory);
        tasks.run();
        txt = Files.readAllLines(new File(dir, "gta3.txt").toPath());
        // Three lines are added: leaf, leaf(1) as an alias of leaf because its picture matches,
        // and leaf(2) with data of its own.
        assertEquals(9, txt.size());
        assertTrue(txt.get(6), txt.get(6).startsWith("\"leaf\" width=8 height=8 img="));
        assertTrue(txt.get(6), txt.get(6).contains("alphamode=2"));
        assertEquals("\"leaf(1)\" \"affiliate=leaf\"", txt.get(7));
        assertTrue(txt.get(8), txt.get(8).startsWith("\"leaf(2)\" width=8 height=8 img="));
        for (String format : FORMATS) {
            // Slot 5 is leaf, which follows the sand_hd added by the first import.
            assertEquals("RGBA8888", reader(format, 5).getFormatName());
            assertColour(format, green, reader(format, 5));
        }

        List<ArchiveEntry> rows = history();
        // The newest run comes first: the leaf import, then the earlier sand_hd import with type
        // 1.
        assertEquals(Arrays.asList("0 leaf", "0 leaf(1)", "0 leaf(2)"), names(rows.get(0)));
        assertEquals(Arrays.asList("0 sand_hd"), names(rows.get(1)));
        assertEquals(1, rows.get(1).getType());
        assertEquals(2, broadcasts(200).size());
        assertTrue(completionTap().getBooleanExtra("reload", false));

        // a rebuild finds every imported entry and so writes the same files again
        String[] files = {"gta3.txt", "gta3.dxt.dat", "gta3.etc.toc", "gta3.pvr.tmb", "gta3.unc.tmb"};
        // Takes one snapshot of each file kind before rebuilding, so an unchanged set shows that
        // the rebuild found every imported entry.
        byte[][] before = new byte[files.length][];
        for (int i = 0; i < files.length; i++) before[i] = Files.readAllBytes(new File(dir, files[i]).toPath());
        start(RebuildService.class, new Intent(app, RebuildService.class).putExtra("txt", uri("gta3.txt")).putExtra("game", "SA"));
        tasks.run();
        // Status 300 is the rebuild's end broadcast, and PARAM_SUCCESS reports how it went.
        assertTrue(broadcasts(300).get(0).getBooleanExtra("PARAM_SUCCESS", false));
        for (int i = 0; i < files.length; i++) assertFile(files[i], before[i]);
    }

    @Test
    public void importTexturesOfATxd() throws Exception {
        writeCache();
        // blue is opaque, so the fixture writes it as RGB565; glass has alpha 128, so it is
        // written as BGRA8888.
        int blue = Color.rgb(0, 0, 255), glass = Color.argb(128, 255, 0, 0);
        Intent intent = cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1").putExtra("istxd", true)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(txd("cars.txd", new String[]{"wheel", "window"}, new int[]{blue, glass}))))
                .putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("cars.txd")));
        start(ImportService.class, intent);
        tasks.run();

        List<String> txt = Files.readAllLines(new File(dir, "gta3.txt").toPath());
        // The six original lines stay, and wheel and window are appended.
        assertEquals(8, txt.size());
        assertTrue(txt.get(6), txt.get(6).startsWith("\"wheel\" width=8 height=8 img="));
        assertFalse(txt.get(6), txt.get(6).contains("alphamode"));
        assertTrue(txt.get(7), txt.get(7).startsWith("\"window\" width=8 height=8 img="));
        assertTrue(txt.get(7), txt.get(7).contains("alphamode=1"));
        // one encoding for every set: DXT1 without alpha, DXT5 with it
        for (String format : FORMATS) {
            // Slots 5 and 6 follow the five original entries.
            assertEquals("DXT1", reader(format, 5).getFormatName());
            assertColour(format, blue, reader(format, 5));
            assertEquals("DXT5", reader(format, 6).getFormatName());
            assertColour(format, glass, reader(format, 6));
        }
        // The existing data of every entry is kept at the start of the files.
        assertStarts("gta3.pvr.dat", grass, sandHd, sand, dirt);
        assertStarts("gta3.unc.tmb", grass, sandHd, sand, dirt);
        assertEquals(Arrays.asList("0 wheel", "0 window"), names(history().get(0)));
        assertEquals(uri("gta3.txt"), broadcasts(200).get(0).getStringExtra("txt"));
    }

    @Test
    public void cancelEndsTheService() throws Exception {
        writeCache();
        Intent intent = cacheIntent(DeleteService.class).putExtra("single", false).putExtra("rebuild", true)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("sand_hd")));
        DeleteService service = start(DeleteService.class, intent);
        ((DeleteService.DeleteBinder) service.onBind(intent)).cancel();
        tasks.run();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A cancelled run still sends its status-200 broadcast.
        assertEquals(1, broadcasts(200).size());

        Intent pictures = cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1")
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(png("pics", "leaf.png", Color.GREEN))));
        ImportService importService = start(ImportService.class, pictures);
        ((ImportService.ImportBinder) importService.onBind(pictures)).cancel();
        tasks.run();
        assertTrue(shadowOf(importService).isStoppedBySelf());
        // broadcasts() counts everything sent in this test, so 2 is the delete's broadcast plus
        // the import's.
        assertEquals(2, broadcasts(200).size());
    }

    @Test
    public void rebuildDropsAListedTextureWithoutData() throws Exception {
        writeLines(dir, "gta3.txt", "cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"sand_hd\" width=8 height=8 img=a2", "\"moss\" \"affiliate=grass\"");
        // sand_hd keeps its .toc slot and thumbnails, but the .dat ends where its data would begin
        write(dir, "gta3.dxt.dat", grass);
        // The sand_hd slot points at grass.length, which is exactly where the .dat ends, so that
        // entry has no data. moss keeps -1.
        write(dir, "gta3.dxt.toc", toc(grass.length, 0, grass.length, -1));
        write(dir, "gta3.dxt.tmb", grass, sandHd);
        write(dir, "gta3.unc.tmb", grass, sandHd);
        // A leftover old temp file is expected to be gone after the rebuild.
        write(dir, "gta3.dxt.dat.old.temp", sandHd);
        Intent intent = new Intent(app, RebuildService.class).putExtra("txt", uri("gta3.txt")).putExtra("game", "SA");
        RebuildService service = start(RebuildService.class, intent);
        tasks.run();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"moss\" \"affiliate=grass\"");
        assertFile("gta3.dxt.dat", grass);
        // The slot for sand_hd is dropped, together with its line and its thumbnail.
        assertFile("gta3.dxt.toc", toc(grass.length, 0, -1));
        assertFile("gta3.dxt.tmb", grass);
        assertFile("gta3.unc.tmb", grass);
        assertFalse(new File(dir, "gta3.dxt.dat.old.temp").exists());
        Intent done = broadcasts(300).get(0);
        assertTrue(done.getBooleanExtra("PARAM_SUCCESS", false));
        // The end broadcast carries the set's Uris; the toc Uri for dxt is checked here.
        assertEquals(uri("gta3.dxt.toc"), done.getStringExtra("dxttoc"));
        Intent tap = completionTap();
        assertTrue(tap.getBooleanExtra("reload", false));
        assertNotNull(tap.getStringExtra("txt"));
    }

    @Test
    public void aRebuildDeleteOrImportThatCannotWriteItsTempFilesLeavesTheCacheAsItWas() throws Exception {
        writeCache();
        // A snapshot of the txt and toc files, which every failed run below must leave byte for
        // byte the same.
        String[] files = {"gta3.txt", "gta3.dxt.toc", "gta3.etc.toc", "gta3.pvr.toc"};
        byte[][] before = new byte[files.length][];
        for (int i = 0; i < files.length; i++) before[i] = Files.readAllBytes(new File(dir, files[i]).toPath());
        // a folder stands where the etc .dat is written out again, so that copy fails
        assertTrue(new File(dir, "gta3.etc.dat.temp/x").mkdirs());
        // textures then an alias; then grass, whose alias moss would be left without it
        for (List<String> names : Arrays.asList(Arrays.asList("sand_hd", "moss"), Arrays.asList("grass"))) {
            start(DeleteService.class, cacheIntent(DeleteService.class).putExtra("single", false).putExtra("rebuild", true)
                    .putStringArrayListExtra("deletenames", new ArrayList<>(names)));
            tasks.run();
            // Both rounds are compared with the same snapshot, so the first failure must not leave
            // any partial changes behind.
            for (int i = 0; i < files.length; i++) assertFile(files[i], before[i]);
        }

        // the import's up-front delete of sand fails the same way; sand is then replaced on its own
        png("pics", "sand.png", Color.rgb(160, 100, 40));
        start(ImportService.class, cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1")
                .putExtra("rebuild", true).putExtra("needreplace", true)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(new File(dir, "pics").getPath()))));
        tasks.run();
        // sand's old data is gone while the others are kept, and six lines means sand was replaced
        // instead of added next to itself.
        for (String format : FORMATS) assertStarts("gta3." + format + ".dat", grass, sandHd, dirt);
        assertEquals(6, Files.readAllLines(new File(dir, "gta3.txt").toPath()).size());
    }

    @Test
    public void aRebuildStartedWhileAnotherRunsKeepsTheServiceAndReportsItsOwnResult() throws Exception {
        writeCache();
        RebuildService service = start(RebuildService.class, new Intent(app, RebuildService.class).putExtra("txt", uri("gta3.txt")).putExtra("game", "SA"));
        // This is captured before the second start, so the check below concerns the first job's
        // lock.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        List<Boolean> stopped = stoppedAtProgress(service);
        // the second cache cannot be rebuilt: a folder stands where its new .dat goes
        dir = folder.newFolder("other");
        writeCache();
        assertTrue(new File(dir, "gta3.dxt.dat.temp/x").mkdirs());
        // Same instance and start id 2, as Android delivers a second start to a running service.
        service.onStartCommand(new Intent(app, RebuildService.class).putExtra("txt", uri("gta3.txt")).putExtra("game", "SA"), 0, 2);
        tasks.run();

        // The service must never have stopped itself while either rebuild was still running.
        assertFalse(stopped.toString(), stopped.contains(true));
        assertTrue(broadcasts(300).get(0).getBooleanExtra("PARAM_SUCCESS", false));
        // Each rebuild reports its own outcome in order: the first succeeds, and the second fails
        // on its blocked temp file.
        assertFalse(broadcasts(300).get(1).getBooleanExtra("PARAM_SUCCESS", true));
        assertFalse(first.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anExportStartedWhileAnotherRunsKeepsTheServiceUntilBothEnd() throws Exception {
        // The export takes arrays of Uris and names and a save path, not the cache extras.
        Intent export = new Intent(app, TXDExportService.class).setAction("com.ixrorix.txdw.action.EXPORT")
                .putExtra("uris", new String[]{txd("cars.txd", new String[]{"wheel"}, new int[]{Color.BLUE})})
                .putExtra("names", new String[]{"cars.txd"}).putExtra("savepath", folder.newFolder("out").getPath());
        TXDExportService service = start(TXDExportService.class, export);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Delivers the same export again as start id 2 while the first is still queued.
        service.onStartCommand(export, 0, 2);
        tasks.run();

        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixrorix.txdw.multiexport".equals(intent.getAction())) statuses.add(intent.getIntExtra("PARAM_STATUS", 0));
        }
        // running, running, then idle once, when both have ended
        assertEquals(Arrays.asList(100, 100, 200), statuses);
        // The first job's wake lock must be released by the time both jobs are done.
        assertFalse(first.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDeleteOrImportStartedWhileAnotherRunsReadsTheCacheAfresh() throws Exception {
        writeCache();
        // n=4 is dirt; the second start's n=1 is sand_hd.
        DeleteService service = start(DeleteService.class, cacheIntent(DeleteService.class).putExtra("n", 4));
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        List<Boolean> stopped = stoppedAtProgress(service);
        service.onStartCommand(cacheIntent(DeleteService.class).putExtra("n", 1), 0, 2);
        tasks.run();
        // Both deletions apply, so the second delete must work on the files as the first left
        // them.
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"moss\" \"affiliate=grass\"",
                "\"sand\" width=8 height=8 img=a3");
        assertFalse(stopped.toString(), stopped.contains(true));
        assertFalse(first.isHeld());

        Intent leaf = cacheIntent(ImportService.class).putExtra("dxt", "1").putExtra("etc", "1")
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(png("a", "leaf.png", Color.GREEN))));
        ImportService importService = start(ImportService.class, leaf);
        stopped = stoppedAtProgress(importService);
        // A copy of the first import intent whose paths are replaced by stone.png only.
        importService.onStartCommand(new Intent(leaf).putStringArrayListExtra("paths",
                new ArrayList<>(Arrays.asList(png("b", "stone.png", Color.GRAY)))), 0, 2);
        tasks.run();
        List<String> txt = Files.readAllLines(new File(dir, "gta3.txt").toPath());
        // After the deletes the txt had four lines, so leaf at index 4 and stone at index 5 show
        // that both imports were appended in order.
        assertEquals(6, txt.size());
        assertTrue(txt.get(4), txt.get(4).startsWith("\"leaf\" "));
        assertTrue(txt.get(5), txt.get(5).startsWith("\"stone\" "));
        assertFalse(stopped.toString(), stopped.contains(true));
    }
}
