/*
 * Wi-Fi radio states, including the transitions between on and off.
 */
package com.tallano.location.toolkit.wifi;

public enum WifiState {
    ENABLED, DISABLED, DISABLING, ENABLING, UNKNOWN
}
