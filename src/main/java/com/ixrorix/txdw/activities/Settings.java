/*
 * Hosts SettingsFragment and restarts the app when the theme, language or dark-theme preference
 * changes. onCreate records those three values, and onSettingsChanged, called through
 * SettingsListener, compares the current preferences against them. The defaults "2", "def" and
 * false are used in both places, so an unset preference never counts as a change.
 */
package com.ixrorix.txdw.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.ui.SettingsFragment;
import com.ixrorix.txdw.ui.SettingsFragment.SettingsListener;

public class Settings extends BaseActivity implements SettingsListener
{
    SharedPreferences prefs;

    String savedTheme = "";
    String savedLanguage = "";
    boolean savedDarkTheme = false;

    @Override
    public void onSettingsChanged()
    {
        String theme = prefs.getString("theme", "2");
        String language = prefs.getString("language", "def");
        boolean darkTheme = prefs.getBoolean("darktheme", false);

        // Any single difference is enough: switching theme from "2" to "6" with language and dark
        // theme unchanged still relaunches the app's launch activity with
        // FLAG_ACTIVITY_CLEAR_TASK.
        if (!theme.equals(savedTheme) || !language.equals(savedLanguage) || !(darkTheme == savedDarkTheme))
        {
            // Turns out we need to restart the app
            Context ctx = getBaseContext();
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Saved state is not passed up, and a new SettingsFragment is put into the container on
        // every creation.
        super.onCreate(null);
        setTitle(R.string.title_activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Snapshot taken once per creation and never updated later, so each comparison is against
        // the values the screen opened with.
        savedTheme = prefs.getString("theme", "2");
        savedLanguage = prefs.getString("language", "def");
        savedDarkTheme = prefs.getBoolean("darktheme", false);

        // The style is applied before setContentView so the inflated views use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getTheme().applyStyle(R.style.SettingsMaterial, true);
        else
            getTheme().applyStyle(R.style.SettingsHolo, true);
        
        setContentView(R.layout.activity_settings);

        Toolbar toolbarView = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbarView);
        setSupportActionBar(toolbarView);
        toolbarView.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Theme "6" without dark theme gets a black toolbar title.
        if (savedTheme.equals("6") && !savedDarkTheme)
            toolbarView.setTitleTextColor(getResources().getColor(R.color.Black));

        // Create new fragment and transaction
        SettingsFragment newFragment = new SettingsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Put the settings fragment into the pref_container view
        transaction.replace(R.id.pref_container, newFragment);
        transaction.commit();
    }
}
