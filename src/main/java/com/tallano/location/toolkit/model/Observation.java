package com.tallano.location.toolkit.model;

/**
 * A signal reading: strength in dBm (stored as an absolute value once observed) and its time.
 */
public class Observation {
    /**
     * Both values stay 0 until a reading is stored.
     */
    public int signalStrength = 0;
    public long timeStamp = 0;
}
