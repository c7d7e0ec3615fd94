/*
 * Tests the file picker screens, the image, archive, cache file and multi-file choosers, under
 * Robolectric with external storage mounted. A test builds a folder tree in a temporary folder,
 * stores it as the start folder under the screen's preference key, and opens the screen with
 * start. It then finds rows by their label with row, clicks or long-clicks them, and reads the
 * returned intent with result. Some tests also check that the folder the choice was made in is
 * saved back under the same preference key.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.QueuedTasks;
import com.ixrorix.txdw.glide.TxdRequestManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context app;

    @Before
    public void mountStorage() {
        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted before each test; the unmounted test changes it only after the
        // screen is up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private File folder(String name, String... files) throws IOException {
        File dir = tmp.newFolder(name);
        for (String f : files) {
            // Names ending in / are made as subfolders and the rest as empty files; assertTrue
            // fails the test if any already exists or cannot be made.
            assertTrue(f.endsWith("/") ? new File(dir, f).mkdir() : new File(dir, f).createNewFile());
        }
        return dir;
    }

    private <T extends Activity> T start(Class<T> screen, String prefKey, File startDir, String fileKey) {
        // commit stores the start folder synchronously before the screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(prefKey, startDir.getAbsolutePath()).commit();
        Intent intent = new Intent(app, screen);
        // FILE_KEY is set only when given; null starts the screen with no such extra.
        if (fileKey != null) intent.putExtra("FILE_KEY", fileKey);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row of the list whose text view shows the label, after the list has been laid out. */
    private static View row(Activity activity, int listId, String label) {
        RecyclerView list = activity.findViewById(listId);
        // Polls up to 300 rounds of looper idling and 10 ms sleeps, about three seconds, so a
        // listing filled in later is still found; fails with the label if no laid-out row shows
        // it.
        for (int wait = 0; wait < 300; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (hasText(list.getChildAt(i), label)) return list.getChildAt(i);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static boolean hasText(View view, String text) {
        // Searches the view tree depth-first for a TextView whose text equals the label exactly,
        // so case and extension must match.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item must be visible before it is triggered, so a hidden action fails the test.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static Intent result(Activity activity) {
        // The screen must be finishing with RESULT_OK; the data intent is returned for the test to
        // read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void imagesAndAFolderAreMarkedAndReturnedWithThumbnails() throws IOException {
        File dir = folder("pics", "b.jpg", "a.PNG", "notes.txt", "more/");
        ChooseImageActivity activity = start(ChooseImageActivity.class, "chooseimage", dir, null);

        // A click on a picture and a long-click on a folder both mark the entry.
        row(activity, R.id.listimages, "a.PNG").performClick();
        row(activity, R.id.listimages, "more").performLongClick();
        assertNotNull(row(activity, R.id.listimages, "b.jpg"));
        RecyclerView list = activity.findViewById(R.id.listimages);
        // Three rows, a.PNG, more and b.jpg, so notes.txt is not shown while the upper-case PNG
        // extension still counts as an image.
        assertEquals(3, list.getChildCount());
        assertTrue(Glide.with(activity) instanceof TxdRequestManager);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's thumbnail view must carry a Glide request under Glide's custom view
            // target tag, so a load was started for it.
            Object request = list.getChildAt(i).findViewById(R.id.imagetmb).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            assertTrue(request instanceof Request);
        }
        menu(activity, R.id.addimages);

        Intent data = result(activity);
        // The folder comes back as image0 though it was marked after a.PNG, so the result order is
        // not the order of marking; no image2 means only the two marked entries return.
        assertEquals(new File(dir, "more").getAbsolutePath(), data.getStringExtra("image0"));
        assertEquals(new File(dir, "a.PNG").getAbsolutePath(), data.getStringExtra("image1"));
        assertNull(data.getStringExtra("image2"));
        assertEquals(dir.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("chooseimage", null));
    }

    @Test
    public void theImagePickerShowsTheErrorWhenStorageIsNotMounted() throws Exception {
        QueuedTasks tasks = new QueuedTasks();
        ChooseImageActivity activity = start(ChooseImageActivity.class, "chooseimage", folder("gone"), null);
        // The storage goes away after the screen is up; tasks.run() then runs whatever was queued,
        // after which the error dialog must show.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tasks.run();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.err_readexternaklstorage), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The negative button of the error dialog finishes the screen.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTxdIsChosenAfterTheTip() throws IOException {
        File dir = folder("maps", "city.dff", "city.txd", "old/");
        // Starts in the subfolder old with FILE_KEY txd; the screen first shows a tip dialog.
        ChooseArchiveActivity activity = start(ChooseArchiveActivity.class, "choosearchive", new File(dir, "old"), "txd");

        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticking tippass before OK stores tip2 as true and closes the dialog.
        tip.findViewById(R.id.tippass).performClick();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tip.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tip2", false));
        // The up row leads to the parent folder, where the adapter holds three items.
        row(activity, R.id.listarchives, app.getString(R.string.up)).performClick();
        RecyclerView list = activity.findViewById(R.id.listarchives);
        assertEquals(3, list.getAdapter().getItemCount());
        row(activity, R.id.listarchives, "city.txd").performClick();

        assertEquals(new File(dir, "city.txd").getAbsolutePath(), result(activity).getStringExtra("WORKING_PATH"));
        // The saved folder is the one the archive was chosen in, not the start folder old.
        assertEquals(dir.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("choosearchive", null));
    }

    @Test
    public void aCacheTxtReturnsItsCacheFilesAndAFolderWithoutCacheGivesTheError() throws IOException {
        File bare = folder("bare", "gta3.txt");
        // bare holds only the txt, while sa also has the cache files, gta3.etc.dat among them.
        File sa = folder("sa", "gta3.txt", "gta3.dxt.dat", "gta3.dxt.tmb", "gta3.dxt.toc", "gta3.etc.dat", "gta3.unc.tmb");
        ChooseFileActivity activity = start(ChooseFileActivity.class, "choosefile", bare, null);

        row(activity, R.id.list, "gta3.txt").performClick();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.cantfindcache), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // With no cache beside gta3.txt the screen shows cantfindcache and stays open.
        assertFalse(activity.isFinishing());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        row(activity, R.id.list, app.getString(R.string.up)).performClick();
        row(activity, R.id.list, "sa").performClick();
        row(activity, R.id.list, "gta3.txt").performClick();

        Intent data = result(activity);
        assertEquals(Uri.fromFile(new File(sa, "gta3.txt")).toString(), data.getStringExtra("txt"));
        assertEquals("gta3.txt", data.getStringExtra("txtname"));
        assertEquals("SA", data.getStringExtra("game"));
        for (String kind : new String[]{"dxt.dat", "dxt.tmb", "dxt.toc", "unc.tmb"}) {
            // Each extra key is the kind with its dot removed: dxt.dat is read as dxtdat and
            // unc.tmb as unctmb.
            assertEquals(Uri.fromFile(new File(sa, "gta3." + kind)).toString(), data.getStringExtra(kind.replace(".", "")));
        }
        // etcdat is absent although gta3.etc.dat sits in the folder.
        assertFalse(data.hasExtra("etcdat"));
        assertEquals(sa.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("choosefile", null));
    }

    @Test
    public void twoCheckedFilesAreReturnedByTheMultiPicker() throws IOException {
        File dir = folder("txds", "a.txd", "b.txd", "c.txd", "readme.txt");
        ChooseMultipleFilesActivity activity = start(ChooseMultipleFilesActivity.class, "choosearchive", dir, "txd");

        // Only the check box of each row is clicked; a and c are checked and b is left out.
        row(activity, R.id.listabstractfiles, "a.txd").findViewById(R.id.filecheck).performClick();
        row(activity, R.id.listabstractfiles, "c.txd").findViewById(R.id.filecheck).performClick();
        menu(activity, R.id.addimages);

        Intent data = result(activity);
        // Checked files come back numbered from txd0, and txd2 is null as only two were checked.
        assertEquals(new File(dir, "a.txd").getAbsolutePath(), data.getStringExtra("txd0"));
        assertEquals(new File(dir, "c.txd").getAbsolutePath(), data.getStringExtra("txd1"));
        assertNull(data.getStringExtra("txd2"));
    }
}
