/*
 * Registers a billing service with Robolectric's package manager and ties it to the given binder,
 * so that the billing library can resolve it and connect to it. install must run before any screen
 * that binds to the service starts.
 */
package com.obmeren.iab;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with the store: its billing service (the stand-in) found by the package manager under
 * the bind action that the billing library uses, and handed to the library when it binds.
 */
public final class StoreBilling {

    public static void install(Application app, IBinder service) {
        // The intent has to carry the action and package the library binds with, or the bind will
        // not match it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        // addServiceIfNotPresent lets install run more than once for an app without adding the
        // service twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(bind.getAction()));
        // A bindService call with an equal intent gets this component and binder in its connection
        // callback.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service);
    }
}
