package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter. The app only names the class,
 * as the key of the network extras it adds to an AdRequest. Part of the plain ads stand-in in stubs/.
 */
public final class AdMobAdapter {
}
