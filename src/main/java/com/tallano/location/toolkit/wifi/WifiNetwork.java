package com.tallano.location.toolkit.wifi;

import java.util.Vector;

/**
 * One access point seen in a scan.
 */
public interface WifiNetwork {
    /**
     * SimilarityUtil uses this as the key when it matches two scans.
     */
    String getMACAddress();

    int getSignalStrength();

    long getTimestamp();

    String getSSID();

    int getFrequency();

    Vector<Pair> getCapabilities();
}
