/*
 * Exports two TXD archives to PNG files through MultipleTXDExport and TXDExportService, and checks
 * that a second start carrying the screen's status request does not stop the service while its
 * work is pending. AsyncTask work is held in a list so the test decides when the export runs; the
 * screen's states and the written pixels are checked after that.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.TXDViewActivityTest.BLUE;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.GREEN;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.confirm;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.pixel;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.texture;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.writeTxd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.services.TXDExportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultipleTXDExportTest {

    @Test
    public void exportsTwoTxdsThroughTheServiceWhichAStatusRequestLeavesRunning() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // From here on every AsyncTask is only queued in background, not run, until the test runs
        // the list itself.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Application app = RuntimeEnvironment.getApplication();
        File out = TXDViewActivityTest.outputFolder();
        Uri first = writeTxd("cars.txd", texture("grass", 0x0500, GREEN));
        Uri second = writeTxd("hud.txd", texture("stone", 0x0500, BLUE));
        MultipleTXDExport screen = Robolectric.buildActivity(MultipleTXDExport.class).setup().get();
        // The service start the screen makes as it is created; this intent is sent again later as
        // the status request.
        Intent status = shadowOf(app).getNextStartedService();

        screen.findViewById(R.id.selecttxdbutton).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("file0", first.toString()).putExtra("name0", "cars.txd")
                .putExtra("file1", second.toString()).putExtra("name1", "hud.txd"));
        screen.findViewById(R.id.selectfolderbutton).performClick();
        confirm();
        // With subfolders on, each TXD's textures go in a folder named after it, as the paths
        // cars/grass.png and hud/stone.png show.
        screen.findViewById(R.id.subfolders).performClick();
        screen.findViewById(R.id.performbutton).performClick();

        // The export intent is the next service start after the one kept as status, and it is run
        // at once with startId 1.
        ServiceController<TXDExportService> service = Robolectric.buildService(TXDExportService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.runningstate).getVisibility());
        // startId 2 with the status intent while the export still waits in background; the service
        // must keep running.
        service.withIntent(status).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // Running the held tasks and idling the looper finishes the export, after which the
        // service stops itself and the stopped state shows.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stoppedstate).getVisibility());
        assertEquals(GREEN, pixel(new File(out, "With alpha/cars/grass.png")));
        assertEquals(BLUE, pixel(new File(out, "With alpha/hud/stone.png")));
    }
}
