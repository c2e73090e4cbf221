/*
 * Returns the app's default SharedPreferences, so every screen reads and writes the same keys.
 */
package com.obmeren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preferences file, shared by every screen.
 */
public class PreferencesUtil {

    public static SharedPreferences getPreferences(Context context) {
        // The default file is tied to the app's package, so any Context of the app gives the same
        // preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
