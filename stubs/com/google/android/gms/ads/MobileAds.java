/*
 * Stand-in for Google's mobile ads service, which this build cannot reach: it serves no ads.
 * MobileAds.initialize only records that the app asked for it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationCode) {
        appId = applicationCode;
    }
}
