/*
 * Stand-in for Google's mobile ads service, which this build cannot reach: it serves no ads,
 * so there is nothing to initialize.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
