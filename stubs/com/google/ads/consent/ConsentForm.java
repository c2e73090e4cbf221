// Stand-in for the Google ads consent SDK's ConsentForm: a plain dialog with the privacy policy's
// address and one button for each option the builder asked for. The choice goes to the listener;
// backing out reports UNKNOWN.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context)
                .setTitle("Ads consent")
                .setMessage("Privacy policy: " + builder.privacyUrl)
                .setOnCancelListener(d -> close(ConsentStatus.UNKNOWN));
        if (builder.personalized) {
            dialogBuilder.setPositiveButton("Personalized ads", (d, which) -> close(ConsentStatus.PERSONALIZED));
        }
        if (builder.nonPersonalized) {
            dialogBuilder.setNegativeButton("Non-personalized ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED));
        }
        dialog = dialogBuilder.create();
        // Loading finishes at once and onConsentFormError is never called, unlike the SDK, which
        // loads the form in a web view that can fail.
        if (builder.listener != null) {
            builder.listener.onConsentFormLoaded();
        }
    }

    public void show() {
        dialog.show();
        if (builder.listener != null) {
            builder.listener.onConsentFormOpened();
        }
    }

    private void close(ConsentStatus status) {
        if (builder.listener != null) {
            // userPrefersAdFree is always false here, since this stub offers no ad-free option.
            builder.listener.onConsentFormClosed(status, false);
        }
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
