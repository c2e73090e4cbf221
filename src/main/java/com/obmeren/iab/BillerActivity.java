/*
 * Runs a single in-app purchase of a fixed product. If the billing service is missing, the
 * activity shows an error and closes. Otherwise it builds a BillingProcessor whose handler starts
 * the purchase as soon as billing is initialized. A completed purchase, or a restored history that
 * owns a product, stores the purchase flag in preferences and reopens MainActivity. A billing
 * error closes the activity without unlocking anything. Activity results go to the processor
 * first, and onDestroy releases it.
 */
package com.obmeren.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.camcameradoc.scanner.R;
import com.obmeren.activities.MainActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

public class BillerActivity extends Activity {

    /**
     * Assigned only in onCreate, and read by the handler callbacks, onActivityResult and
     * onDestroy.
     */
    BillingProcessor billing;

    /**
     * The purchase screen opened by billing.purchase reports back through this callback, so the
     * result is handed to the processor before the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that billing.handleActivityResult leaves fall through to the default handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the billing service, billing is never created and stays null, which is why
        // onDestroy checks for null.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast(getString(R.string.iab_error));
            finish();
        } else {
            // The handler below drives the whole flow: initialization starts the purchase, and
            // every outcome closes the activity except a restore that finds nothing owned.
            billing = new BillingProcessor(this, getString(R.string.license_key), null, new BillingProcessor.IBillingHandler() {

                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                    // Stores the purchase flag and restarts the main screen; the restored-history callback
                    // below repeats these steps, so keep both in step.
                    showToast(getString(R.string.unlock_message));
                    // apply() writes to disk in the background but updates the in-memory
                    // preferences at once, so the main screen started next already reads true.
                    PreferencesUtil.getPreferences(BillerActivity.this).edit().putBoolean(AppConstants.purchaseFlag, true).apply();
                    startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }

                @Override
                public void onBillingInitialized() {
                    // Because this runs as soon as billing is ready, opening the activity starts
                    // the purchase with no further user step.
                    billing.purchase(BillerActivity.this, "com.rapidscanner.pro");
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    // Every error code, including a user cancel, is reported with the same
                    // cancellation message, and the flag stays unset.
                    showToast(getString(R.string.purchase_cancelled));
                    finish();
                }

                @Override
                public void onPurchaseHistoryRestored() {
                    // With no owned product, nothing is unlocked and the activity stays open.
                    if (billing.listOwnedProducts().size() > 0) {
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
        if (billing != null) {
            // Unbinds the processor from the billing service when the activity goes away.
            billing.release();
        }
        super.onDestroy();
    }

    private void showToast(String msg) {
        Toast.makeText(BillerActivity.this, msg, Toast.LENGTH_LONG).show();
    }
}
