package com.obmeren.utils;

import android.content.Context;
import android.os.Bundle;

import com.camcameradoc.scanner.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.b_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.j;

public class InterstitialAdManager {

    /**
     * One shared instance. The listener is attached only when the instance is first built.
     */
    private static j interstitial;
    public static int loadedCount = 0;
    public static int adCount = 0;

    public static void loadAd(Context context) {
        ConsentStatus status = ConsentInformation.a(context).a();

        // Later calls reuse the instance and only send a new request. Consent is read on every
        // call, so a changed status applies to the next request.
        if (interstitial == null) {
            interstitial = new j(context);
            interstitial.a(context.getString(R.string.admob_interstitial_id));
            if (status == ConsentStatus.NON_PERSONALIZED) {
                d_2.a_2 builder = new d_2.a_2();
                builder.a(AdMobAdapter.class, createAdRequestBundle());
                interstitial.a(builder.a());
            } else {
                interstitial.a(new d_2.a_2().a());
            }
            interstitial.a(new b_2() {
                @Override
                public void a() {
                    super.a();
                }

                @Override
                public void c() {
                    super.c();
                }

                @Override
                public void d() {
                    super.d();
                }

                @Override
                public void e() {
                    super.e();
                    // adCount counts calls to e(); the other overrides only defer to the base
                    // class.
                    adCount++;
                }

                @Override
                public void a(int errorCode) {
                    super.a(errorCode);
                }
            });
        } else {
            if (status == ConsentStatus.NON_PERSONALIZED) {
                d_2.a_2 builder = new d_2.a_2();
                builder.a(AdMobAdapter.class, createAdRequestBundle());
                interstitial.a(builder.a());
            } else {
                interstitial.a(new d_2.a_2().a());
            }
        }
    }

    public static void release() {
        if (interstitial != null) {
            // The listener is cleared before the reference is dropped. The next loadAd builds a
            // new instance and listener.
            interstitial.a((b_2) null);
            interstitial = null;
        }
    }

    public static boolean showIfLoaded() {
        // Returns true only when b() allowed c() to be called.
        if (interstitial != null && interstitial.b()) {
            interstitial.c();
            return true;
        }
        return false;
    }

    public static Bundle createAdRequestBundle() {
        // A new Bundle on each call. BannerAdManager also uses it for NON_PERSONALIZED consent.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

}
