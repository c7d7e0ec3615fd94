/*
 * Robolectric tests of MainContentActivity on a small hand-built VC cache. writeCache writes a
 * listing plus .dat, .toc and empty .tmb files in two formats, and cacheExtras builds the extras
 * the picker would return for them. idleUntilLoaded waits for the background load, after which
 * rows reads the texture names on screen. The tests cover launching from the manifest and picking
 * a cache, filtering by category, reloading on a new intent, search with export, alias taps
 * opening the viewer, a viewer on top, and deletion through DeleteService. Native graphics mode
 * gives real bitmaps, whose decoded pixels the export test checks.
 */
package com.ixrorix.txdw.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.services.DeleteService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainContentActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** RGBA8888 entry with a VC (8-byte) header, filled with one colour. */
    static byte[] entry(int size, int color) {
        // The buffer holds 8 header bytes plus 4 per pixel, so a 4x4 entry is 8 + 64 = 72 bytes
        // and an 8x8 entry is 8 + 256 = 264; the multi-byte fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(8 + size * size * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The first short is left 0 here, and MainContentEditTest overwrites those two bytes with
        // a name hash; width and height follow as shorts.
        b.putShort((short) 0).put((byte) 1).put((byte) 20).putShort((short) size).putShort((short) size);
        for (int i = 0; i < size * size; i++) {
            // Each pixel gets the colour's red, green and blue bytes, with alpha always 255.
            b.put((byte) Color.red(color)).put((byte) Color.green(color)).put((byte) Color.blue(color)).put((byte) 255);
        }
        return b.array();
    }

    /**
     * The parts are written one after another and replace the file's contents; with no parts the
     * result is an empty file, as used for the .tmb files.
     */
    static void write(File file, byte[]... parts) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
    }

    static byte[] toc(int... ints) {
        // Each int becomes 4 little-endian bytes, in the order given.
        ByteBuffer b = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : ints) {
            b.putInt(i);
        }
        return b.array();
    }

    /**
     * A VC cache "hud.txt" with two categories, texture a (red, cat 0), texture b (green, cat 1)
     * and alias c of b. In dxt both are 4x4 (b at 72); in etc a is 8x8, so b sits at 264.
     */
    static File writeCache(File dir) throws IOException {
        // The listing uses CRLF line ends; c gives no size or category and names b through
        // affiliate=.
        write(new File(dir, "hud.txt"), ("cat0 Interface\r\ncat1 Radar\r\n\"a\" width=4 height=4 cat=0\r\n"
                + "\"b\" width=4 height=4 cat=1\r\n\"c\" \"affiliate=b\"\r\n").getBytes());
        write(new File(dir, "hud.dxt.dat"), entry(4, Color.RED), entry(4, Color.GREEN));
        // The first value equals the .dat length (72 + 72 = 144), and one value follows for each
        // listing line: a at 0, b at 72, and -1 in the slot of alias c.
        write(new File(dir, "hud.dxt.toc"), toc(144, 0, 72, -1));
        write(new File(dir, "hud.etc.dat"), entry(8, Color.RED), entry(4, Color.GREEN));
        // In etc, a is 8x8, so b starts at 264 and the length is 264 + 72 = 336.
        write(new File(dir, "hud.etc.toc"), toc(336, 0, 264, -1));
        write(new File(dir, "hud.dxt.tmb"));
        write(new File(dir, "hud.etc.tmb"));
        return new File(dir, "hud.txt");
    }

    /** The cache extras FilePickerActivity returns for the cache. */
    static Intent cacheExtras(File txt) {
        // game is always VC here; txt holds the listing's Uri string and txtname its file name.
        Intent data = new Intent().putExtra("txt", Uri.fromFile(txt).toString()).putExtra("txtname", txt.getName()).putExtra("game", "VC");
        for (String format : new String[]{"dxt", "etc"}) {
            for (String kind : new String[]{"dat", "tmb", "toc"}) {
                // This builds the six extras dxtdat through etctoc, each naming
                // hud.<format>.<kind> in the listing's folder, which matches the names writeCache
                // uses.
                data.putExtra(format + kind, Uri.fromFile(new File(txt.getParentFile(), "hud." + format + "." + kind)).toString());
            }
        }
        return data;
    }

    /** Runs the main looper until the background load has shown its result. */
    static void idleUntilLoaded() throws InterruptedException {
        // The loop polls up to 200 times with 10 ms sleeps, about two seconds in all, while the
        // latest dialog is showing. The final idle delivers whatever was posted after the dialog
        // closed.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.texturelist);
        // Exact 480x2000 specs make the RecyclerView bind its rows; only rows that fit in 2000
        // pixels are counted, which is enough for the three or four rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.texturename)).getText().toString());
        }
        return names;
    }

    ActivityController<MainContentActivity> openCacheController() throws Exception {
        // Setting update2 keeps the what's-new EventActivity from starting first, as it does in
        // the launch test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("update2", true).commit();
        ActivityController<MainContentActivity> controller = Robolectric.buildActivity(MainContentActivity.class,
                cacheExtras(writeCache(folder.getRoot()))).setup();
        idleUntilLoaded();
        return controller;
    }

    MainContentActivity openCache() throws Exception {
        return openCacheController().get();
    }

    @Test
    public void startsFromTheManifestAndListsAPickedCacheWithItsCategories() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A launcher intent scoped to the app's own package, so only this app's launcher activity
        // can resolve it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainContentActivity.class.getName(), launcher.activityInfo.name);

        MainContentActivity activity = Robolectric.buildActivity(MainContentActivity.class, launch).setup().get();
        // The what's-new screen comes first while "update2" is unset.
        assertEquals(EventActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The open menu item starts FilePickerActivity in CACHE mode, and receiveResult feeds back
        // the extras that the picker would return.
        shadowOf(activity).clickMenuItem(R.id.mainmenu_open);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("CACHE", picker.getStringExtra("ACCESSTYPE_KEY"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, cacheExtras(writeCache(folder.getRoot())));
        idleUntilLoaded();
        assertEquals(List.of("a", "b", "c"), rows(activity));

        Spinner categories = activity.findViewById(R.id.categoryspinner);
        // The spinner holds one item more than the two categories, and cat1 Radar sits at position
        // 2.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("cat1 Radar", categories.getAdapter().getItem(2));
        categories.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Category 1 holds b, and c as an alias of b.
        assertEquals(List.of("b", "c"), rows(activity));
    }

    @Test
    public void aServiceNotificationReloadsTheCacheInTheChosenCategory() throws Exception {
        ActivityController<MainContentActivity> controller = Robolectric.buildActivity(MainContentActivity.class,
                cacheExtras(writeCache(folder.getRoot()))).setup();
        idleUntilLoaded();
        ((Spinner) controller.get().findViewById(R.id.categoryspinner)).setSelection(2);
        // The chosen category must still be in force after the reload, which the final row check
        // relies on.
        shadowOf(Looper.getMainLooper()).idle();
        // What a service leaves behind: one more texture of category 1, its data in each format.
        File txt = new File(folder.getRoot(), "hud.txt");
        // The rewritten listing adds e in category 1 as its fourth texture line.
        write(txt, ("cat0 Interface\r\ncat1 Radar\r\n\"a\" width=4 height=4 cat=0\r\n\"b\" width=4 height=4 cat=1\r\n"
                + "\"c\" \"affiliate=b\"\r\n\"e\" width=4 height=4 cat=1\r\n").getBytes());
        // Each toc grows by one 72-byte entry: dxt has length 216 with e at 144, and etc has
        // length 408 with e at 336.
        write(new File(folder.getRoot(), "hud.dxt.toc"), toc(216, 0, 72, -1, 144));
        write(new File(folder.getRoot(), "hud.etc.toc"), toc(408, 0, 264, -1, 336));
        // A new intent with reload set makes the loaded activity read the cache again; category 1
        // stays selected, so b, c and e are listed.
        controller.newIntent(cacheExtras(txt).putExtra("reload", true));
        idleUntilLoaded();
        assertEquals(List.of("b", "c", "e"), rows(controller.get()));
    }

    @Test
    public void aPopupActionDuringASearchExportsTheTextureFound() throws Exception {
        MainContentActivity activity = openCache();
        File out = folder.newFolder("out");
        // savefolder sends exports into the out folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("savefolder", out.getPath()).commit();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item is expanded before the query is set; the upper-case B still matches b,
        // and alias c is not listed.
        toolbar.getMenu().findItem(R.id.mainmenu_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.mainmenu_search).getActionView()).setQuery("B", false);
        assertEquals(List.of("b"), rows(activity));

        // Row 0 is now b, the only row the search left.
        clickPopupItem(activity, 0, "Export");
        // Export opens a dialog fragment tagged dlg2, and pressing its positive button writes the
        // file.
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dlg2");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap saved = BitmapFactory.decodeFile(new File(out, "b.png").getPath());
        // The PNG holds b's green rather than a's red, and it is the only file in out.
        assertEquals(Color.GREEN, saved.getPixel(2, 2));
        assertEquals(1, out.list().length);
    }

    /** Opens the popup menu of the row and picks the item with this title. */
    static void clickPopupItem(Activity activity, int row, String title) {
        ((RecyclerView) activity.findViewById(R.id.texturelist)).getChildAt(row).findViewById(R.id.moreicon).performClick();
        // The idle lets the popup window be added before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the last window added; its list holds the menu's rows.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The popup is taken as the last window added, and its menu is the first ListView found
        // inside it.
        ListView menu = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getCount(); i++) {
            // Titles are compared with equals against the given string, so a title that is not in
            // the menu clicks nothing.
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().equals(title)) {
                // performItemClick with a null view still runs the list's item-click listener for
                // position i.
                menu.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView findList(View view) {
        // This is a depth-first search that returns the first ListView in child order, or null
        // when there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aTapOnAnAliasOpensTheViewerOnItsTextureInEachFormat() throws Exception {
        MainContentActivity activity = openCache();
        RecyclerView list = activity.findViewById(R.id.texturelist);
        // rows is called for its layout side effect, so that getChildAt(2), alias c, exists.
        rows(activity);
        list.getChildAt(2).findViewById(R.id.textureroot).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextureViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the alias's own name but b's data: offset 72 and size 72 in dxt, and
        // offset 264 (after the 8x8 a) and size 72 in etc.
        assertEquals("c", viewer.getStringExtra("texturename"));
        assertEquals("VC", viewer.getStringExtra("game"));
        assertTrue(viewer.getStringExtra("dxtfilepath").endsWith("hud.dxt.dat"));
        assertEquals(72, viewer.getIntExtra("dxtoffset", -1));
        assertEquals(72, viewer.getIntExtra("dxtsize", -1));
        assertEquals(264, viewer.getIntExtra("etcoffset", -1));
        assertEquals(72, viewer.getIntExtra("etcsize", -1));
        // The pvr and xbox paths are the string "none", because cacheExtras supplies only dxt and
        // etc.
        assertEquals("none", viewer.getStringExtra("pvrfilepath"));
        assertEquals("none", viewer.getStringExtra("xboxfilepath"));
    }

    @Test
    public void theListStaysWhenTheViewerCoversTheScreenAndIsLeft() throws Exception {
        ActivityController<MainContentActivity> controller = openCacheController();
        rows(controller.get());
        ((RecyclerView) controller.get().findViewById(R.id.texturelist)).getChildAt(0).findViewById(R.id.textureroot).performClick();
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        // The activity is paused, saves its state and is stopped, as when a full-screen activity
        // covers it; the viewer then runs its whole lifecycle and is destroyed.
        controller.pause().saveInstanceState(new Bundle()).stop();
        Robolectric.buildActivity(TextureViewActivity.class, viewer).setup().pause().stop().destroy();
        controller.restart().resume();
        // After restart and resume the same three rows are shown, with no wait for a reload.
        assertEquals(List.of("a", "b", "c"), rows(controller.get()));
    }

    @Test
    public void aDeletedTextureLeavesTheListWhenTheServiceEnds() throws Exception {
        MainContentActivity activity = openCache();
        rows(activity);
        // Delete on row 0 (texture a) asks for confirmation, and confirming starts DeleteService
        // with n set to 0.
        clickPopupItem(activity, 0, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent delete = shadowOf(activity).getNextStartedService();
        assertEquals(DeleteService.class.getName(), delete.getComponent().getClassName());
        assertEquals(0, delete.getIntExtra("n", -1));
        // Robolectric only records started services, so the service is built and started here by
        // hand.
        Robolectric.buildService(DeleteService.class, delete).create().startCommand(0, 1);
        // The loop polls up to 200 times with 10 ms sleeps while all three rows remain.
        for (int i = 0; i < 200 && rows(activity).size() == 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("b", "c"), rows(activity));
        // Only b's 72-byte entry is left in hud.dxt.dat.
        assertEquals(72, new File(folder.getRoot(), "hud.dxt.dat").length());
    }
}
