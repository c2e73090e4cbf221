/*
 * Shows the barcode format and decoded text passed in by the scanner screen, each after a label
 * string. It also offers a Copy action that puts the decoded text on the clipboard. onCreate sets
 * the layout and fills both text views from the intent extras. onCreateOptionsMenu adds the Copy
 * item. onOptionsItemSelected sends Up to Back and any other item to the clipboard copy.
 */
package com.obmeren.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.camcameradoc.scanner.R;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

public class QRBarDetailsActivity extends BaseActivity {
    private TextView scanCodeTypeTV;
    private TextView scanResultTV;

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbarQRD));
        getSupportActionBar().setTitle(R.string.scan_result);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.scanCodeTypeTV = findViewById(R.id.scanCodeTypeTV);
        this.scanResultTV = findViewById(R.id.scanResultTV);
        // Each label string is joined with its intent extra. If an extra is missing, the text
        // "null" appears after the label.
        this.scanCodeTypeTV.setText(getString(R.string.format_found) + getIntent().getStringExtra(AppConstants.scanCodeTypeKey));
        this.scanResultTV.setText(getString(R.string.data) + getIntent().getStringExtra(AppConstants.scanResultKey));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.qr_bar_details_screen);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both branches add the same item: id 0, order 9, shown with SHOW_AS_ACTION_ALWAYS.
        // Only the icon depends on dark_theme.
        if (PreferencesUtil.getPreferences(this).getBoolean("dark_theme", false)) {
            MenuItem item = menu.add(0, 0, 9, "Copy");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_copy_dm);
        } else {
            MenuItem item = menu.add(0, 0, 9, "Copy");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_copy);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // android.R.id.home is the Up arrow. The only other item this screen adds is Copy, so
        // every other id triggers the copy branch.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            // Copies only the raw result, without the label shown on screen. The short toast is
            // skipped while the activity is finishing.
            try {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("RapidScanner", getIntent().getStringExtra(AppConstants.scanResultKey)));
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.data_copied, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure, such as a missing clipboard service, shows a generic error toast
                // instead of crashing.
                Toast.makeText(this, getString(R.string.some_went_wrong), Toast.LENGTH_SHORT).show();
            }
        }
        // The superclass still receives the item after either branch.
        return super.onOptionsItemSelected(menuItem);
    }
}
