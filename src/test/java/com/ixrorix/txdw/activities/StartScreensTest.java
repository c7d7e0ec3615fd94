/*
 * Exercises two start screens under Robolectric. The first test checks that closing the event
 * screen finishes it and marks "update2" as seen in the default preferences. The second test
 * checks that the about screen shows the device's ANDROID_ID, copies it to the clipboard, opens
 * the licence and notice dialogs, and survives a privacy tap that no activity can handle.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void eventScreenMarksTheUpdateSeenWhenClosed() {
        ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class).setup();
        EventActivity activity = controller.get();
        activity.findViewById(R.id.okbutton).performClick();
        assertTrue(activity.isFinishing());
        // The preference is checked only after pause, stop and destroy, so the test passes whether
        // the flag is written on the click or during teardown.
        controller.pause().stop().destroy();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("update2", false));
    }

    @Test
    public void aboutScreenShowsTheLicenceAndCopiesTheDeviceId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric keeps Settings.Secure in memory, so the value written here is the one
        // AboutActivity reads as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c");
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("5a1e0c", ((TextView) activity.findViewById(R.id.aboutid)).getText().toString());
        // The click goes to the row container, not to the text view, so the copy handler is
        // expected on aboutidroot.
        activity.findViewById(R.id.aboutidroot).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5a1e0c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.about5root).performClick();
        // getLatestDialog returns the most recently shown dialog, so each lookup reads the dialog
        // opened by the click just before it.
        TextView licence = ShadowDialog.getLatestDialog().findViewById(R.id.licensetext);
        assertTrue(licence.getText().toString().startsWith("End user licence agreement"));
        activity.findViewById(R.id.about6root).performClick();
        TextView lastNotice = ShadowDialog.getLatestDialog().findViewById(R.id.osl11);
        // available() on the raw resource gives its byte count, and the notice text must be
        // exactly that long.
        assertEquals(activity.getResources().openRawResource(R.raw.fastc).available(), lastNotice.getText().length());

        // No app opens the privacy row's empty address; the tap must not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.about7root).performClick();
    }
}
