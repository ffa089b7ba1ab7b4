/*
 * Reports whether a location fix came from a mock provider. It asks the fix itself on API 18 and
 * up, and below that returns a static flag.
 */
package com.tallano.location.toolkit.trust;

import android.content.Context;
import android.location.Location;
import android.os.Build;

public final class MockLocationDetector {

    private static final String TAG = "MockLocationDetector";

    private static boolean isMocking  = false;

    public static boolean getIsMocking(Location location, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return location.isFromMockProvider();
        } else {
            return isMocking;
        }
    }

}
