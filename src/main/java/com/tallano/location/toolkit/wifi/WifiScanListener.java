/*
 * Callback that receives the networks found by a finished Wi-Fi scan.
 */
package com.tallano.location.toolkit.wifi;

import java.util.Vector;

public interface WifiScanListener {
    void onWifiScanComplete(Vector<WifiNetwork> networks);
}
