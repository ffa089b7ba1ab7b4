package com.tallano.location;

/**
 * Receives the SDK's results on the looper of the thread that started location.
 */
public interface WzLocationListener {
    /**
     * Called once for each fix the SDK delivers.
     */
    void onLocationReceived(WzLocation location);

    /**
     * Receives errors such as a missing app key.
     */
    void onLocationError(WzException exception);
}
