/*
 * Holds a Pair's key and value as final public strings.
 */
package com.tallano.location.toolkit.wifi;

public class DefaultPair implements Pair {
    public final String key;
    public final String value;

    public DefaultPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
