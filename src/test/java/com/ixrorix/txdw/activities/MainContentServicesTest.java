/*
 * Drives the main texture screen of an SA cache under Robolectric through import, delete of marked
 * textures, rebuild and cancel, each carried out by a service. setUp writes the cache into a
 * temporary folder, open shows the screen on it, and each test acts through menus and dialogs. It
 * then hands the service intent the screen started to runStartedService, which runs that service
 * and the queued tasks. The assertions read gta3.txt and the cache files back from disk and
 * compare them, and the rows the list shows, with what the action should leave.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.CacheFixture.SA;
import static com.ixrorix.txdw.CacheFixture.entry;
import static com.ixrorix.txdw.CacheFixture.join;
import static com.ixrorix.txdw.CacheFixture.toc;
import static com.ixrorix.txdw.CacheFixture.write;
import static com.ixrorix.txdw.CacheFixture.writeLines;
import static com.ixrorix.txdw.activities.MainContentActivityTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.QueuedTasks;
import com.ixrorix.txdw.services.DeleteService;
import com.ixrorix.txdw.services.ImportService;
import com.ixrorix.txdw.services.RebuildService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The main screen's import, delete of marked textures, rebuild and cancel, run through the services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainContentServicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created in setUp before any screen exists; its run() is called after the screen opens and
     * after each service, before anything is asserted.
     */
    private QueuedTasks tasks;
    private File dir;
    /**
     * Raw cache entries of the four textures, kept as fields because tests compare file bytes
     * against them and against joins of them.
     */
    private byte[] grass, sand, dirt, stone;
    private MainContentActivity activity;

    /** An SA cache gta3.txt of grass, sand, dirt and stone in dxt, with unc.tmb, open on the main screen. */
    @Before
    public void setUp() throws Exception {
        tasks = new QueuedTasks();
        dir = folder.getRoot();
        grass = entry("grass", SA, 40, 1);
        sand = entry("sand", SA, 32, 2);
        dirt = entry("dirt", SA, 8, 3);
        stone = entry("stone", SA, 16, 4);
        writeLines(dir, "gta3.txt", "cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"sand\" width=8 height=8 img=a2", "\"dirt\" width=8 height=8 img=a3", "\"stone\" width=8 height=8 img=a4");
        // Start offsets of sand, dirt and stone in gta3.dxt.dat, each the sum of the lengths
        // before it; with grass 10 bytes and sand 12, for example, sand would start at 10 and dirt
        // at 22.
        int s = grass.length, d = s + sand.length, t = d + dirt.length;
        write(dir, "gta3.dxt.dat", grass, sand, dirt, stone);
        // The toc gets the total data length first, then the start offset of each of the four
        // entries, with grass at 0.
        write(dir, "gta3.dxt.toc", toc(t + stone.length, 0, s, d, t));
        write(dir, "gta3.dxt.tmb", grass, sand, dirt, stone);
        write(dir, "gta3.unc.tmb", grass, sand, dirt, stone);
    }

    private void open() throws Exception {
        // commit stores the flag synchronously, so it is in place before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("update2", true).commit();
        // Each cache file goes in as a file Uri string under its own key, with the txt name and
        // the game beside them.
        Intent extras = new Intent().putExtra("txt", uri("gta3.txt")).putExtra("txtname", "gta3.txt").putExtra("game", "SA")
                .putExtra("dxtdat", uri("gta3.dxt.dat")).putExtra("dxttmb", uri("gta3.dxt.tmb"))
                .putExtra("dxttoc", uri("gta3.dxt.toc")).putExtra("unctmb", uri("gta3.unc.tmb"));
        activity = Robolectric.buildActivity(MainContentActivity.class, extras).setup().get();
        // Runs what the tasks queue holds once the screen is set up, before any test acts on it.
        tasks.run();
    }

    private String uri(String name) {
        return Uri.fromFile(new File(dir, name)).toString();
    }

    /** The service the screen started last, started here and run to its end, which reloads the list. */
    private void runStartedService(Class<? extends android.app.Service> service) throws Exception {
        // getNextStartedService takes the intent off the shadow's list, and the class check fails
        // the test if the screen started some other service.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // binding it listed the intent once more
        shadowOf(activity).clearStartedServices();
        // Runs the service with the screen's own intent; tasks.run() then lets the work that
        // follows finish, after which the service panel must be hidden again.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        tasks.run();
        assertEquals(View.GONE, activity.findViewById(R.id.servicepanel).getVisibility());
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog or a service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> txt() throws Exception {
        return Files.readAllLines(new File(dir, "gta3.txt").toPath());
    }

    /** Picks the pictures leaf.png and sand.png (8x8, one colour) in ChooseImageActivity. */
    private void choosePictures() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.mainmenu_importimages);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseImageActivity.class.getName(), chooser.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("image0", png("leaf.png", Color.GREEN)).putExtra("image1", png("sand.png", Color.YELLOW)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String png(String name, int colour) throws Exception {
        // A fresh folder for each picture keeps same-named files apart between calls.
        File file = new File(folder.newFolder(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void chosenPicturesAreImportedWithTheDialogsOptionsAndListed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("intmipmaps", "2").putString("dxt", "3").commit();
        open();
        choosePictures();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.importtype)).setSelection(4);
        dialog.findViewById(R.id.importsibling).performClick();
        ((EditText) dialog.findViewById(R.id.importsibname)).setText("hd");
        clickOk();
        // peek leaves the intent in the list, so runStartedService can still take it and check its
        // class.
        Intent started = shadowOf(activity).peekNextStartedService();
        assertFalse(started.getBooleanExtra("mipmaps", true));
        assertEquals("3", started.getStringExtra("dxt"));
        assertEquals("2", started.getStringExtra("etc"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.servicepanel).getVisibility());
        runStartedService(ImportService.class);

        // sand.png meets sand, so it is kept beside it as sand_hd
        List<String> lines = txt();
        // The existing sand line gains hassibling=1 and the new lines are appended after stone at
        // indexes 5 and 6; their img value is not fixed, so only the prefix is checked.
        assertEquals("\"sand\" width=8 height=8 img=a2 hassibling=1", lines.get(2));
        assertTrue(lines.get(5), lines.get(5).startsWith("\"leaf\" width=8 height=8 img="));
        assertTrue(lines.get(6), lines.get(6).startsWith("\"sand_hd\" width=8 height=8 img="));
        assertEquals(Arrays.asList("grass", "sand", "dirt", "stone", "leaf", "sand_hd"), rows(activity));
        // Expected toc size is 4 + 4 * 6 = 28 bytes: a four-byte head plus four bytes for each of
        // the six textures now listed.
        assertEquals(4 + 4 * 6, new File(dir, "gta3.dxt.toc").length());

        // the textures of TXD files picked go to ImportService as Uri strings and names
        shadowOf(activity).clickMenuItem(R.id.mainmenu_importtxd);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("txd", picker.getStringExtra("EXTENSION_KEY"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("file0", "content://x/cars.txd").putExtra("name0", "cars.txd"));
        shadowOf(Looper.getMainLooper()).idle();
        // The confirming click starts ImportService for the TXD; its intent is only read here and
        // the service is not run.
        clickOk();
        Intent txd = shadowOf(activity).getNextStartedService();
        assertTrue(txd.getBooleanExtra("istxd", false));
        assertEquals(Arrays.asList("content://x/cars.txd"), txd.getStringArrayListExtra("paths"));
        assertEquals(Arrays.asList("cars.txd"), txd.getStringArrayListExtra("names"));
    }

    /** Long-presses the row, laid out afresh as the marks change the list. */
    private void longPress(int row) {
        // Calling rows first lays the list out, so the child fetched reflects the current marks.
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.texturelist)).getChildAt(row).findViewById(R.id.textureroot).performLongClick();
    }

    @Test
    public void oneAndThenTwoMarkedTexturesAreDeleted() throws Exception {
        open();
        // Marks sand, the second row.
        longPress(1);
        rows(activity);
        View marked = ((RecyclerView) activity.findViewById(R.id.texturelist)).getChildAt(1);
        // A marked row's background is the Gray colour resource.
        assertEquals(activity.getColor(R.color.Gray), ((ColorDrawable) marked.getBackground()).getColor());
        shadowOf(activity).clickMenuItem(R.id.mainmenu_deletemarked);
        clickOk();
        runStartedService(DeleteService.class);
        assertEquals(Arrays.asList("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"dirt\" width=8 height=8 img=a3", "\"stone\" width=8 height=8 img=a4"), txt());
        assertEquals(Arrays.asList("grass", "dirt", "stone"), rows(activity));

        // a second long press unmarks
        longPress(0);
        longPress(1);
        longPress(2);
        longPress(1);
        shadowOf(activity).clickMenuItem(R.id.mainmenu_deletemarked);
        clickOk();
        runStartedService(DeleteService.class);
        assertEquals(Arrays.asList("cat0 \"roads\"", "\"dirt\" width=8 height=8 img=a3"), txt());
        assertEquals(Arrays.asList("dirt"), rows(activity));
        // Only dirt's bytes are left in gta3.dxt.dat once grass, sand and stone are gone.
        assertArrayEquals(dirt, Files.readAllBytes(new File(dir, "gta3.dxt.dat").toPath()));
    }

    @Test
    public void aRebuildDropsATextureWithoutData() throws Exception {
        // Rewrites gta3.dxt.dat without stone while the toc still lists four entries, so stone has
        // no data.
        write(dir, "gta3.dxt.dat", grass, sand, dirt);
        open();
        shadowOf(activity).clickMenuItem(R.id.mainmenu_rebuild);
        // A rebuild shows no cancel button, while an import does.
        assertEquals(View.GONE, activity.findViewById(R.id.servicecancel).getVisibility());
        runStartedService(RebuildService.class);
        assertEquals(Arrays.asList("cat0 \"roads\"", "\"grass\" width=8 height=8 img=a1",
                "\"sand\" width=8 height=8 img=a2", "\"dirt\" width=8 height=8 img=a3"), txt());
        // The rebuilt unc.tmb holds just the three surviving entries back to back.
        assertArrayEquals(join(grass, sand, dirt), Files.readAllBytes(new File(dir, "gta3.unc.tmb").toPath()));
        assertEquals(Arrays.asList("grass", "sand", "dirt"), rows(activity));
    }

    @Test
    public void cancelEndsTheImport() throws Exception {
        open();
        choosePictures();
        // the screen binds the service it starts and cancels through the binder
        ImportService service = Robolectric.buildService(ImportService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ImportService.class), service.onBind(null));
        clickOk();
        // onStartCommand is called directly with the screen's intent, and the cancel click follows
        // before tasks.run().
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 1);
        activity.findViewById(R.id.servicecancel).performClick();
        tasks.run();
        // The cancel must stop the service, hide the panel and leave gta3.txt at its five lines
        // and the list at its four textures, with nothing imported.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.GONE, activity.findViewById(R.id.servicepanel).getVisibility());
        assertEquals(5, txt().size());
        assertEquals(Arrays.asList("grass", "sand", "dirt", "stone"), rows(activity));
    }
}
