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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.texture.ArchiveEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/** Each service started with its caller's intent on a small SA cache written here. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String[] FORMATS = {"dxt", "etc", "pvr"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;
    private byte[] grass, rock, sand, dirt;

    @Before
    public void setUp() {
        // AsyncTasks wait here until run() gives each one a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        dir = folder.getRoot();
        grass = entry("grass", SA, 40, 1);
        rock = entry("rock", SA, 24, 2);
        sand = entry("sand", SA, 32, 3);
        dirt = entry("dirt", SA, 8, 4);
    }

    /** gta3.txt with grass, rock, alias moss of grass, sand and dirt; every format's files and unc.tmb. */
    private void writeCache() throws Exception {
        writeLines(dir, "gta3.txt", "cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"rock\" width=8 height=8 img=a2", "\"moss\" \"affiliate=grass\"",
                "\"sand\" width=8 height=8 img=a3", "\"dirt\" width=8 height=8 img=a4");
        int r = grass.length, s = r + rock.length, d = s + sand.length;
        for (String format : FORMATS) {
            write(dir, "gta3." + format + ".dat", grass, rock, sand, dirt);
            write(dir, "gta3." + format + ".toc", toc(d + dirt.length, 0, r, -1, s, d));
            write(dir, "gta3." + format + ".tmb", grass, rock, sand, dirt);
        }
        write(dir, "gta3.unc.tmb", grass, rock, sand, dirt);
    }

    /** The intent the main screen sends: every file of the set as a Uri string, the txt and the game. */
    private Intent cacheIntent(Class<? extends Service> service) {
        Intent intent = new Intent(app, service);
        for (String format : FORMATS) {
            for (String kind : new String[]{"dat", "tmb", "toc"}) {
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

    /** Runs the queued AsyncTasks one by one off the main thread, then their main-thread ends. */
    private void run() throws Exception {
        do {
            Runnable task = tasks.poll();
            if (task != null) {
                Thread thread = new Thread(task);
                thread.start();
                thread.join();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!tasks.isEmpty());
    }

    private <T extends Service> T start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The history screen's query, observed until Room delivers it. */
    private List<ArchiveEntry> history() throws Exception {
        AtomicReference<List<ArchiveEntry>> rows = new AtomicReference<>();
        TXD_Tool.getInstance().getDatabase().historyDao().getAll().observeForever(rows::set);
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
            if ("com.ixrorix.txdw.progressaction".equals(intent.getAction())
                    && intent.getIntExtra("PARAM_STATUS", 0) == status) found.add(intent);
        }
        return found;
    }

    /** The intent behind the completion notification (id 1), as a tap would open it. */
    private Intent completionTap() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        return shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
    }

    private void assertFile(String name, byte[]... parts) throws Exception {
        assertArrayEquals(name, join(parts), Files.readAllBytes(new File(dir, name).toPath()));
    }

    private void assertTxt(String... lines) throws Exception {
        assertEquals(Arrays.asList(lines), Files.readAllLines(new File(dir, "gta3.txt").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void deleteOneTextureThenSeveral() throws Exception {
        writeCache();
        Intent one = cacheIntent(DeleteService.class).putExtra("n", 1).putExtra("istexture", true);
        DeleteService service = start(DeleteService.class, one);
        run();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"moss\" \"affiliate=grass\"",
                "\"sand\" width=8 height=8 img=a3", "\"dirt\" width=8 height=8 img=a4");
        int s = grass.length, d = s + sand.length;
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", grass, sand, dirt);
            assertFile("gta3." + format + ".toc", toc(d + dirt.length, 0, -1, s, d));
            assertFile("gta3." + format + ".tmb", grass, sand, dirt);
        }
        assertFile("gta3.unc.tmb", grass, sand, dirt);

        // grass goes with its alias moss
        Intent several = cacheIntent(DeleteService.class).putExtra("single", false)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("grass", "dirt")));
        start(DeleteService.class, several);
        run();
        assertTxt("cat0 \"roads\"", "\"sand\" width=8 height=8 img=a3");
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", sand);
            assertFile("gta3." + format + ".toc", toc(sand.length, 0));
            assertFile("gta3." + format + ".tmb", sand);
        }
        assertFile("gta3.unc.tmb", sand);

        // the bulk rebuild-delete writes the kept data out again
        writeCache();
        Intent rebuild = cacheIntent(DeleteService.class).putExtra("single", false).putExtra("rebuild", true)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("rock", "moss", "dirt")));
        start(DeleteService.class, rebuild);
        run();
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"sand\" width=8 height=8 img=a3");
        for (String format : FORMATS) {
            assertFile("gta3." + format + ".dat", grass, sand);
            assertFile("gta3." + format + ".toc", toc(s + sand.length, 0, s));
            assertFile("gta3." + format + ".tmb", grass, sand);
        }
        assertFile("gta3.unc.tmb", grass, sand);

        List<ArchiveEntry> rows = history();
        assertEquals(3, rows.size());
        for (ArchiveEntry row : rows) {
            assertEquals(0, row.getType());
            assertEquals(0, row.getStatus());
            assertEquals(new File(dir, "gta3.txt").getPath(), row.getPath());
        }
        assertEquals(3, rows.get(0).getResults().size());
        assertEquals(3, broadcasts(200).size());
        assertEquals(uri("gta3.txt"), broadcasts(200).get(2).getStringExtra("txt"));
        Intent tap = completionTap();
        assertTrue(tap.getBooleanExtra("reload", false));
        assertEquals(uri("gta3.dxt.dat"), tap.getStringExtra("dxtdat"));
    }

    @Test
    public void cancelEndsTheService() throws Exception {
        writeCache();
        Intent intent = cacheIntent(DeleteService.class).putExtra("single", false).putExtra("rebuild", true)
                .putStringArrayListExtra("deletenames", new ArrayList<>(Arrays.asList("rock")));
        DeleteService service = start(DeleteService.class, intent);
        ((DeleteService.DeleteBinder) service.onBind(intent)).cancel();
        run();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, broadcasts(200).size());
    }

    @Test
    public void rebuildDropsAListedTextureWithoutData() throws Exception {
        writeLines(dir, "gta3.txt", "cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"rock\" width=8 height=8 img=a2", "\"moss\" \"affiliate=grass\"");
        // rock keeps its .toc slot and thumbnails, but the .dat ends where its data would begin
        write(dir, "gta3.dxt.dat", grass);
        write(dir, "gta3.dxt.toc", toc(grass.length, 0, grass.length, -1));
        write(dir, "gta3.dxt.tmb", grass, rock);
        write(dir, "gta3.unc.tmb", grass, rock);
        write(dir, "gta3.dxt.dat.old.temp", rock);
        Intent intent = new Intent(app, RebuildService.class).putExtra("txt", uri("gta3.txt")).putExtra("game", "SA");
        RebuildService service = start(RebuildService.class, intent);
        run();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTxt("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1", "\"moss\" \"affiliate=grass\"");
        assertFile("gta3.dxt.dat", grass);
        assertFile("gta3.dxt.toc", toc(grass.length, 0, -1));
        assertFile("gta3.dxt.tmb", grass);
        assertFile("gta3.unc.tmb", grass);
        assertFalse(new File(dir, "gta3.dxt.dat.old.temp").exists());
        Intent done = broadcasts(300).get(0);
        assertTrue(done.getBooleanExtra("PARAM_SUCCESS", false));
        assertEquals(uri("gta3.dxt.toc"), done.getStringExtra("dxttoc"));
        Intent tap = completionTap();
        assertTrue(tap.getBooleanExtra("reload", false));
        assertNotNull(tap.getStringExtra("txt"));
    }
}
