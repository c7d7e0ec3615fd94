/*
 * Robolectric tests of how FileOpenActivity handles a file that another app hands it through a
 * VIEW intent. A .txd or .dff file is passed on to its viewer with the same Uri. A cache listing
 * .txt becomes the extras MainContentActivity reads, built from the cache files found beside it.
 * Anything else ends in an error toast. Each test creates files in a TemporaryFolder through
 * touch, opens them through open, and reads what the activity started from its shadow.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileOpenActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the file as another app would: a VIEW intent, which the manifest gives to FileOpenActivity. */
    private FileOpenActivity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
        // This fails the test if the manifest sends the intent to some other activity, so the
        // routing is tested as well as the activity itself.
        assertEquals(FileOpenActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // setup() runs create, start and resume, so whatever the activity starts or shows from
        // those callbacks is already recorded when this returns.
        return Robolectric.buildActivity(FileOpenActivity.class, view).setup().get();
    }

    private File touch(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        // createNewFile returns false for a name that already exists, so touching the same name
        // twice in one test fails it.
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void txdAndDffOpenTheirViewers() throws Exception {
        File txd = touch("cars.txd");
        // Each file gets its own activity, so getNextStartedActivity reads only what that one
        // activity started.
        Intent started = shadowOf(open(txd)).getNextStartedActivity();
        assertEquals(TXDViewActivity.class.getName(), started.getComponent().getClassName());
        // Both viewers get the same custom action, with the opened file's Uri as the data.
        assertEquals("com.ixrorix.txdw.action.OPEN", started.getAction());
        assertEquals(Uri.fromFile(txd), started.getData());

        File dff = touch("car.dff");
        started = shadowOf(open(dff)).getNextStartedActivity();
        assertEquals(DFFViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.ixrorix.txdw.action.OPEN", started.getAction());
        assertEquals(Uri.fromFile(dff), started.getData());
    }

    @Test
    public void cacheListingOpensTheMainScreenWithItsCacheAfterTheGameIsChosen() throws Exception {
        File txt = touch("menu.txt");
        // The dxt set is complete (dat, tmb, toc), the etc set lacks its .toc, and unc has only a
        // .tmb.
        for (String part : new String[]{"dxt.dat", "dxt.tmb", "dxt.toc", "etc.dat", "etc.tmb", "unc.tmb"}) {
            touch("menu." + part);
        }
        FileOpenActivity activity = open(txt);
        // menu.txt is a listing of both games, so the game is asked first.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the VC radio button and confirming lets the start go ahead; idleMainLooper runs
        // the posted work so that the started intent is recorded.
        dialog.findViewById(R.id.cache_vc).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("VC", started.getStringExtra("game"));
        // txt carries the listing's Uri as a string and txtname carries only its file name; each
        // cache file goes in an extra named format plus kind, such as dxttoc.
        assertEquals(Uri.fromFile(txt).toString(), started.getStringExtra("txt"));
        assertEquals("menu.txt", started.getStringExtra("txtname"));
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "menu.dxt.toc")).toString(), started.getStringExtra("dxttoc"));
        // The unc set has only its .tmb, and that file is still passed, as unctmb.
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "menu.unc.tmb")).toString(), started.getStringExtra("unctmb"));
        // the etc set lacks its .toc, so it is left out
        assertEquals(null, started.getStringExtra("etcdat"));
        // The activity finishes once it has started MainContentActivity.
        assertTrue(activity.isFinishing());

        // gta3.txt belongs to SA alone: no question
        touch("gta3.txt");
        touch("gta3.pvr.dat");
        touch("gta3.pvr.tmb");
        touch("gta3.pvr.toc");
        // The intent is read straight after setup, with no dialog click, which shows that no game
        // question stood in the way.
        started = shadowOf(open(new File(folder.getRoot(), "gta3.txt"))).getNextStartedActivity();
        assertEquals("SA", started.getStringExtra("game"));
        // The complete pvr set beside gta3.txt is passed as pvrdat and its siblings.
        assertEquals(Uri.fromFile(new File(folder.getRoot(), "gta3.pvr.dat")).toString(), started.getStringExtra("pvrdat"));
    }

    @Test
    public void fileItCannotUseGivesTheErrorMessage() throws Exception {
        // a listing with no cache files beside it
        FileOpenActivity activity = open(touch("hud.txt"));
        // The toast shows the unable_open_external_file string, the activity finishes, and it
        // starts nothing.
        assertEquals(activity.getString(R.string.unable_open_external_file), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
