/*
 * Three public, mutable doubles for one filter stage: model std, initial velocity error and reset
 * time limit.
 */
package com.tallano.location.toolkit.filter;

public class PrimeFilterParams {
    public double m_model_std;
    public double m_init_vel_error;
    public double m_reset_time_limit;

    public PrimeFilterParams(double modelStd, double initVelError, double resetTimeLimit) {
        this.m_model_std = modelStd;
        this.m_init_vel_error = initVelError;
        this.m_reset_time_limit = resetTimeLimit;
    }
}
