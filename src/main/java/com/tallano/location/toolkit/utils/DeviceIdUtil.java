package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.UUID;

public class DeviceIdUtil {
    private static final String PREFS = "com.tallano.location.device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A random id made on first use and kept, so it is stable for the install.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply saves in the background, but later reads in this process already see the new
            // value.
            preferences.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * The Wi-Fi MAC address, or "" when the device does not give it.
     */
    public static String getMac(Context context) {
        try {
            // The application context is used so the Wi-Fi service is not tied to an Activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        // An exception gives the same "" as a device with no address.
        return "";
    }
}
