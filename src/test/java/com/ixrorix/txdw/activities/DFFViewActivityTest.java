/*
 * Checks the DFF texture screen end to end: it builds a minimal RenderWare model in memory, writes
 * it to the app's files directory and opens it through the OPEN action. AsyncTasks run inline, and
 * the screen's list is laid out by hand and read back. A rename is then tried with a too-short
 * name, which must leave the file untouched, and then with a valid one, which must rewrite each
 * matching texture name in place without changing the file length.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DFFViewActivityTest {

    /** A RenderWare chunk: type, size, version, then its body. */
    static byte[] chunk(int type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        // The size field counts only the body, not the 12-byte header: chunk(0x03) with no parts
        // is 12 bytes long and declares size 0.
        return ByteBuffer.allocate(12 + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(body.size()).putInt(0x1803FFFF).put(body.toByteArray()).array();
    }

    /** A material whose texture chunk holds its name and an empty mask, each padded to 4 bytes. */
    static byte[] material(String name) {
        // The padding always adds at least one zero byte: "wheel" (5 bytes) gets (5/4+1)*4 = 8
        // bytes, and "body" (4 bytes) also gets 8.
        return chunk(0x07, chunk(0x01, new byte[28]), chunk(0x06, chunk(0x01, new byte[4]),
                chunk(0x02, Arrays.copyOf(name.getBytes(), (name.length() / 4 + 1) * 4)), chunk(0x02, new byte[4]),
                chunk(0x03)));
    }

    static byte[] dff() {
        // Three materials, two of them named wheel, so the list must show each name once.
        return chunk(0x10, chunk(0x01, new byte[12]), chunk(0x0E, new byte[8]),
                chunk(0x1A, chunk(0x01, new byte[4]), chunk(0x0F, chunk(0x01, new byte[40]),
                        chunk(0x08, chunk(0x01, new byte[12]), material("wheel"), material("body"), material("wheel")))));
    }

    @Test
    public void listsTheTextureNamesAndRenamesOneInTheFile() throws Exception {
        // Runs each AsyncTask on the calling thread, so loading and saving finish before the next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "car.dff");
        byte[] original = dff();
        Files.write(file.toPath(), original);
        Intent open = new Intent("com.ixrorix.txdw.action.OPEN", Uri.fromFile(file));
        DFFViewActivity screen = Robolectric.buildActivity(DFFViewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().dismiss();

        RecyclerView list = screen.findViewById(R.id.dfftexturelist);
        // A RecyclerView makes no child views until it is measured and laid out, so without these
        // two calls getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getChildCount());
        assertEquals("body", ((TextView) list.getChildAt(0).findViewById(R.id.dfftexturename)).getText().toString());
        assertEquals("wheel", ((TextView) list.getChildAt(1).findViewById(R.id.dfftexturename)).getText().toString());

        list.getChildAt(1).findViewById(R.id.dfftexturerename).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = rename.findViewById(R.id.editname);
        edit.setText("tyre");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The four-letter name is refused with an error on the field, the dialog stays open and
        // the file bytes stay as they were.
        assertEquals(screen.getString(R.string.invalidnamelength) + " 5 " + screen.getString(R.string.symbols),
                ((TextInputLayout) rename.findViewById(R.id.layouteditname)).getError().toString());
        assertTrue(rename.isShowing());
        assertArrayEquals(original, Files.readAllBytes(file.toPath()));

        edit.setText("tyres");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Windows-1251 maps each byte to one char, so the string length equals the file length.
        String written = new String(Files.readAllBytes(file.toPath()), "Windows-1251");
        assertEquals(original.length, written.length());
        // Three parts mean exactly two occurrences, since data lies before and after each name:
        // both wheel entries were replaced and kept their old 8 bytes.
        assertEquals(3, written.split("tyres\0\0\0").length);
        assertTrue(written.contains("body") && !written.contains("wheel"));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("tyres", ((TextView) list.getChildAt(1).findViewById(R.id.dfftexturename)).getText().toString());
    }
}
