/*
 * Keeps one banner AdView in a static singleton so the same view can be moved between screens.
 * Building it sizes an adaptive anchored banner to the screen width and starts loading at once.
 * The listener records the outcome in static fields and shows or hides the view's container.
 * attach re-parents the view into a container, resumes it and retries after a failed load. pause
 * hides the container and detaches the listener, and destroy removes and destroys the view.
 */
package com.obmeren.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.camcameradoc.scanner.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdManager {

    private static BannerAdManager instance;
    private AdView adView;
    /**
     * Set false by pause and true by attach. The listener only changes container visibility while
     * this is true.
     */
    private boolean visible = true;
    private static boolean adLoaded;
    /**
     * 0 means no load result yet, 1 means loaded, 2 means failed. Being static, it keeps its value
     * across clearInstance.
     */
    private static int adState;
    private static AdRequest adRequest;

    private final AdListener listener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adLoaded = false;
            adState = 2;
            // Hides the parent container rather than the view, so the banner's slot collapses.
            if (adView != null && adView.getParent() != null && visible)
                ((ViewGroup) adView.getParent()).setVisibility(View.GONE);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            adState = 1;
            if (adView != null && adView.getParent() != null && visible)
                ((ViewGroup) adView.getParent()).setVisibility(View.VISIBLE);
        }
    };

    private BannerAdManager(Context context) {
        adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_banner_id));
        AdSize size = getAdSize(context);
        // Falls back to the standard BANNER size when no adaptive size could be computed.
        if (size == AdSize.INVALID)
            adView.setAdSize(AdSize.BANNER);
        else
            adView.setAdSize(size);
        AdRequest.Builder builder = new AdRequest.Builder();
        // With non-personalized consent, the shared "npa" extras from InterstitialAdManager are
        // added to the request.
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, InterstitialAdManager.createAdRequestBundle());
        }
        adRequest = builder.build();
        adView.loadAd(adRequest);
        adView.setAdListener(listener);
    }

    public static void pause() {
        if (instance != null && instance.adView != null) {
            instance.visible = false;
            instance.adView.pause();
            // Detached while paused; attach sets the listener again.
            instance.adView.setAdListener(null);
            if (instance.adView.getParent() != null)
                ((ViewGroup) instance.adView.getParent()).setVisibility(View.GONE);
        }
    }

    public static void init(Context context) {
        clearInstance();
        // The long-lived static instance is built from the application context, so it holds no
        // activity.
        instance = new BannerAdManager(context.getApplicationContext());
    }

    private static void clearInstance() {
        if (instance != null) {
            // The view leaves its container and is destroyed; adLoaded, adState and adRequest keep
            // their values.
            if (instance.adView.getParent() != null)
                ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
            instance.adView.destroy();
            instance.adView = null;
            instance = null;
        }
    }

    public static void destroy() {
        clearInstance();
    }

    public static void attach(ViewGroup container) {
        if (instance == null)
            init(container.getContext());
        instance.visible = true;
        // A view can have only one parent, and addView would throw otherwise, so the view is first
        // removed from the screen that last held it.
        if (instance.adView.getParent() != null) {
            ((ViewGroup) instance.adView.getParent()).removeView(instance.adView);
            container.addView(instance.adView);
        } else {
            container.addView(instance.adView);
        }
        // The container is shown before any load result arrives; a failure callback hides it
        // again.
        container.setVisibility(View.VISIBLE);
        instance.adView.resume();
        // Retries only after a result has arrived. For example, adLoaded false with adState 2
        // sends a new request, while adState 0 means the first load is still pending, so no second
        // request is sent.
        if (!adLoaded && adState != 0)
            instance.adView.loadAd(adRequest);
        instance.adView.setAdListener(instance.listener);
    }

    private AdSize getAdSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Converts to dp, as the adaptive size expects. For example, 1080 px at density 3.0 gives
        // 360 dp.
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
}
