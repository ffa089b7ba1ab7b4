/*
 * Settings for a two-stage filter. Each stage (fst and sec) has its own outlier limits and its own
 * PrimeFilterParams, plus a shared smoothing factor and speed beta. The constructor only stores
 * references.
 */
package com.tallano.location.toolkit.filter;

public class CascadeFilterParams {
    public OutlierCritieria m_Critieria_fst;
    public OutlierCritieria m_Critieria_sec;
    public PrimeFilterParams m_PrimeParams_fst;
    public PrimeFilterParams m_PrimeParams_sec;
    public double m_smooth_factor;
    public double m_speed_beta;

    public CascadeFilterParams(OutlierCritieria critFst, OutlierCritieria critSec,
                               PrimeFilterParams primeFst, PrimeFilterParams primeSec,
                               double smoothFactor, double speedBeta) {
        this.m_Critieria_fst = critFst;
        this.m_Critieria_sec = critSec;
        this.m_PrimeParams_fst = primeFst;
        this.m_PrimeParams_sec = primeSec;
        this.m_smooth_factor = smoothFactor;
        this.m_speed_beta = speedBeta;
    }
}
