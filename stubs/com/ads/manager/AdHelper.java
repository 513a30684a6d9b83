package com.ads.manager;

import android.app.Application;

/**
 * Stand-in for the ad service, which can't be had here: no ad is ever ready, so the screens
 * never show one.
 */
public class AdHelper {

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd() {
    }
}
