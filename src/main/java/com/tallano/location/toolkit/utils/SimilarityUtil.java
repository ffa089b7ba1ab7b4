/*
 * Keeps the last Wi-Fi scan as a map from MAC address to signal strength and says whether a new
 * scan matches it closely. Callers store a scan with setLastSimilarityWifiObservation and later
 * test another scan against it. The map is built fully and then swapped in whole, never edited.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Compares a Wi-Fi scan with the stored one: the Pearson correlation of the signal strengths of
 * the access points both scans heard.
 */
public class SimilarityUtil {
    private static final double THRESHOLD = 0.8;
    private static final int MIN_COMMON_COUNT = 3;
    private static volatile Map<String, Integer> lastObservation;

    public static boolean isPearsonSimilarityWithLast(Vector<WifiNetwork> networks) {
        Map<String, Integer> last = lastObservation;
        if (last == null || networks == null) {
            return false;
        }
        int n = 0;
        double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0, sumXY = 0;
        for (WifiNetwork network : networks) {
            Integer y = last.get(network.getMACAddress());
            if (y == null) {
                continue;
            }
            double x = network.getSignalStrength();
            n++;
            sumX += x;
            sumY += y;
            sumXX += x * x;
            sumYY += (double) y * y;
            sumXY += x * y;
        }
        // Fewer than three shared access points gives no verdict, so the scan counts as not
        // similar.
        if (n < MIN_COMMON_COUNT) {
            return false;
        }
        double denominator = Math.sqrt((n * sumXX - sumX * sumX) * (n * sumYY - sumY * sumY));
        // This is zero when either side's strengths are all equal, for example every shared AP at
        // -60 in the new scan. The correlation is then undefined, so the scan counts as not
        // similar.
        if (denominator == 0) {
            return false;
        }
        double pearson = (n * sumXY - sumX * sumY) / denominator;
        LogUtil.e("CONTROL_SERVICE", "[wifi]pearson:" + pearson + " common:" + n);
        // The result must be strictly above 0.8. A value of 1.0 means the strengths rise and fall
        // together exactly.
        return pearson > THRESHOLD;
    }

    public static void setLastSimilarityWifiObservation(Vector<WifiNetwork> networks) {
        if (networks == null) {
            lastObservation = null;
            return;
        }
        Map<String, Integer> observation = new HashMap<>();
        for (WifiNetwork network : networks) {
            observation.put(network.getMACAddress(), network.getSignalStrength());
        }
        lastObservation = observation;
    }
}
