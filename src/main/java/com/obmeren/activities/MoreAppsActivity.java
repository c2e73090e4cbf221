/*
 * Lists other apps as tappable rows and sends each tap to that app's store page. onCreate sets the
 * layout and then calls initViews. initViews sets up the toolbar and attaches one click listener
 * per row. Each listener passes a fixed package name to openAppPage. openAppPage builds the store
 * link from that name and starts a view intent.
 */
package com.obmeren.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.camcameradoc.scanner.R;

public class MoreAppsActivity extends BaseActivity {
    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getString(R.string.more_apps));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Each row's listener is tied to its layout id and carries its own hard-coded package
        // name. Adding a row needs both a layout entry and a listener here.
        findViewById(R.id.quisqueLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.quisque");
            }
        });
        findViewById(R.id.playInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.device.servicesinfo");
            }
        });
        findViewById(R.id.ringTingLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.ringting.cutter");
            }
        });
        findViewById(R.id.tapeVoiceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.tapevoice");
            }
        });
        findViewById(R.id.ragduLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.ragdo");
            }
        });
        findViewById(R.id.jHanumanCLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAppsActivity.this.openAppPage("com.jaihanumanchalisa");
            }
        });
    }

    // Opens the store page in the market app, falling back to the web store
    public void openAppPage(String name) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + name)));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.more_apps_screen);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item finishes the activity, including the Up arrow.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
