/*
 * Checks the operations history screen against entries stored in the app's Room database: the
 * listing, the details dialog with its per-texture results, and delete-all after a confirming
 * question. A second test binds one adapter row twice to see that the error view of an earlier
 * item does not stay on a later one.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.adapter.HistoryTextureAdapter;
import com.ixrorix.txdw.texture.ArchiveEntry;
import com.ixrorix.txdw.texture.DeleteResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OperationsHistoryActivityTest {

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so about five
     * seconds at most, then fails if the condition still does not hold; this lets work that ends
     * off the test thread reach the views.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void historyIsListedDetailedAndDeletedAfterTheQuestion() throws Exception {
        TXD_Tool app = TXD_Tool.getInstance();
        // Room refuses queries on the main thread, as the services write from their own threads.
        Thread writer = new Thread(() -> {
            app.getDatabase().historyDao().insert(new ArchiveEntry("/sdcard/gta3.txt", 1, 0,
                    Arrays.asList(new DeleteResult("road", 0), new DeleteResult("wall", 5))));
            app.getDatabase().historyDao().insert(new ArchiveEntry("/sdcard/gta_int.txt", 0, 1,
                    Collections.singletonList(new DeleteResult("door", 0))));
        });
        writer.start();
        // join makes sure both entries are stored before the screen is built.
        writer.join();
        OperationsHistoryActivity activity = Robolectric.buildActivity(OperationsHistoryActivity.class,
                new Intent(app, OperationsHistoryActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.historylist);
        waitFor(() -> list.getChildCount() == 2);
        // The entry inserted last is listed first.
        assertEquals("/sdcard/gta_int.txt", text(list.getChildAt(0), R.id.path));

        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("/sdcard/gta3.txt", text(details.getWindow().getDecorView(), R.id.path));
        // Row 1 is the gta3.txt entry; its dialog shows the delete type and the warning status.
        assertEquals(app.getString(R.string.channeldelete), text(details.getWindow().getDecorView(), R.id.type));
        assertEquals(app.getString(R.string.warning), text(details.getWindow().getDecorView(), R.id.status));
        RecyclerView results = details.findViewById(R.id.results);
        waitFor(() -> results.getChildCount() == 2);
        assertEquals("road", text(results.getChildAt(0), R.id.name));
        assertEquals(View.GONE, results.getChildAt(0).findViewById(R.id.error).getVisibility());
        assertEquals("wall", text(results.getChildAt(1), R.id.name));
        // A result with code 0 hides its error view, while code 5 shows the errormemory text.
        assertEquals(app.getString(R.string.errormemory), text(results.getChildAt(1), R.id.error));
        details.dismiss();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.deleteall, 0);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.deleteallhistory) + "?", text(question.getWindow().getDecorView(), R.id.alertTitle));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list empties once the deletion has finished.
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void aReusedResultRowShowsNoErrorOfTheRowBefore() {
        HistoryTextureAdapter adapter = new HistoryTextureAdapter(TXD_Tool.getInstance(), 0);
        adapter.replaceItems(Arrays.asList(new DeleteResult("wall", 5), new DeleteResult("road", 0)));
        HistoryTextureAdapter.HistoryTextureViewHolder row = adapter.onCreateViewHolder(new FrameLayout(TXD_Tool.getInstance()), 0);
        // Binding wall, with error code 5, then road, with code 0, into the same holder mimics a
        // reused row; the error view must end up hidden.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.error).getVisibility());
    }
}
