/*
 * Declares the Wi-Fi operations the location code uses: register and deregister, scan control with
 * a completion listener, cached results with their timestamps, radio state, and the connected
 * network's MAC within a scan list.
 */
package com.tallano.location.toolkit.wifi;

import java.util.Vector;

/**
 * Access to the device's Wi-Fi: scans, results and state.
 */
public interface WifiManager {
    void register();

    void deregister();

    boolean requestWifiScan();

    void cancelWifiScan();

    void setWifiChangeListener(WifiScanListener listener);

    long getWifiScanTimestamp();

    Vector<WifiNetwork> getWifiNetworks();

    Vector<WifiNetwork> getWifiScanList();

    boolean isWifiOn();

    boolean isWifiScanning();

    long getLastScannedTime();

    WifiState getWifiState();

    boolean enableWifi(boolean enable);

    boolean isScanResultValid(long maxAge);

    String getConnectingWifiMacAddress(Vector<WifiNetwork> scanResults);
}
