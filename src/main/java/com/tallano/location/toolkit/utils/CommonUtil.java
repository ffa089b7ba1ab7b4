/*
 * Shared helpers for the location code: a Wi-Fi ordering, range checks, a connectivity test, and
 * building the request URL from the option. getUrl appends a fields list and a coordinate type as
 * query parameters, choosing "?" or "&" from what the address already holds.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CommonUtil {

    /**
     * Strongest Wi-Fi first.
     */
    public static final Comparator<WifiNetwork> COMPARATOR = new Comparator<WifiNetwork>() {
        @Override
        public int compare(WifiNetwork a, WifiNetwork b) {
            // b is compared against a, so the higher strength sorts first: 60 comes before 40.
            return Integer.compare(b.getSignalStrength(), a.getSignalStrength());
        }
    };

    /**
     * Delegates to LocationOption, so both clamp the same way.
     */
    public static int getValidValue(int value, int min, int max) {
        return LocationOption.getValidValue(value, min, max);
    }

    public static boolean isValidValue(int value, int min, int max) {
        // Both bounds are inclusive: value 5 in [5, 10] is valid.
        return value >= min && value <= max;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // False when there is no manager or no active network; any exception is logged and
            // also gives false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        return false;
    }

    /**
     * Adds to the request address the parts of the answer that the option asks for
     * (fields=address,scenario,position,tag; none named means all) and the coordinate type.
     */
    public static String getUrl(String url, LocationOption option, LocalInfo localInfo) {
        if (option == null) {
            // A null option returns the address unchanged.
            return url;
        }
        List<String> fields = new ArrayList<>();
        if (option.isNeedAddress) fields.add("address");
        if (option.isNeedScenario) fields.add("scenario");
        if (option.isNeedPosition) fields.add("position");
        if (option.isNeedTag) fields.add("tag");
        StringBuilder builder = new StringBuilder(url);
        // With no field selected, no fields parameter is added at all.
        if (fields.size() > 0) {
            builder.append(url.contains("?") ? "&" : "?").append("fields=").append(TextUtils.join(",", fields));
        }
        if (!TextUtils.isEmpty(option.coordinateType)) {
            builder.append(builder.indexOf("?") >= 0 ? "&" : "?").append("coordinateType=")
                    .append(Uri.encode(option.coordinateType));
        }
        return builder.toString();
    }
}
