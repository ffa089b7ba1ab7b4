package com.tallano.location.toolkit.filter;

/**
 * Limits beyond which a fix counts as an outlier: speed in m/s, distance error in metres,
 * acceleration in m/s².
 */
public class OutlierCritieria {
    public double m_max_speed_limit;
    public double m_max_disterr_limit;
    public double m_max_accel_limit;

    /**
     * Arguments are in the same order and units as the fields.
     */
    public OutlierCritieria(double maxSpeed, double maxDistErr, double maxAccel) {
        this.m_max_speed_limit = maxSpeed;
        this.m_max_disterr_limit = maxDistErr;
        this.m_max_accel_limit = maxAccel;
    }
}
