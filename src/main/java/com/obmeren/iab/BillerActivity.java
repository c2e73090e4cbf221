package com.obmeren.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import c.c.a.a.a.c_2;
import c.c.a.a.a.h_2;

import com.camcameradoc.scanner.R;
import com.obmeren.activities.MainActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

public class BillerActivity extends Activity {

    c_2 billing;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for which billing.a returns false fall through to the default handling.
        if (!billing.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When c_2.a(this) is false, billing is never created and stays null, which is why
        // onDestroy checks for null.
        if (!c_2.a(this)) {
            showToast(getString(R.string.iab_error));
            finish();
        } else {
            billing = new c_2(this, getString(R.string.license_key), null, new c_2.c_3() {

                @Override
                public void a(String productId, h_2 details) {
                    // Stores the purchase flag and restarts the main screen; the a() callback
                    // below repeats these steps, so keep both in step.
                    showToast(getString(R.string.unlock_message));
                    PreferencesUtil.getPreferences(BillerActivity.this).edit().putBoolean(AppConstants.purchaseFlag, true).apply();
                    startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }

                @Override
                public void b() {
                    // The purchase flow starts here with a fixed product ID.
                    billing.a(BillerActivity.this, "com.rapidscanner.pro");
                }

                @Override
                public void a(int errorCode, Throwable error) {
                    // Every error code, not only a user cancel, shows the cancelled message and
                    // closes the screen.
                    showToast(getString(R.string.purchase_cancelled));
                    finish();
                }

                @Override
                public void a() {
                    // When billing.d() is empty, nothing is unlocked and the activity stays open.
                    if (billing.d().size() > 0) {
                        showToast(getString(R.string.unlock_message));
                        PreferencesUtil.getPreferences(BillerActivity.this).edit().putBoolean(AppConstants.purchaseFlag, true).apply();
                        startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // billing is null when onCreate finished early.
        if (billing != null) {
            billing.f();
        }
        super.onDestroy();
    }

    private void showToast(String msg) {
        Toast.makeText(BillerActivity.this, msg, Toast.LENGTH_LONG).show();
    }
}
