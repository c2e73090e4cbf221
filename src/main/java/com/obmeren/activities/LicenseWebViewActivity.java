/*
 * Shows the bundled license page in a WebView under a toolbar with an Up button. onCreate sets the
 * layout and then calls initViews. initViews sets up the toolbar, turns on JavaScript and loads
 * the page from the app assets by URL. readAssetFile is a separate static helper that returns an
 * asset's text as one string.
 */
package com.obmeren.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.camcameradoc.scanner.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LicenseWebViewActivity extends BaseActivity {
    private WebView webView;

    /**
     * Reads the asset line by line and appends each line without its line break, so a three-line
     * file comes back as one unbroken string. An IOException from opening or reading the asset
     * goes to the caller.
     */
    public static String readAssetFile(Context context, String assetName) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
        StringBuilder sb = new StringBuilder();
        String readLine = bufferedReader.readLine();
        while (readLine != null) {
            sb.append(readLine);
            readLine = bufferedReader.readLine();
        }
        bufferedReader.close();
        return sb.toString();
    }

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Licenses");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.webView = findViewById(R.id.licenseWebView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        try {
            readAssetFile(this, "license.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The page is loaded straight from the assets folder through the android_asset file URL,
        // with JavaScript already enabled on the settings.
        this.webView.loadUrl("file:///android_asset/license.html");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.license_webview);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item closes the screen, including the Up arrow.
        finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
