/*
 * Reads the "language" preference, returning the same context when it is "def" and otherwise a new
 * context whose configuration carries that locale.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the "language" setting to a context; "def" keeps the system's language.
 */
public final class ContextHelper {

    private ContextHelper() {
    }

    public static Context wrap(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("language", "def");
        if (language.equals("def")) {
            return context;
        }
        Locale locale = new Locale(language);
        // The JVM default locale is changed too, so code that formats with Locale.getDefault
        // follows the chosen language.
        Locale.setDefault(locale);
        // The current configuration is copied, so only the locale differs.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
