package com.tallano.location.toolkit.model;

/**
 * A fix as the filters see it: time in seconds, degrees, metres; m_validFields is a bit mask of
 * the fields that hold a value (256 marks an error result).
 */
public class FLocation {
    public double m_time;
    public double m_lat;
    public double m_lon;
    public double m_alt;
    public float m_heading;
    public float m_speed;
    public float m_pos_acc;
    public int m_src;
    public int m_error;
    public int m_validFields;
    public boolean m_reset_flag = false;

    /**
     * True if any bit of the mask is set. For example, a mask of 3 matches when only bit 1 is
     * valid.
     */
    public boolean isValid(int mask) {
        return (m_validFields & mask) != 0;
    }
}
