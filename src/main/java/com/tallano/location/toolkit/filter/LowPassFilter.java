package com.tallano.location.toolkit.filter;

/**
 * Low-Pass filtering minimizes the influence of the input data points which
 * deviate a lot from the trend
 */
public class LowPassFilter {
    private double alpha = 1.0;
    private double lastValue = 0.0;       /* cache for the last value */
    private double lastTime = -1.0;        /* last time point with positive value */
    private double resetTimeLimit = 0.0;       /* if the two contiguous records have bigger time limit than this, the filter is reset */

    /**
     * alpha value is between 0 and 1.
     * When alpha is 1, the filter has no effects, but as alpha going to 0,
     * the filter has more and more smoothing effects
     */
    public LowPassFilter(double aAlpha, double aThreshhold) {
        if (aAlpha >= 0.0 && aAlpha <= 1.0) {
            alpha = aAlpha;
        } else {
            alpha = 1.0;
        }
        this.resetTimeLimit = aThreshhold;
    }

    public double Update(double value, double time) {
        // Smoothing is skipped for the first value (lastTime <= 0) and after a gap larger than
        // resetTimeLimit; the raw value then restarts the history.
        if (!(lastTime <= 0.0) && !(time - lastTime > resetTimeLimit)) {
            // With alpha 0.3, value 10 and lastValue 20 this gives 17.
            value = alpha * value + (1.0 - alpha) * lastValue;
        }
        //Update state
        lastValue = value;
        lastTime = time;
        return value;
    }

    /**
     * alpha is not range-checked here, unlike in the constructor.
     */
    public void Reset(double alpha) {
        lastTime = -1.0;
        lastValue = 0.0;
        this.alpha = alpha;
    }
}
