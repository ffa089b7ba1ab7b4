/*
 * Stores three consent flags in the app's private SharedPreferences. getIsAgree is true only when
 * all three were saved as true, while getPrivacyAgree reads the agreement alone.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app's privacy consent: whether its notice was shown, whether it named this SDK, and
 * whether the user agreed. Nothing is posted until all three hold.
 */
public class PrivacyUtil {
    private static final String PREFS = "com.tallano.location.privacy";
    private static final String KEY_SHOWN = "privacy_shown";
    private static final String KEY_INCLUDED = "privacy_included";
    private static final String KEY_AGREE = "privacy_agree";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void showPrivacyDialog(Context context, boolean privacyShown, boolean privacyIncluded) {
        // commit writes to disk before returning, so the flags persist even if the process ends
        // right after this call.
        preferences(context).edit().putBoolean(KEY_SHOWN, privacyShown).putBoolean(KEY_INCLUDED, privacyIncluded).commit();
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
        preferences(context).edit().putBoolean(KEY_AGREE, agree).commit();
    }

    public static boolean getPrivacyAgree(Context context) {
        return preferences(context).getBoolean(KEY_AGREE, false);
    }

    public static boolean getIsAgree(Context context) {
        SharedPreferences preferences = preferences(context);
        // Each flag defaults to false, so on a fresh install every check counts as not agreed.
        return preferences.getBoolean(KEY_SHOWN, false) && preferences.getBoolean(KEY_INCLUDED, false)
                && preferences.getBoolean(KEY_AGREE, false);
    }
}
