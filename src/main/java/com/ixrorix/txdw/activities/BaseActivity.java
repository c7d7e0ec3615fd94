/*
 * Applies a user-chosen color theme to every activity that extends this class. It reads the
 * "theme" string (default "2") and the "darktheme" flag (default false) from the default shared
 * preferences. attachBaseContext swaps in the context returned by ContextHelper.wrap. onCreate
 * maps the two values to a style and, on Lollipop and later, to a recents-screen color. The four
 * apply helpers are for subclasses to call on views they have built; they change something only
 * for the light variant of theme "6", where they force black text and icons, and each call rereads
 * the preferences so a changed setting is seen on the next call.
 */
package com.ixrorix.txdw.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.tabs.TabLayout;
import com.ixrorix.txdw.texture2.ContextHelper;
import com.ixrorix.txdw.texture2.MenuTinter;

/**
 * Declared abstract, so it is only used through subclasses, though it adds no abstract methods of
 * its own.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Recolors a toolbar for light theme "6": it switches the toolbar context to the
	 * MaterialToolbar style, makes the title black and tints the navigation icon black. For every
	 * other combination, including missing preferences that fall back to "2", it returns without
	 * touching the toolbar.
	 */
	protected void applyToolbarTheme(Toolbar toolbar) {
        final String themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "2");
        final boolean isDark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false);
        if (themeIndex.equals("6") && (!isDark)) {
            toolbar.getContext().setTheme(R.style.MaterialToolbar);
            // The theme reaches the icons made from now on; the title was styled at inflation.
            toolbar.setTitleTextColor(getResources().getColor(R.color.Black));
            final Drawable navigationIcon = toolbar.getNavigationIcon();
            // A toolbar without a navigation icon returns null here, so the tint step is skipped.
            if (navigationIcon != null) {
                // SRC_IN keeps the icon's shape from its alpha but replaces its colors with the
                // filter color, giving a solid black glyph.
                navigationIcon.setColorFilter(getResources().getColor(R.color.Black), PorterDuff.Mode.SRC_IN);
            }
        }
	}
	
    /**
     * For light theme "6" this sets unselected tab labels to black and the selected label to
     * VCPrimary; otherwise the tabs keep their styled colors.
     */
    protected void applyTabLayoutTheme(TabLayout tabLayout) {
        final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "2");
        final boolean isDark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false);
        if (theme.equals("6") && (!isDark)) {
            tabLayout.setTabTextColors(getResources().getColor(R.color.Black),getResources().getColor(R.color.VCPrimary));
        }
    }
	
    /**
     * Call it once the menu has its items, because the tint is handed to MenuTinter with the menu
     * as it stands at that moment; only light theme "6" is tinted, and the tint is black.
     */
    protected void applyMenuTheme(Menu menu) {
        final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "2");
        final boolean isDark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false);
        if (theme.equals("6") && (!isDark)) {
            MenuTinter.tint(this, menu, getResources().getColor(R.color.Black));
        }
    }
    /**
     * Only light theme "6" changes the text, to black; other themes leave the text view's color as
     * styled.
     */
    protected void applyTextViewTheme(TextView textview) {
        final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "2");
        final boolean isDark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false);
        if (theme.equals("6") && (!isDark)) {
            textview.setTextColor(getResources().getColor(R.color.Black));
        }
    }
	@Override
	protected void attachBaseContext(final Context context) {
        // The wrapped context becomes this activity's base context, so resources and configuration
        // read later come through it; it has to be swapped here because a base context can be
        // attached only once.
        super.attachBaseContext(ContextHelper.wrap(context));
    }
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set after the superclass call but before any subclass inflates views, so a
        // subclass must call super.onCreate before setContentView for its layout to pick up the
        // chosen style.
        super.onCreate(savedInstanceState);
        final String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "2");
        final boolean dark = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false);
        // Unknown theme values leave the default theme in place
        switch (theme) {
            // Cases "1" to "5" each pick a light or dark style by the dark flag and color the
            // recents entry with that theme's primary color, whichever way the dark flag is set.
            case "1":
                if (dark) {
                    this.setTheme(R.style.ThemeThreeDark);
                } else {
                    this.setTheme(R.style.ThemeThree);
                }
                // A TaskDescription with a null label and icon changes only the recents-screen
                // color; the API 21 check is needed because this constructor and
                // setTaskDescription do not exist on earlier versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.ThreePrimary));
                    this.setTaskDescription(taskDescription);
                }
                break;
            case "2":
                if (dark) {
                    this.setTheme(R.style.ThemeVCDark);
                } else {
                    this.setTheme(R.style.ThemeVC);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.VCPrimary));
                    this.setTaskDescription(taskDescription);
                }
                break;
            case "3":
                if (dark) {
                    this.setTheme(R.style.ThemeSADark);
                } else {
                    this.setTheme(R.style.ThemeSA);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.SAPrimary));
                    this.setTaskDescription(taskDescription);
                }
                break;
            case "4":
                if (dark) {
                    this.setTheme(R.style.ThemeFourDark);
                } else {
                    this.setTheme(R.style.ThemeFour);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.FourPrimary));
                    this.setTaskDescription(taskDescription);
                }
                break;
            case "5":
                if (dark) {
                    this.setTheme(R.style.ThemeFiveDark);
                } else {
                    this.setTheme(R.style.ThemeFive);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.FivePrimary));
                    this.setTaskDescription(taskDescription);
                }
                break;
            // Theme "6" is different: the recents color comes from the dark flag, black when dark
            // and white when light, instead of from a primary color. Example: theme "6" with
            // darktheme false gives ThemeMaterial, a white recents header, and black tints from
            // the apply helpers.
            case "6":
                if (dark) {
                    this.setTheme(R.style.ThemeMaterialDark);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.Black));
                        this.setTaskDescription(taskDescription);
                    }
                } else {
                    this.setTheme(R.style.ThemeMaterial);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.White));
                        this.setTaskDescription(taskDescription);
                    }
                }
                break;
        }
    }

}
