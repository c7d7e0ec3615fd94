/*
 * Checks the settings screen under Robolectric in two ways. The first test taps a theme in the
 * settings list and expects three results: the choice is stored, MainContentActivity is started
 * with its task cleared, and a MainContentActivity built from that intent resolves colorPrimary to
 * the expected colour. The second test hosts SettingsFragment in a bare AppCompatActivity after
 * storing a theme, and expects the theme row's summary to show the matching entry.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.ui.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void themeChosenInSettingsIsStoredAndAppliedAfterTheRestart() throws Exception {
        // setup() takes the activity through create, start and resume, so the fragment in
        // pref_container already exists when it is looked up.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ComponentName launcher = new ComponentName(settings, MainContentActivity.class);

        // Tap the theme row (second in the list) and pick the third theme, "3".
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.pref_container);
        RecyclerView list = fragment.getListView();
        // Robolectric does not lay out views by itself, so the RecyclerView has no child rows
        // until it is measured and given a 480x2000 box; without this getChildAt(1) would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.getChildAt(1).performClick();
        // The click only posts the dialog, so the main looper is drained before getLatestDialog is
        // read.
        ShadowLooper.idleMainLooper();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position argument selects the entry, so 2 picks the third theme; the view is passed
        // only because the listener receives it.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        ShadowLooper.idleMainLooper();

        // The default "2" is returned only when the key is absent, so this check also shows that
        // the value was written.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(settings).getString("theme", "2"));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        // Masks the flags so that other flags set on the intent do not affect the check.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building a new activity from the captured intent stands in for the restart, because
        // Robolectric does not launch it.
        Activity restarted = Robolectric.buildActivity(MainContentActivity.class, restart).setup().get();
        TypedValue primary = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // With resolveRefs set to true, the resolved colour int ends up in data, and it must equal
        // the SAPrimary colour resource.
        assertEquals(restarted.getResources().getColor(R.color.SAPrimary), primary.data);
    }

    @Test
    public void theSettingsListShowsItsChoicesInAScreenThatHearsNoChanges() {
        // commit() writes synchronously, so the fragment created below reads "3" when it builds
        // its preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("theme", "3").commit();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        // commitNow attaches the fragment before returning, so findPreference works on the next
        // line without idling the looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The stored value "3" is expected to map to index 2 of theme_entries, which is the text
        // the summary must show.
        assertEquals(host.getResources().getStringArray(R.array.theme_entries)[2], fragment.findPreference("theme").getSummary().toString());
    }
}
