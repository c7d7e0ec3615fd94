/*
 * Drives TXDExtractorActivity through the file picker and its two export buttons. It reuses the
 * TXD writer, output folder, dialog confirmation and pixel helpers from TXDViewActivityTest. A
 * two-texture dictionary is returned as the picker's result. The test then exports the texture
 * chosen in the spinner, then exports everything, and compares one pixel of each PNG written.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.TXDViewActivityTest.BLUE;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.GREEN;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.confirm;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.pixel;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.texture;
import static com.ixrorix.txdw.activities.TXDViewActivityTest.writeTxd;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TXDExtractorActivityTest {

    @Test
    public void exportsTheTexturePickedInTheSpinnerAndThenAll() throws Exception {
        // Runs AsyncTask background work inline on the calling thread, so loading and exporting
        // finish before the next assertion; anything they post still needs the looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Points the "savefolder" preference at files/out, so the exports land where the
        // assertions look.
        File out = TXDViewActivityTest.outputFolder();
        Uri txd = writeTxd("props.txd", texture("grass", 0x0500, GREEN), texture("stone", 0x0500, BLUE));
        TXDExtractorActivity screen = Robolectric.buildActivity(TXDExtractorActivity.class).setup().get();
        screen.findViewById(R.id.opentxd).performClick();
        // Answers the request that the open button started with RESULT_OK and the file0/name0
        // extras the screen reads, the same as a completed pick.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("file0", txd.toString()).putExtra("name0", "props.txd"));
        // The count label is the textures string, a space and the number of textures, here 2.
        assertEquals(screen.getString(R.string.textures) + " 2", ((TextView) screen.findViewById(R.id.txdtexcount)).getText().toString());

        ((Spinner) screen.findViewById(R.id.txdspinner)).setSelection(1);
        // Spinner selection callbacks are posted, so the looper is drained before exporting;
        // otherwise "grass" at index 0 would still be selected.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.exporttexture).performClick();
        confirm();
        // The status names only the exported texture, so "(stone)" proves that index 1 was used.
        assertEquals(screen.getString(R.string.texturesaved) + " (stone)", ((TextView) screen.findViewById(R.id.txdstatus)).getText().toString());
        // BLUE carries alpha 0x80, so an exact match also shows that the alpha channel survived
        // the export.
        assertEquals(BLUE, pixel(new File(out, "stone.png")));

        screen.findViewById(R.id.exportall).performClick();
        confirm();
        // Export-all writes into the "With alpha" subfolder of the save folder, and not into the
        // folder itself.
        assertEquals(GREEN, pixel(new File(out, "With alpha/grass.png")));
        assertEquals(BLUE, pixel(new File(out, "With alpha/stone.png")));
    }
}
