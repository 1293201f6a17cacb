// Stand-in for the Google Play services ad SDK: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
