/*
 * Runs the go pro flow end to end: MainActivity's drawer item starts BillerActivity, which talks
 * to the billing service registered through StoreBilling and finishes with a toast. Three cases
 * are covered: no billing service at all, a service whose buy request goes unpaid, and a service
 * that reports the pro purchase, which sets purchaseFlag and restarts MainActivity without the go
 * pro item or ads. The purchase set with InAppBillingService.setPurchased is static, so unpaid()
 * clears it after each test.
 */
package com.obmeren.iab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.camcameradoc.scanner.R;
import com.android.vending.billing.InAppBillingService;
import com.google.android.material.navigation.NavigationView;
import com.obmeren.activities.MainActivity;
import com.obmeren.utils.AppConstants;
import com.obmeren.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Go pro: the purchase flow against the store's billing service, started from the drawer's go pro item. */
@RunWith(RobolectricTestRunner.class)
public class BillerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        // Passing null clears the purchase the paid test sets, so it cannot carry over into later
        // tests.
        InAppBillingService.setPurchased(null);
    }

    private static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The drawer's go pro item, then the screen it starts, run until it closes. */
    private Activity goPro() throws InterruptedException {
        // MainActivity starts from the launcher intent with both permissions already granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        MainActivity main = main(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_go_pro, 0);
        // The intent the drawer item started is replayed into a new BillerActivity.
        Activity biller = Robolectric.buildActivity(BillerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The library binds the service and loads the purchases on a background thread.
        for (int i = 0; i < 200 && !biller.isFinishing(); i++) {
            // Each pass runs the callbacks posted to the main thread; the loop stops as soon as
            // the screen finishes or after 200 passes of 10 ms, about two seconds.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Every case covered here must end with the screen finishing.
        assertTrue(biller.isFinishing());
        return biller;
    }

    private boolean purchased() {
        // Reads false when the flag is absent, so the unpaid tests pass only if the flow never
        // stored true.
        return PreferencesUtil.getPreferences(app).getBoolean(AppConstants.purchaseFlag, false);
    }

    @Test
    public void withoutTheStoreTheBillingErrorShowsAndTheScreenCloses() throws Exception {
        goPro();
        // Without StoreBilling.install nothing answers the bind, and the screen must show
        // iab_error.
        assertEquals(app.getString(R.string.iab_error), ShadowToast.getTextOfLatestToast());
        assertFalse(purchased());
    }

    @Test
    public void unpaidThePurchaseOfTheProProductIsCancelled() throws Exception {
        String[] asked = new String[1];
        // The override records the product id that was asked for, then answers as the service
        // does.
        StoreBilling.install(app, new InAppBillingService() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                asked[0] = sku;
                return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
        });
        Activity biller = goPro();
        // The buy request must name the pro product.
        assertEquals("com.rapidscanner.pro", asked[0]);
        assertEquals(app.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(purchased());
        // A cancelled purchase must start no other screen.
        assertNull(shadowOf(biller).getNextStartedActivity());
    }

    @Test
    public void paidUnlocksAndTheMainScreenRestartsProWithoutAds() throws Exception {
        // Marks the pro product as bought before the service is installed and the flow runs.
        InAppBillingService.setPurchased("com.rapidscanner.pro");
        StoreBilling.install(app, new InAppBillingService());
        Intent restart = shadowOf(goPro()).getNextStartedActivity();
        assertEquals(app.getString(R.string.unlock_message), ShadowToast.getTextOfLatestToast());
        assertTrue(purchased());
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // getFlags must equal exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity main = main(restart);
        // The new MainActivity reads the stored flag, so its drawer has no go pro item and the ads
        // layout is gone.
        assertNull(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_go_pro));
        assertEquals(View.GONE, main.findViewById(R.id.adsLayout).getVisibility());
    }
}
