/*
 * Shows the about screen. onCreate sets the layout, then initViews wires the toolbar, version text
 * and licences row. That order matters because initViews finds views in the layout.
 */
package com.obmeren.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.camcameradoc.scanner.R;

/**
 * The drawer's about item: the app's name and version, and the row that opens the licences page.
 */
public class AboutActivity extends BaseActivity {

    /**
     * Must run after setContentView, since every findViewById here looks in about_screen.
     */
    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        try {
            // The version name comes from the installed package, so the text follows the built app
            // rather than a string resource.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.versionTV)).setText(getString(R.string.version) + version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, the version text keeps whatever the layout gives it.
            e.printStackTrace();
        }
        findViewById(R.id.licensesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutActivity.this, LicenseWebViewActivity.class));
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.about_screen);
        initViews();
    }

    /**
     * The up arrow, the only item, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The screen finishes first, and super still gets the item so its default handling runs
        // too.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
