package com.tallano.location.toolkit.control;

import android.content.Context;

import com.tallano.location.toolkit.model.LocationOption;

/**
 * Tells whether the device is moving, so scans and requests can be saved while it is still.
 */
public interface BatterySavingManager {
    void init(Context context);

    /**
     * Takes the same interval, delay and option as Controller.start.
     */
    void startProfile(int interval, int delay, LocationOption option);

    void stopProfile();

    /**
     * True between startProfile and stopProfile.
     */
    boolean isActive();

    double getSensorSpeed();
}
