package com.tallano.location.toolkit.utils;

import android.content.Context;

/**
 * Keeps the last location's JSON and its id in SharedPreferences under the given key.
 */
public class CacheUtil {
    private static final String PREFS = "com.tallano.location.cache";

    public static void cacheLastWzlocation(String json, String locationId, Context context, String key) {
        try {
            // A single apply writes both values together and saves them in the background. The id
            // goes under the key plus ".locationId", so "last" gives "last.locationId".
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(key, json)
                    .putString(key + ".locationId", locationId)
                    .apply();
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
    }
}
