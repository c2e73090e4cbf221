// Stand-in for the Google Mobile Ads SDK's AdMob adapter: the key its network extras go under.
package com.google.ads.mediation.admob;

/**
 * No members, unlike the SDK's adapter; only this class object is used.
 */
public class AdMobAdapter {
}
