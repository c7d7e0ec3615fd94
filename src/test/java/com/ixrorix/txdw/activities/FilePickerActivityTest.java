/*
 * Robolectric tests of FilePickerActivity, driven through its own views. Each test creates files
 * in the emulated external storage root and starts the picker with extension, access-type and
 * selection-mode extras. It then ticks rows in the RecyclerView, presses the select button and
 * reads the result the activity set. FILE mode returns file0/name0 pairs, while CACHE mode asks
 * for the game and returns the cache's extras. Select-all and a tap on a stale folder row are
 * covered as well.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    private File root;

    @Before
    public void runTasksAtOnce() {
        // Every AsyncTask runs on the calling thread, so the picker's folder listing is complete
        // once setup and one idle have returned.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Files created here show up in the picker's first listing, whose title is the
        // internalstorage string, as the last test checks.
        root = Environment.getExternalStorageDirectory();
    }

    static FilePickerActivity startPicker(String extension, String access, boolean multi) {
        // ACCESSTYPE_KEY is "FILE" or "CACHE" in these tests, and a true SELECTION_KEY allows more
        // than one file to be returned.
        Intent intent = new Intent()
                .putExtra("EXTENSION_KEY", extension).putExtra("ACCESSTYPE_KEY", access).putExtra("SELECTION_KEY", multi);
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        // Idling the main looper delivers any work the listing posted, so the rows are bound
        // before a test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Checks the row showing name, then presses the select button. */
    static void pick(FilePickerActivity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.filepickerlist);
        // The RecyclerView creates row views only after measure and layout; only rows that fit the
        // 4000-pixel height are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A name that matches no row, such as "none", ticks nothing, so select is then pressed
            // with an empty selection.
            if (((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString().equals(name)) {
                list.getChildAt(i).findViewById(R.id.filecheck).performClick();
            }
        }
        picker.findViewById(R.id.filepickerselect).performClick();
        // The idle lets the error dialog, the game question or the finish take effect before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileModeReturnsTheCheckedFileAndRefusesAnEmptySelection() throws Exception {
        File txd = new File(root, "cars.txd");
        txd.createNewFile();
        new File(root, "cars.dff").createNewFile();
        FilePickerActivity picker = startPicker("txd", "FILE", false);

        // Pressing select with nothing ticked shows a dialog with the nofileselected message and
        // leaves the picker open.
        pick(picker, "none");
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(picker.getString(R.string.nofileselected),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(picker.isFinishing());
        error.dismiss();

        pick(picker, "cars.txd");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // file0 holds the Uri string and name0 the file name; cars.dff in the same folder is not
        // returned, and file1 is absent because only one file was ticked.
        assertEquals(Uri.fromFile(txd).toString(), result.getStringExtra("file0"));
        assertEquals("cars.txd", result.getStringExtra("name0"));
        assertNull(result.getStringExtra("file1"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cacheModeReturnsTheCacheSetWithTheGameAskedForMenuTxt() throws Exception {
        // The etc set has only its .dat, and unc has only its .tmb.
        for (String name : new String[] {"menu.txt", "menu.dxt.dat", "menu.dxt.tmb", "menu.dxt.toc", "menu.etc.dat", "menu.unc.tmb"}) {
            new File(root, name).createNewFile();
        }
        FilePickerActivity picker = startPicker("txt", "CACHE", false);

        pick(picker, "menu.txt");
        AlertDialog game = (AlertDialog) ShadowDialog.getLatestDialog();
        // The game is chosen in the same way as in FileOpenActivityTest: the VC radio button, then
        // the positive button.
        game.findViewById(R.id.cache_vc).performClick();
        game.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("VC", result.getStringExtra("game"));
        assertEquals("menu.txt", result.getStringExtra("txtname"));
        assertEquals(Uri.fromFile(new File(root, "menu.txt")).toString(), result.getStringExtra("txt"));
        assertEquals(Uri.fromFile(new File(root, "menu.dxt.toc")).toString(), result.getStringExtra("dxttoc"));
        assertEquals(Uri.fromFile(new File(root, "menu.unc.tmb")).toString(), result.getStringExtra("unctmb"));
        // The incomplete etc set is left out, while the lone unc.tmb is returned.
        assertNull(result.getStringExtra("etcdat"));
    }

    @Test
    public void selectAllReturnsTheFilesButNoFolder() throws Exception {
        new File(root, "cars").mkdir();
        File txd = new File(root, "cars.txd");
        txd.createNewFile();
        FilePickerActivity picker = startPicker("txd", "FILE", true);

        // Select-all is chosen through the options menu; the result holds cars.txd as file0 and
        // nothing as file1, so the cars folder was not selected.
        shadowOf(picker).clickMenuItem(R.id.filepicker_selectall);
        picker.findViewById(R.id.filepickerselect).performClick();

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Uri.fromFile(txd).toString(), result.getStringExtra("file0"));
        assertNull(result.getStringExtra("file1"));
    }

    @Test
    public void tappingAFolderWhileTheListRefreshesIsIgnored() throws Exception {
        new File(root, "cars").mkdir();
        new File(root, "cars.txd").createNewFile();
        FilePickerActivity picker = startPicker("txd", "FILE", false);
        RecyclerView list = picker.findViewById(R.id.filepickerlist);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View folder = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.filename)).getText().toString();
            if (name.equals("cars")) folder = row;
            // Ticking the file refreshes the list, so the folder row kept by this loop is a view
            // from before the refresh.
            if (name.equals("cars.txd")) row.findViewById(R.id.filecheck).performClick(); // refreshes the list
        }

        // Tapping that stale row does not open the folder: the action bar title still reads
        // internalstorage afterwards.
        folder.findViewById(R.id.fileroot).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(picker.getString(R.string.internalstorage), picker.getSupportActionBar().getTitle().toString());
    }
}
