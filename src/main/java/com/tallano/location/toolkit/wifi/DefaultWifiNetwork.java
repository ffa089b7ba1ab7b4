/*
 * Holds one scanned Wi-Fi access point. Unset fields keep their defaults: an empty MAC address and
 * SSID, signal 0, timestamp -1, frequency -1 and null capabilities. Timestamp and capabilities can
 * be changed after construction; the manager sets them once it has parsed a scan result.
 */
package com.tallano.location.toolkit.wifi;

import java.util.Vector;

public class DefaultWifiNetwork implements WifiNetwork {
    private String macAddress = "";
    private int signalStrength = 0;
    private long timestamp = -1;
    private String ssid = "";
    private int frequency = -1;
    private Vector<Pair> capabilities = null;

    public DefaultWifiNetwork(String macAddress, int signalStrength) {
        this.signalStrength = signalStrength;
        this.macAddress = macAddress;
    }

    public DefaultWifiNetwork(String macAddress, int signalStrength, long timestamp) {
        this.signalStrength = signalStrength;
        this.macAddress = macAddress;
        this.timestamp = timestamp;
    }

    public DefaultWifiNetwork(String macAddress, int signalStrength, long timestamp,
                              String ssid, int frequency) {
        this.signalStrength = signalStrength;
        this.macAddress = macAddress;
        this.timestamp = timestamp;
        this.ssid = ssid;
        this.frequency = frequency;
    }

    @Override
    public String getMACAddress() {
        return this.macAddress;
    }

    @Override
    public int getSignalStrength() {
        return this.signalStrength;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getSSID() {
        return this.ssid;
    }

    @Override
    public int getFrequency() {
        return this.frequency;
    }

    public void setCapabilities(Vector<Pair> capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public Vector<Pair> getCapabilities() {
        // Returns the stored Vector itself, so changes made by a caller show up in this network.
        // It is null until setCapabilities has been called.
        return this.capabilities;
    }

}
