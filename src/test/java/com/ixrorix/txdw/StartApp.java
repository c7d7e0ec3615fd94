package com.ixrorix.txdw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorix.txdw.texture.OpenResult;
import com.ixrorix.txdw.texture2.IntentResolver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user would: the launcher activity the manifest names,
 * resolved through the package manager, optionally opened on a cache .txt given as the argument
 * (its extras made as for a file opened from another app). It saves a screenshot of the window and
 * prints its path and the texts shown. A start, not a test: surefire's name patterns skip it.
 *
 * <pre>mvn -B -q test-compile exec:java -Dexec.mainClass=com.ixrorix.txdw.StartApp \
 *     -Dexec.classpathScope=test -Dexec.args="[path/to/listing.txt [screenshot.png]]"</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.txt", new File(args[0]).getAbsolutePath());
        }
        System.setProperty("start.png", new File(args.length > 1 ? args[1] : "target/start.png").getAbsolutePath());
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        String txt = System.getProperty("start.txt");
        if (txt != null) {
            OpenResult opened = new IntentResolver().resolve(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(txt))));
            if (opened instanceof OpenResult.Success) {
                launch.putExtras(((OpenResult.Success) opened).getData());
            } else if (opened instanceof OpenResult.SelectCache) {
                // The game can't be told from the name: the dialog's default answer.
                launch.putExtras(((OpenResult.SelectCache) opened).getData()).putExtra("game", "SA");
            } else {
                throw new IllegalArgumentException("Not a cache listing with its cache files beside it: " + txt);
            }
        }
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // The loading runs in the background behind a progress dialog.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + screen.getName() + (txt != null ? " on " + txt : ""));
        if (next != null) {
            System.out.println("It starts over it: " + next.getComponent().getClassName());
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Texts shown:");
        printTexts(window);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
