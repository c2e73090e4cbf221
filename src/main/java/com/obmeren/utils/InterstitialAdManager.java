/*
 * Holds one static interstitial ad. loadAd creates it on the first call and requests an ad; later
 * calls reuse it and request again. A non-personalized "npa" extra is added when consent is
 * non-personalized. showIfLoaded shows only a ready ad, and release drops the listener and
 * instance so the next loadAd builds a new one.
 */
package com.obmeren.utils;

import android.content.Context;
import android.os.Bundle;

import com.camcameradoc.scanner.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {

    /**
     * Null until the first loadAd and again after release. It keeps the context passed to that
     * first call.
     */
    private static InterstitialAd interstitial;
    public static int loadedCount = 0;
    public static int adCount = 0;

    public static void loadAd(Context context) {
        // Consent is read on every call, so a change affects the next request.
        ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();

        if (interstitial == null) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getString(R.string.admob_interstitial_id));
            if (status == ConsentStatus.NON_PERSONALIZED) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestBundle());
                interstitial.loadAd(builder.build());
            } else {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // adCount counts calls to onAdOpened(); the other overrides only defer to the base
                    // class.
                    adCount++;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }
            });
        } else {
            // Reuses the existing ad and its listener, and only sends a fresh request.
            if (status == ConsentStatus.NON_PERSONALIZED) {
                AdRequest.Builder builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, createAdRequestBundle());
                interstitial.loadAd(builder.build());
            } else {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    public static void release() {
        if (interstitial != null) {
            // The listener is cleared before the reference is dropped, so callbacks from the old
            // ad no longer reach adCount.
            interstitial.setAdListener(null);
            interstitial = null;
        }
    }

    public static boolean showIfLoaded() {
        // Returns true only when isLoaded() allowed show() to be called.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }
        return false;
    }

    public static boolean isAdLoading() {
        // False when no ad has been created yet.
        return interstitial != null && interstitial.isLoading();
    }

    public static Bundle createAdRequestBundle() {
        Bundle extras = new Bundle();
        // "npa" set to "1" is the AdMob network extra that asks for non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }

}
