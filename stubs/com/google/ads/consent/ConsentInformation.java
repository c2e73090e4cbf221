// Stand-in for the Google ads consent SDK's ConsentInformation. The status is kept in the app's
// preferences. With no consent server, the user's location is never known, so the form applies.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ConsentInformation {
    private static final String STATUS_KEY = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on each call, unlike the SDK's single instance. All of them share the
        // default preferences, so the status agrees.
        return new ConsentInformation(context.getApplicationContext());
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString(STATUS_KEY, status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
