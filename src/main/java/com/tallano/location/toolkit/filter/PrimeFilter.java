/*
 * Tracks a position as a four-element state, latitude and longitude in radians plus two rates,
 * with a packed symmetric covariance, and updates it from each raw fix by a Kalman
 * predict-and-correct step. ProcesRecord is the entry point: it screens the record, and it
 * reinitializes the state on the first record or after a time gap above the reset limit. Otherwise
 * it calls Predict and then Correction, an order that is required because Correction reads the
 * predicted arrays that Predict fills. Accepted results are built by ConvertStateToLocation, and
 * rejections are fresh FLocations with bit 256 and a nonzero error.
 */
package com.tallano.location.toolkit.filter;

import com.tallano.location.toolkit.model.FLocation;

public class PrimeFilter {
    /**
     * Time of the last reset or correction. -1 means no record has been seen, so the next record
     * initializes the state.
     */
    private double lastTime = -1;
    /**
     * state[0] and state[1] are latitude and longitude in radians. Predict turns state[2] into
     * latitude change (divided by M) and state[3] into longitude change (divided by N times cos
     * latitude).
     */
    private double[] predictedState = new double[4];
    private double[] state = new double[4];
    /**
     * Upper triangle of the 4x4 covariance, stored row by row: indices 0-3 are row 0, 4-6 are row
     * 1 from the diagonal, 7-8 are row 2 and 9 is row 3. Position entries are in square meters.
     */
    private double[] predictedCovariance = new double[10];
    private double[] covariance = new double[10];
    private PrimeFilterParams params;

    public PrimeFilterParams getFilterParameters() {
        return this.params;
    }

    public double getM(double lat) {
        double M_E = 6378137.0;
        double M_F = 0.081819190842622;
        // Meridian radius of curvature M = a(1 - e^2) / (1 - e^2 sin^2 lat)^1.5, with a = M_E and
        // e = M_F; lat must be in radians.
        double m = M_E * (1 - Math.pow(M_F, 2)) / Math.pow((1 - Math.pow(M_F * Math.sin(lat), 2)), 1.5);
        return m;
    }

    public double getN(double lat) {
        double M_E = 6378137.0;
        double M_F = 0.081819190842622;
        // Prime-vertical radius N = a / sqrt(1 - e^2 sin^2 lat); callers multiply it by cos(lat)
        // to get meters per radian of longitude.
        double n = M_E / Math.pow((1 - Math.pow(M_F * Math.sin(lat), 2)), 0.5);
        return n;
    }

    public PrimeFilter(double model_std, double init_vel_error, double reset_time_limit) {
        FilterReset();
        params = new PrimeFilterParams(model_std, init_vel_error, reset_time_limit);
    }

    public PrimeFilter(PrimeFilterParams filter_params) {
        // FilterReset zeros the arrays and sets lastTime to -1, so the first processed record
        // initializes the state.
        FilterReset();
        this.params = filter_params;

    }

    public void FilterReset() {
        int i;
        lastTime = -1.0;
        for (i = 0; i < 4; i++) {
            predictedState[i] = 0.0;
            state[i] = 0.0;
        }
        for (i = 0; i < 10; i++) {
            predictedCovariance[i] = 0.0;
            covariance[i] = 0.0;
        }
    }

    public FLocation ConvertStateToLocation(int curStateInd, double curTime) {
        double[] tempstate = new double[6];
        FLocation curRet = new FLocation();
        // Index 1 selects the predicted arrays, and any other value selects the corrected ones.
        if (curStateInd == 1) {
            tempstate[0] = predictedState[0];
            tempstate[1] = predictedState[1];
            tempstate[2] = predictedState[2];
            tempstate[3] = predictedState[3];
            // Only the two position variances, diagonal entries 0 and 4, are carried over for the
            // accuracy figure.
            tempstate[4] = predictedCovariance[0];
            tempstate[5] = predictedCovariance[4];
        } else {
            tempstate[0] = state[0];
            tempstate[1] = state[1];
            tempstate[2] = state[2];
            tempstate[3] = state[3];
            tempstate[4] = covariance[0];
            tempstate[5] = covariance[4];
        }
        curRet.m_time = curTime;
        curRet.m_lat = tempstate[0] / 0.017453292519943295;
        curRet.m_lon = tempstate[1] / 0.017453292519943295;

        double Ve = tempstate[2];
        double Vn = tempstate[3];
        // Heading is atan2(state[3], state[2]) in degrees, shifted into [0, 360). Example:
        // state[2] = 0 and state[3] = -1 give -90, which is reported as 270.
        curRet.m_heading = (float) (Math.atan2(Vn, Ve) / 0.017453292519943295);
        if (curRet.m_heading < 0.0) {
            curRet.m_heading += 360.0;
        }

        curRet.m_speed = (float) Math.sqrt(Ve * Ve + Vn * Vn);
        double Pe = Math.sqrt(tempstate[4]);
        double Pn = Math.sqrt(tempstate[5]);
        // Gives sqrt(P0 + P4). Example: a fix with pos_acc 10 initializes both variances to about
        // 50, which gives back about 10.
        curRet.m_pos_acc = (float) Math.sqrt(Pe * Pe + Pn * Pn);
        curRet.m_src = 16;
        curRet.m_error = 0;
        // Fixed source and validity values; ProcesRecord ORs more bits on top.
        curRet.m_validFields = 507;

        return curRet;
    }

    public FLocation Predict(double curTime, double curLat, double curAlt) {
        FLocation retStatus = new FLocation();
        double deltat = curTime - this.lastTime;
        double deltat2 = deltat * deltat;
        double deltat3 = deltat2 * deltat;
        double deltat4 = deltat3 * deltat;

        // Zero or negative elapsed time fails with error 2 before the predicted arrays are
        // written, so they keep their old values.
        if (deltat <= 0.0) {
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;
        }
        // curLat must be in radians. M and N cos(lat), each with altitude added, convert meters to
        // radians of latitude and longitude.
        double m = getM(curLat) + curAlt;
        double n = (getN(curLat) + curAlt) * Math.cos(curLat);

        double qfactor = this.params.m_model_std * this.params.m_model_std;
        // Constant-velocity model: the rates stay the same, and each position moves by rate times
        // deltat, converted to radians.
        this.predictedState[0] = this.state[0] + this.state[2] * deltat / m;
        this.predictedState[1] = this.state[1] + this.state[3] * deltat / n;
        this.predictedState[2] = this.state[2];
        this.predictedState[3] = this.state[3];

        this.predictedCovariance[0] = this.covariance[0] + this.covariance[2] * deltat
                + (this.covariance[2] + this.covariance[7] * deltat) * deltat;

        this.predictedCovariance[1] =
                this.covariance[1] + this.covariance[5] * deltat
                        + (this.covariance[3] + this.covariance[8] * deltat) * deltat;

        this.predictedCovariance[2] =
                this.covariance[2] + this.covariance[7] * deltat;

        this.predictedCovariance[3] =
                this.covariance[3] + this.covariance[8] * deltat;

        this.predictedCovariance[4] =
                this.covariance[4] + this.covariance[6] * deltat
                        + (this.covariance[6] + this.covariance[9] * deltat) * deltat;

        this.predictedCovariance[5] =
                this.covariance[5] + this.covariance[8] * deltat;

        this.predictedCovariance[6] =
                this.covariance[6] + this.covariance[9] * deltat;

        this.predictedCovariance[7] = this.covariance[7];
        this.predictedCovariance[8] = this.covariance[8];
        this.predictedCovariance[9] = this.covariance[9];

        // Process noise from qfactor = model_std^2 adds deltat^4/4 to the position variances,
        // deltat^3/2 to the position-rate entries and deltat^2 to the rate variances. Example:
        // model_std 1 and deltat 2 add 4 to each.
        this.predictedCovariance[0] += qfactor * deltat4 / 4.0;
        this.predictedCovariance[2] += qfactor * deltat3 / 2.0;
        this.predictedCovariance[4] += qfactor * deltat4 / 4.0;
        this.predictedCovariance[6] += qfactor * deltat3 / 2.0;
        this.predictedCovariance[7] = this.predictedCovariance[7] + qfactor * deltat2;
        this.predictedCovariance[9] = this.predictedCovariance[9] + qfactor * deltat2;

        return ConvertStateToLocation(1, curTime);
    }

    public FLocation Correction(FLocation stateInfo, double curLat, double curAlt) {
        FLocation retStatus;
        double[] S = new double[3];
        // The factor 0.707107 (1/sqrt 2) splits the reported accuracy equally between the two
        // axes; squared, pos_acc 10 gives a variance of about 50 per axis.
        double sigma2 = stateInfo.m_pos_acc * 0.707107;
        sigma2 *= sigma2;

        double m = getM(curLat) + curAlt;
        double n = (getN(curLat) + curAlt) * Math.cos(curLat);

        //update equation 1
        //innovation covariance S = HPH'+R
        S[0] = this.predictedCovariance[0] + sigma2;
        S[1] = this.predictedCovariance[1];
        S[2] = this.predictedCovariance[4] + sigma2;

        // Normalizing by S[0] makes the determinant threshold below relative to the size of S
        // instead of absolute.
        double scale = 1.0 / S[0];
        S[0] = S[0] * scale;
        S[1] = S[1] * scale;
        S[2] = S[2] * scale;
        double sdet = S[0] * S[2] - S[1] * S[1];

        // determinant too small to invert
        if (sdet < 1e-7) {
            retStatus = new FLocation();
            retStatus.m_error = 4;
            retStatus.m_validFields = 256;
            return retStatus;
        }

        // inverse of S [inv(S)] = 1/det [a22 -a21; -a21 a11], undoing the scaling above
        double invDet = scale / sdet;
        // s0 is kept because S[0] is overwritten before S[2] needs it. Example: S = [100, 0, 100]
        // scales to [1, 0, 1], giving sdet 1, invDet 0.01 and the inverse [0.01, 0, 0.01].
        double s0 = S[0];
        S[0] = S[2] * invDet;
        S[1] = -invDet * S[1];
        S[2] = invDet * s0;

        double K[] = new double[8]; // Kalman filter gain numbers
        // Gain is P H' inv(S) as a 4x2 matrix stored row by row; only the position columns of the
        // covariance enter, because the measurement is position only.
        K[0] = this.predictedCovariance[0] * S[0] + this.predictedCovariance[1] * S[1];
        K[1] = this.predictedCovariance[0] * S[1] + this.predictedCovariance[1] * S[2];
        K[2] = this.predictedCovariance[1] * S[0] + this.predictedCovariance[4] * S[1];
        K[3] = this.predictedCovariance[1] * S[1] + this.predictedCovariance[4] * S[2];
        K[4] = this.predictedCovariance[2] * S[0] + this.predictedCovariance[5] * S[1];
        K[5] = this.predictedCovariance[2] * S[1] + this.predictedCovariance[5] * S[2];
        K[6] = this.predictedCovariance[3] * S[0] + this.predictedCovariance[6] * S[1];
        K[7] = this.predictedCovariance[3] * S[1] + this.predictedCovariance[6] * S[2];

        double[] Y = new double[2]; // difference between measured and predicted location, in meters

        // Scaling the radian difference by M or N cos(lat) puts the innovation in meters, matching
        // the covariance units.
        Y[0] = (stateInfo.m_lat * 0.017453292519943295 - predictedState[0]) * m;
        Y[1] = (stateInfo.m_lon * 0.017453292519943295 - predictedState[1]) * n;

        // Position gain terms are in meters and are divided by M and N to return to radians; the
        // rate rows are added directly.
        this.state[0] = this.predictedState[0] + (K[0] * Y[0] + K[1] * Y[1]) /
                m;
        this.state[1] = this.predictedState[1] + (K[2] * Y[0] + K[3] * Y[1]) /
                n;
        this.state[2] = this.predictedState[2] + K[4] * Y[0] + K[5] * Y[1];
        this.state[3] = this.predictedState[3] + K[6] * Y[0] + K[7] * Y[1];

        // Update equation 2
        this.covariance[0] = this.predictedCovariance[0] - (K[0] * this.predictedCovariance[0] + K[1] * this.predictedCovariance[1]);
        // Each entry subtracts the gain row times rows 0 and 1 of the predicted covariance, which
        // is P - K H P in packed order.
        this.covariance[1] = this.predictedCovariance[1] - (K[0] * this.predictedCovariance[1] + K[1] * this.predictedCovariance[4]);
        this.covariance[2] = this.predictedCovariance[2] - (K[0] * this.predictedCovariance[2] + K[1] * this.predictedCovariance[5]);
        this.covariance[3] = this.predictedCovariance[3] - (K[0] * this.predictedCovariance[3] + K[1] * this.predictedCovariance[6]);
        this.covariance[4] = this.predictedCovariance[4] - (K[2] * this.predictedCovariance[1] + K[3] * this.predictedCovariance[4]);
        this.covariance[5] = this.predictedCovariance[5] - (K[2] * this.predictedCovariance[2] + K[3] * this.predictedCovariance[5]);
        this.covariance[6] = this.predictedCovariance[6] - (K[2] * this.predictedCovariance[3] + K[3] * this.predictedCovariance[6]);
        this.covariance[7] = this.predictedCovariance[7] - (K[4] * this.predictedCovariance[2] + K[5] * this.predictedCovariance[5]);
        this.covariance[8] = this.predictedCovariance[8] - (K[4] * this.predictedCovariance[3] + K[5] * this.predictedCovariance[6]);
        this.covariance[9] = this.predictedCovariance[9] - (K[6] * this.predictedCovariance[3] + K[7] * this.predictedCovariance[6]);

        // Advances only on a completed correction, so after a rejected record the next deltat
        // still spans from the last accepted one.
        this.lastTime = stateInfo.m_time;
        return ConvertStateToLocation(2, stateInfo.m_time);
    }

    public FLocation ProcesRecord(FLocation rawPos, double maxAcc, int srcMask) {
        FLocation retStatus;

        // A record with bit 8 whose source shares a bit with srcMask is rejected; a srcMask of 0
        // rejects none.
        if (rawPos.isValid(8) && (rawPos.m_src & srcMask) != 0) {
            retStatus = new FLocation();
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;
        }

        if (!rawPos.isValid(1) ||
                !rawPos.isValid(2) ||
                !rawPos.isValid(32) ||
                !rawPos.isValid(16)) {
            retStatus = new FLocation();
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;
        }

        // Accuracy strictly above maxAcc is rejected, while an accuracy equal to it passes.
        if (rawPos.isValid(16) && (rawPos.m_pos_acc > maxAcc)) {
            retStatus = new FLocation();
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;
        }

        double sigma2 = rawPos.m_pos_acc * 0.707107;
        sigma2 *= sigma2;
        double vel_var = this.params.m_init_vel_error * this.params.m_init_vel_error;
        double deltat = 0.0;
        // deltat stays 0 until lastTime is positive. After that, an earlier timestamp gives a
        // negative deltat and is rejected below, while an equal timestamp reaches Predict and
        // fails there.
        if (this.lastTime > 0) {
            deltat = rawPos.m_time - this.lastTime;
        }
        if (deltat < 0.0) {
            retStatus = new FLocation();
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;

        }
        //first location
        if (this.lastTime < 0.0 || deltat > this.params.m_reset_time_limit) {
            this.FilterReset();

            this.state[0] = rawPos.m_lat * 0.017453292519943295;
            this.state[1] = rawPos.m_lon * 0.017453292519943295;
            this.state[2] = 0.0;
            this.state[3] = 0.0;

            this.covariance[0] = sigma2;
            this.covariance[1] = 0.0;
            this.covariance[2] = 0.0;
            this.covariance[3] = 0.0;
            this.covariance[4] = sigma2;
            this.covariance[5] = 0.0;
            this.covariance[6] = 0.0;
            this.covariance[7] = vel_var;
            this.covariance[8] = 0.0;
            this.covariance[9] = vel_var;

            this.lastTime = rawPos.m_time;
            retStatus = ConvertStateToLocation(2, rawPos.m_time);
            // Reset flag and bit 0x200 mark an estimate that restarted from this raw fix.
            retStatus.m_reset_flag = true;
            retStatus.m_validFields = retStatus.m_validFields | 0x200;
            if (rawPos.isValid(4)) {
                retStatus.m_alt = rawPos.m_alt;
                retStatus.m_validFields |= 4;
            }
            return retStatus;
        }

        // A missing altitude counts as 0 in the curvature radii.
        double curAlt = (rawPos.isValid(4)) ? rawPos.m_alt : 0.0;

        // Predict uses the previous latitude for the curvature radii. Correction reads the stored
        // prediction, so a failed prediction (no time gone by) rejects the record.
        FLocation predicted = this.Predict(rawPos.m_time, this.state[0], curAlt);
        if (predicted.m_error != 0) {
            return predicted;
        }

        // state[0] is unchanged by Predict, which writes only the predicted arrays, so both steps
        // use the same radii.
        retStatus = this.Correction(rawPos, this.state[0], curAlt);

        if (rawPos.isValid(4)) {
            retStatus.m_alt = rawPos.m_alt;
            retStatus.m_validFields |= 4;
        }
        return retStatus;
    }
}
