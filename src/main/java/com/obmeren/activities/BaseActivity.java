/*
 * Picks the light or dark no-action-bar theme for each screen that extends this class and calls
 * its onCreate, reading the "dark_theme" preference, which defaults to false and so to the light
 * theme.
 */
package com.obmeren.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.camcameradoc.scanner.R;
import com.obmeren.utils.PreferencesUtil;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*Theme*/
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            this.setTheme(R.style.AppTheme_DarkTheme_NoActionBar);
        } else {
            this.setTheme(R.style.AppTheme_LightTheme_NoActionBar);
        }
    }
}
