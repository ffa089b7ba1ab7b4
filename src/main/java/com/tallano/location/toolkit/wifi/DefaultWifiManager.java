/*
 * Adapts the Android Wi-Fi service to the WifiManager interface and also acts as the receiver for
 * scan-result broadcasts. Call register before requesting scans. requestWifiScan marks a scan as
 * in progress and stamps the request time. When the broadcast arrives, onReceive clears the flag,
 * records the arrival time, converts the results and hands them to the listener. On an emulator
 * product the scan queries return a fixed fake list instead. Most platform calls swallow
 * exceptions and fall back to false, null or UNKNOWN, and deregister unsubscribes.
 */
package com.tallano.location.toolkit.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class DefaultWifiManager extends BroadcastReceiver implements WifiManager {
    private android.net.wifi.WifiManager wifiManager;
    private WifiScanListener wifiChangeListener = null;
    /**
     * The time the last results broadcast arrived, used to stamp every converted network and to
     * judge freshness. It stays 0 until the first broadcast.
     */
    private long lastScannedTime = 0;
    /**
     * The time of the last scan request, not of its results.
     */
    private long wifiScanTimestamp = 0;
    private Context context = null;
    private boolean emulated = false;
    private boolean scanInProgress = false;

    public DefaultWifiManager(Context context) {
        // An exception here leaves wifiManager null. Every later method checks for that and
        // returns its fallback value.
        try {
            if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
                emulated = true;
            }

            this.context = context;

            // get the WiFi manager
            wifiManager = (android.net.wifi.WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        } catch (Exception e) {
        }
    }


    @Override
    public void register() {
        // register wifi scan receiver
        IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registers with the Context passed to the constructor. Scan results reach onReceive only
        // while this registration is active.
        context.registerReceiver(this, filter);
    }

    @Override
    public boolean requestWifiScan() {
        if (wifiManager != null) {
            try {
                // Set before startScan so a broadcast arriving quickly still clears it; it stays
                // true if startScan returns false, and is cleared if startScan throws.
                scanInProgress = true;
                wifiScanTimestamp = System.currentTimeMillis();
                return wifiManager.startScan();
            } catch (Exception e) {
                scanInProgress = false;
            }
        }

        return false;
    }

    @Override
    public void cancelWifiScan() {
        scanInProgress = false;
    }


    public WifiScanListener getWifiChangeListener() {
        return wifiChangeListener;
    }

    @Override
    public void setWifiChangeListener(WifiScanListener listener) {
        wifiChangeListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        // Clears the in-progress flag before fetching results, so isWifiScanning is already false
        // when the listener runs. The listener is called only when both it and wifiManager exist,
        // and it may receive null if reading the results failed.
        if (android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            scanInProgress = false;
            lastScannedTime = System.currentTimeMillis();

            Vector<WifiNetwork> networks = getWifiNetworks();
            if (wifiChangeListener != null && wifiManager != null) {
                wifiChangeListener.onWifiScanComplete(networks);
            }
        }
    }

    /**
     * Skips ad hoc (IBSS) networks. Each remaining result is stamped with lastScannedTime, so
     * every network from one call shares the same time, and that time is 0 before any broadcast
     * has been seen.
     */
    private Vector<WifiNetwork> toWifiNetworks(List<ScanResult> scanResults) {
        Vector<WifiNetwork> result = new Vector<WifiNetwork>();

        if (scanResults == null || scanResults.isEmpty())
            return result;

        for (Iterator<ScanResult> iter = scanResults.iterator(); iter.hasNext(); ) {
            ScanResult scanResult = iter.next();

            if (scanResult.capabilities.contains("[IBSS]")) {
                continue;
            }

            DefaultWifiNetwork wifiNetwork = new DefaultWifiNetwork(scanResult.BSSID, scanResult.level, 0,
                    scanResult.SSID, scanResult.frequency);

            Vector<Pair> capabilities = new Vector<Pair>();
            String cap = scanResult.capabilities;
            // An empty capability string means an open network. Otherwise each recognised token
            // adds one pair, and several can apply: "[WPA2-PSK-CCMP]" yields WPA2_PSK and CCMP. A
            // string with no recognised token leaves the list empty.
            if (cap.length() == 0) {
                this.addCapability(capabilities, "authentication", "OPEN");
                wifiNetwork.setCapabilities(capabilities);
            } else {
                if (cap.contains("WEP"))
                    this.addCapability(capabilities, "authentication", "WEP");
                if (cap.contains("WPA-EAP"))
                    this.addCapability(capabilities, "authentication", "WPA_ENTERPRISE");
                if (cap.contains("WPA2-EAP"))
                    this.addCapability(capabilities, "authentication", "WPA2_ENTERPRISE");
                if (cap.contains("WPA-PSK"))
                    this.addCapability(capabilities, "authentication", "WPA_PSK");
                if (cap.contains("WPA2-PSK"))
                    this.addCapability(capabilities, "authentication", "WPA2_PSK");
                if (cap.contains("CCMP"))
                    this.addCapability(capabilities, "cipher", "CCMP");
                if (cap.contains("TKIP"))
                    this.addCapability(capabilities, "cipher", "TKIP");
            }
            wifiNetwork.setCapabilities(capabilities);
            wifiNetwork.setTimestamp(lastScannedTime);

            result.add(wifiNetwork);
        }
        return result;
    }

    private void addCapability(Vector<Pair> capabilities, String key, String value) {
        if (capabilities != null)
            capabilities.addElement(new DefaultPair(key, value));

    }

    @Override
    public long getWifiScanTimestamp() {
        return this.wifiScanTimestamp;
    }

    @Override
    public Vector<WifiNetwork> getWifiNetworks() {
        if (emulated)
            return createFakeWifiNetworks();

        if (wifiManager != null) {
            try {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                return toWifiNetworks(scanResults);
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public boolean isWifiOn() {
        if (emulated)
            return true;

        if (wifiManager != null) {
            try {
                return wifiManager.isWifiEnabled();
            } catch (Exception e) {
            }
        }

        return false;
    }

    @Override
    public boolean isWifiScanning() {
        return scanInProgress;
    }

    @Override
    public long getLastScannedTime() {
        // In emulation the time is refreshed to now on every call, so isScanResultValid is always
        // true there.
        if (emulated)
            lastScannedTime = System.currentTimeMillis();
        return lastScannedTime;
    }

    @Override
    public WifiState getWifiState() {
        if (emulated)
            return WifiState.ENABLED;

        if (wifiManager != null) {
            try {
                int state = wifiManager.getWifiState();
                if (state == android.net.wifi.WifiManager.WIFI_STATE_DISABLED)
                    return WifiState.DISABLED;
                else if (state == android.net.wifi.WifiManager.WIFI_STATE_DISABLING)
                    return WifiState.DISABLING;
                else if (state == android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN)
                    return WifiState.UNKNOWN;
                else if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLED)
                    return WifiState.ENABLED;
                else if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLING)
                    return WifiState.ENABLING;
            } catch (Exception e) {
            }
        }
        return WifiState.UNKNOWN;
    }

    @Override
    public boolean enableWifi(boolean enable) {
        if (wifiManager != null) {
            try {
                // Returns the platform's answer. Returns false when there is no manager or the
                // call throws.
                return wifiManager.setWifiEnabled(enable);
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Returns seven fixed entries. The first and third share one MAC address.
     */
    private Vector<WifiNetwork> createFakeWifiNetworks() {
        Vector<WifiNetwork> result = new Vector<WifiNetwork>();

        result.add(new DefaultWifiNetwork("00:13:5f:55:95:21", -61, 0,
                "fake wifi 1", -1111));

        result.add(new DefaultWifiNetwork("00:13:5f:55:95:20", -62, 0,
                "fake wifi 2", -2222));

        result.add(new DefaultWifiNetwork("00:13:5f:55:95:21", -63, 0,
                "fake wifi 3", -3333));

        result.add(new DefaultWifiNetwork("00:21:55:ac:6b:61", -64, 0,
                "fake wifi 4", -4444));

        result.add(new DefaultWifiNetwork("00:21:55:ac:6b:60", -65, 0,
                "fake wifi 5", -5555));

        result.add(new DefaultWifiNetwork("00:13:5f:55:9c:d0", -62, 0,
                "fake wifi 6", -2222));

        result.add(new DefaultWifiNetwork("00:11:50:2f:3b:68", -62, 0,
                "fake wifi 7", -2222));
        return result;
    }

    @Override
    public Vector<WifiNetwork> getWifiScanList() {
        if (emulated)
            return createFakeWifiNetworks();

        if (wifiManager != null) {
            try {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                return toWifiNetworks(scanResults);
            } catch (Exception e) {
            }
        }

        return null;
    }

    @Override
    public void deregister() {
        if (context != null)
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
            }
    }

    @Override
    public boolean isScanResultValid(long maxAge) {
        // Example: maxAge 10000 at time 100000 gives 90000, so a result stamped 95000 is valid.
        // The initial 0 is never valid for a positive maxAge.
        long oldestValidTime = System.currentTimeMillis() - maxAge;
        return getLastScannedTime() >= oldestValidTime;
    }

    @Override
    public String getConnectingWifiMacAddress(Vector<WifiNetwork> scanResults) {
        String macAddress = "";
        if (wifiManager != null) {
            WifiInfo wifiInfo = null;
            try {
                wifiInfo = wifiManager.getConnectionInfo();
            } catch (Exception e) {
            }

            if (wifiInfo == null)
                return macAddress;

            String bssid = wifiInfo.getBSSID();

            if (TextUtils.isEmpty(bssid)) {
                return macAddress;
            }

            if (scanResults != null) {
                for (int i = 0; i < scanResults.size(); i++) {
                    WifiNetwork network = scanResults.get(i);
                    if (bssid.equals(network.getMACAddress())) {
                        macAddress = network.getMACAddress();
                    }
                }
            }
        }
        return macAddress;
    }

    /**
     * Returns false when the connectivity service is missing or throws, or when no Wi-Fi network
     * info is reported.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
        } catch (Exception e) {

        }

        return (networkInfo != null && networkInfo.isConnected());
    }
}
