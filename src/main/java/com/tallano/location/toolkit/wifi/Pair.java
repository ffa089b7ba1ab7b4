package com.tallano.location.toolkit.wifi;

/**
 * A key and value, e.g. a network's capability ("authentication", "WPA2_PSK").
 */
public interface Pair {
}
