/*
 * Robolectric tests of editing a cache through MainContentActivity's row popups and menu:
 * renaming, adding an alias, changing properties, checking a DFF's material names, and saving a
 * texture under a new name. openCache writes a VC cache whose entries carry their name hashes. It
 * loads the cache through MainContentActivityTest's extras and helpers and lays out the rows. Each
 * test then drives a popup or dialog and checks the rewritten listing, the .dat, .tmb and .toc
 * bytes, or the rows shown. enterName serves the rename, create-alias and save-as name dialogs.
 */
package com.ixrorix.txdw.activities;

import static com.ixrorix.txdw.activities.MainContentActivityTest.clickPopupItem;
import static com.ixrorix.txdw.activities.MainContentActivityTest.idleUntilLoaded;
import static com.ixrorix.txdw.activities.MainContentActivityTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrorix.txdw.CacheFixture;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.file.CacheFile;
import com.ixrorix.txdw.texture.TextureDescriptor;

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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainContentEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 4x4 RGBA entry (VC header) whose name id is the hash of name, as the encoder writes it. */
    static byte[] entry(String name, int color) {
        // A 4x4 entry from MainContentActivityTest has its first two bytes, the short left 0
        // there, replaced with the low 16 bits of the name hash in little-endian order.
        byte[] entry = MainContentActivityTest.entry(4, color);
        int id = CacheFixture.hashName(name);
        entry[0] = (byte) id;
        entry[1] = (byte) (id >> 8);
        return entry;
    }

    /**
     * A VC cache "hud.txt": textures body (red) and Wheel (green), alias c of body, in dxt and etc,
     * each texture with its .tmb thumbnail.
     */
    MainContentActivity openCache() throws Exception {
        File dir = folder.getRoot();
        // The listing has one category, body and Wheel in cat 0, and c as an alias of body.
        CacheFixture.writeLines(dir, "hud.txt", "cat0 Interface", "\"body\" width=4 height=4 cat=0",
                "\"Wheel\" width=4 height=4 cat=0", "\"c\" \"affiliate=body\"");
        for (String format : new String[]{"dxt", "etc"}) {
            CacheFixture.write(dir, "hud." + format + ".dat", entry("body", Color.RED), entry("Wheel", Color.GREEN));
            // Both formats share one layout: length 144, body at 0, Wheel at 72, and -1 in the
            // slot of alias c.
            CacheFixture.write(dir, "hud." + format + ".toc", CacheFixture.toc(144, 0, 72, -1));
            // Each .tmb holds one CacheFixture entry for each real texture and none for the alias.
            CacheFixture.write(dir, "hud." + format + ".tmb", CacheFixture.entry("body", CacheFixture.VC, 16, 1),
                    CacheFixture.entry("Wheel", CacheFixture.VC, 16, 2));
        }
        // update2 is set so that the what's-new screen does not start over the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("update2", true).commit();
        MainContentActivity activity = Robolectric.buildActivity(MainContentActivity.class,
                MainContentActivityTest.cacheExtras(new File(dir, "hud.txt"))).setup().get();
        idleUntilLoaded();
        // rows lays out the list so that clickPopupItem can find row views.
        rows(activity);
        return activity;
    }

    File file(String name) {
        return new File(folder.getRoot(), name);
    }

    List<String> txt() throws Exception {
        return Files.readAllLines(file("hud.txt").toPath());
    }

    /** Types text into the latest rename_dialog and presses OK; returns the dialog. */
    static Dialog enterName(String text) {
        // The latest dialog is used, so this must follow directly after the action that opens the
        // name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editname)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is returned so that callers can check whether it stayed open after OK.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aRenamedTextureKeepsItsAliasAndIsStillFoundByARebuild() throws Exception {
        MainContentActivity activity = openCache();
        // Row 0 is body.
        clickPopupItem(activity, 0, "Rename");
        Dialog dialog = enterName("Wheel");
        // A name in use keeps the dialog open and changes nothing.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.nameinuse),
                ((TextInputLayout) dialog.findViewById(R.id.layouteditname)).getError().toString());
        // The same dialog is still open and now takes the free name grass.
        enterName("grass");
        idleUntilLoaded();

        // The renamed line is rewritten with an img=00000000 field, and c's affiliate now names
        // grass, so the alias follows its texture.
        assertEquals(Arrays.asList("cat0 Interface", "\"grass\" width=4 height=4 img=00000000 cat=0",
                "\"Wheel\" width=4 height=4 cat=0", "\"c\" \"affiliate=grass\""), txt());
        int id = CacheFixture.hashName("grass");
        byte[] header = {(byte) id, (byte) (id >> 8)};
        for (String format : new String[]{"dxt", "etc"}) {
            // In both formats, the first two bytes of the .dat and of the .tmb now hold grass's
            // hash, laid out as entry() writes it.
            assertArrayEquals(header, Arrays.copyOf(Files.readAllBytes(file("hud." + format + ".dat").toPath()), 2));
            assertArrayEquals(header, Arrays.copyOf(Files.readAllBytes(file("hud." + format + ".tmb").toPath()), 2));
        }
        // A fresh scan from disk with a no-op progress callback; the test requires that no texture
        // comes back marked after the rename.
        CacheFile cache = TXD_Tool.getInstance().getDataStore().scanCache(Uri.fromFile(file("hud.txt")).toString(),
                CacheFixture.VC, p -> Unit.INSTANCE);
        for (TextureDescriptor texture : cache.getTextures()) {
            assertFalse(texture.getName(), texture.isMarked());
        }
        // The list keeps its order, with the new name in body's place.
        assertEquals(List.of("grass", "Wheel", "c"), rows(activity));
    }

    @Test
    public void aNewAliasGetsItsLineAndAnAliasSlotInEachToc() throws Exception {
        MainContentActivity activity = openCache();
        // Row 1 is Wheel.
        clickPopupItem(activity, 1, "Create alias");
        enterName("tyre");
        idleUntilLoaded();

        assertEquals("\"tyre\" \"affiliate=Wheel\"", txt().get(4));
        for (String format : new String[]{"dxt", "etc"}) {
            // Each toc gains a trailing -1 slot for the alias, while its length stays 144 because
            // no data is added.
            assertArrayEquals(CacheFixture.toc(144, 0, 72, -1, -1), Files.readAllBytes(file("hud." + format + ".toc").toPath()));
        }
        assertEquals(List.of("body", "Wheel", "c", "tyre"), rows(activity));
    }

    @Test
    public void aChangedPropertyIsWrittenToTheTxt() throws Exception {
        MainContentActivity activity = openCache();
        // The Properties dialog is opened on Wheel, row 1.
        clickPopupItem(activity, 1, "Properties");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ppt_alphamode)).setText("2");
        ((Switch) dialog.findViewById(R.id.ppt_mipmode)).setChecked(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK, the test waits for the reload before reading the listing back.
        idleUntilLoaded();

        // The line keeps its width, height and cat, gains img=00000000, and records mipmode=0 from
        // the unchecked switch along with alphamode=2.
        assertEquals("\"Wheel\" width=4 height=4 img=00000000 mipmode=0 alphamode=2 cat=0", txt().get(2));
        // An alias shows only its hassibling switch.
        clickPopupItem(activity, 2, "Properties");
        // For row 2, alias c, the texture-only section of the dialog is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.ppt_textureonly).getVisibility());
    }

    @Test
    public void aCheckedDffShowsEachNameAsFoundFoundWithOtherCaseOrMissing() throws Exception {
        MainContentActivity activity = openCache();
        // The DFF is written to the app's files folder as nested chunks holding three materials:
        // wheel, body and lamp.
        File dff = new File(activity.getFilesDir(), "car.dff");
        Files.write(dff.toPath(), DFFViewActivityTest.chunk(0x10, DFFViewActivityTest.chunk(0x01, new byte[12]),
                DFFViewActivityTest.chunk(0x1A, DFFViewActivityTest.chunk(0x0F, DFFViewActivityTest.chunk(0x08,
                        DFFViewActivityTest.material("wheel"), DFFViewActivityTest.material("body"),
                        DFFViewActivityTest.material("lamp"))))));

        // The check-DFF menu item starts ChooseArchiveActivity asking for a dff file; its result
        // returns the file's path as WORKING_PATH.
        shadowOf(activity).clickMenuItem(R.id.mainmenu_checkdff);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseArchiveActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("dff", picker.getStringExtra("FILE_KEY"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("WORKING_PATH", dff.getPath()));
        shadowOf(Looper.getMainLooper()).idle();

        // The results list is the first RecyclerView in the latest dialog's view tree.
        RecyclerView list = findRecyclerView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.dffname)).getText()).append('=')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.found)).getText()).append(';');
        }
        // Each row pairs a DFF name with the texture found: wheel finds Wheel despite the
        // different case, body matches exactly, and lamp shows the dffnotfound string.
        assertEquals("wheel=Wheel;body=body;lamp=" + activity.getString(R.string.dffnotfound) + ";", shown.toString());
    }

    static RecyclerView findRecyclerView(View view) {
        // This is the same depth-first search as findList, here returning the first RecyclerView
        // or null.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecyclerView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void saveAsWritesTheTextureUnderTheChosenName() throws Exception {
        MainContentActivity activity = openCache();
        File out = folder.newFolder("out");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("savefolder", out.getPath()).commit();
        // Save as on Wheel asks for a name first, and then the dlg2 dialog fragment is confirmed.
        clickPopupItem(activity, 1, "Save as");
        enterName("mine");
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg2");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // out holds only mine.png, not Wheel.png, and its pixels are Wheel's green.
        assertEquals(List.of("mine.png"), List.of(out.list()));
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(new File(out, "mine.png").getPath()).getPixel(2, 2));
    }
}
