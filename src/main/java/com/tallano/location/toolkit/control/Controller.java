package com.tallano.location.toolkit.control;

import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationOption;

/**
 * A part that runs on a timer between start and stop.
 */
public interface Controller {
    void init(LocalInfo localInfo);

    /**
     * Begins the timed runs; process() is the work done on each run.
     */
    void start(int interval, int delay, LocationOption option);

    void stop();

    boolean isRunning();

    void process();

    /**
     * Releases what the controller holds; stop() alone leaves it able to start again.
     */
    void onDestroy();
}
