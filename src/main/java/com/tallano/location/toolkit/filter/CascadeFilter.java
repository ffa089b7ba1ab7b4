/*
 * Screens each raw location through two separately tuned PrimeFilter instances in sequence,
 * returning either a filtered estimate or a rejection record. The raw point is first checked for
 * required fields and for the speed implied by its jump from the last accepted position. The
 * primary filter's estimate is then gated on speed, distance from the raw point and acceleration.
 * Only if it passes does the secondary filter run, and its estimate is gated on speed, a low-pass
 * smoothed speed ratio and distance. Apart from Reset, the last* fields change only when every
 * gate passes, and this class's own rejections carry m_error 8 with bit 0x100 set.
 */
package com.tallano.location.toolkit.filter;

import com.tallano.location.toolkit.model.FLocation;

public class CascadeFilter {
    /**
     * primaryCriteria limits the raw jump and the first filter's output; secondaryCriteria limits
     * the second filter's output.
     */
    private OutlierCritieria primaryCriteria;
    private OutlierCritieria secondaryCriteria;
    private PrimeFilter primaryFilter;
    private PrimeFilter secondaryFilter;
    private LowPassFilter speedFilter;
    private double smoothFactor;
    private double speedBeta;
    private double maxAccuracy = Double.MAX_VALUE;
    private int srcMask = 0;
    /**
     * Starts at 0.0, and Reset sets it to -1.0; in both cases the lastTime > 0.0 tests in
     * processLocationRecord skip the jump and acceleration checks until a record is accepted.
     */
    private double lastTime;
    private double lastSpeed;
    private double lastLat;
    private double lastLon;

    public CascadeFilter(double smoothFactor, double speedBeta, double maxAccuracy, int srcMask, double maxSpeedFirst, 
            double maxDistErrFirst, double maxAccelFirst, double maxSpeedSecond, double maxDistErrSecond, double maxAccelSecond,
            double firstModelStd, double firstInitVelError, double firstTimeLimit, double secondModelStd,
            double secondInitVelError, double secondTimeLimit) {

        this.primaryCriteria = new OutlierCritieria(maxSpeedFirst, maxDistErrFirst, maxAccelFirst);
        this.secondaryCriteria = new OutlierCritieria(maxSpeedSecond, maxDistErrSecond, maxAccelSecond);

        PrimeFilterParams firstPrimeParams = new PrimeFilterParams(firstModelStd, firstInitVelError, firstTimeLimit);
        PrimeFilterParams secondPrimeParams = new PrimeFilterParams(secondModelStd, secondInitVelError, secondTimeLimit);
        this.primaryFilter = new PrimeFilter(firstPrimeParams);
        this.secondaryFilter = new PrimeFilter(secondPrimeParams);
        
        this.smoothFactor = smoothFactor;
        // The speed smoother resets on the same time gap that restarts the secondary filter, so
        // its history breaks where that filter's track does.
        this.speedFilter = new LowPassFilter(this.smoothFactor, secondPrimeParams.m_reset_time_limit);
        this.speedBeta = speedBeta;
        this.maxAccuracy = maxAccuracy;
        this.srcMask = srcMask;
    }

    public CascadeFilter(CascadeFilterParams cascadeParams, double maxAccuracy, int srcMask) {
        // Criteria objects are assigned by reference, so later changes made to them through
        // cascadeParams also affect this filter.
        this.primaryCriteria = cascadeParams.m_Critieria_fst;
        this.secondaryCriteria = cascadeParams.m_Critieria_sec;

        this.primaryFilter = new PrimeFilter(cascadeParams.m_PrimeParams_fst);
        this.secondaryFilter = new PrimeFilter(cascadeParams.m_PrimeParams_sec);
        this.smoothFactor = cascadeParams.m_smooth_factor;
        this.speedBeta = cascadeParams.m_speed_beta;
        this.speedFilter = new LowPassFilter(this.smoothFactor, cascadeParams.m_PrimeParams_sec.m_reset_time_limit);

        this.maxAccuracy = maxAccuracy;
        this.srcMask = srcMask;
    }

    // calculate the haversine distance in meters
    public static double haversine_distance(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius. Example: two points 1 degree of latitude apart on one meridian give
        // dLat = 0.0087266, a = 7.615e-5, c = 0.0174533 and about 111195 m.
        double R = 6371000.0;
        double dLat = (lat2 - lat1) * Math.PI / 180.0 / 2;
        double a = Math.sin(dLat) * Math.sin(dLat);
        double b = Math.cos(lat1 * Math.PI / 180.0) * Math.cos(lat2 * Math.PI / 180.0);
        double dLon = (lon2 - lon1) * Math.PI / 180 / 2;
        a += b * Math.sin(dLon) * Math.sin(dLon);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    public void Reset() {
        // A negative time means no accepted point, which disables the history-based checks until
        // the next accepted record.
        this.lastTime = -1.0;
        this.lastSpeed = 0.0;
        this.lastLat = 0.0;
        this.lastLon = 0.0;

        this.primaryFilter.FilterReset();
        this.secondaryFilter.FilterReset();

        this.speedFilter.Reset(this.smoothFactor);
    }

    public void setCascadeFilterParams(double maxAccuracy, int srcMask, double smoothFactor, double speedBeta) {
        this.maxAccuracy = maxAccuracy;
        this.srcMask = srcMask;
        this.smoothFactor = smoothFactor;
        this.speedBeta = speedBeta;

        PrimeFilterParams secParam = this.secondaryFilter.getFilterParameters();
        // A new LowPassFilter drops the smoothed speed history, so its next Update returns its
        // input unchanged; the reset gap comes from the secondary filter's current parameters.
        this.speedFilter = new LowPassFilter(this.smoothFactor, secParam.m_reset_time_limit);
    }

    public boolean checkValidMeasurement(FLocation point, double curLat, double curLon, double curTime, double maxSpeed) {
        double deltaTime = point.m_time - curTime;
        // A time step under 1e-5, such as a repeated or earlier timestamp, counts as invalid
        // instead of dividing by a near-zero value.
        if (deltaTime < 0.00001) {
            return false;
        }

        double dist = haversine_distance(point.m_lat, point.m_lon, curLat, curLon);
        // Example: 100 m covered in 2 time units is a speed of 50, which fails against a limit of
        // 50 because the test is >=.
        double speed = dist / deltaTime;
        return !(speed >= maxSpeed);
    }

    public boolean checkValidAcceleration(FLocation point, double speed, double time, double maxAccel) {
        double deltaTime = point.m_time - time;
        if (deltaTime < 0.00001) {
            return false;
        }

        // The change is measured from lastSpeed, the last accepted speed. Example: speed 12 now
        // against 8 before, over 2 time units, is 2, and it fails when maxAccel is 2 or less.
        double accel = (point.m_speed - this.lastSpeed) / deltaTime;
        return !(Math.abs(accel) >= maxAccel);
    }

    public boolean checkValidEstimate(FLocation rawPos, FLocation estPos, double maxDistErr) {
        double distErr = haversine_distance(rawPos.m_lat, rawPos.m_lon, estPos.m_lat, estPos.m_lon);
        // A distance exactly equal to maxDistErr passes.
        return !(distErr > maxDistErr);
    }

    public FLocation processLocationRecord(FLocation rawPos) {
        FLocation retStatus;

        // A record lacking any of these four validity bits is rejected with error 2 before any
        // filter state is touched.
        if (!rawPos.isValid(1) ||
            !rawPos.isValid(2) ||
            !rawPos.isValid(32) ||
            !rawPos.isValid(16)) {
            retStatus = new FLocation();
            retStatus.m_error = 2;
            retStatus.m_validFields = 256;
            return retStatus;
        }

        // Runs before the primary filter, so a point that jumps too far never updates either
        // filter.
        if (this.lastTime > 0.0 && !
            this.checkValidMeasurement(rawPos, this.lastLat, this.lastLon, this.lastTime,
            this.primaryCriteria.m_max_speed_limit)) {
            retStatus = new FLocation();
            retStatus.m_error = 8;
            retStatus.m_validFields = 256;
            return retStatus;
        }
        // The primary filter updates its own state here, even when a later gate rejects this
        // record.
        FLocation firstStatusInfo = this.primaryFilter.ProcesRecord(rawPos, maxAccuracy, srcMask);

        // Rejections from the prime filter already carry bit 256 and a nonzero error, so they are
        // passed through unchanged.
        if (firstStatusInfo.isValid(256) && firstStatusInfo.m_error != 0) {
            return firstStatusInfo;
        }

        if (Math.abs(firstStatusInfo.m_speed) > this.primaryCriteria.m_max_speed_limit) {
            firstStatusInfo.m_error = 8;
            firstStatusInfo.m_validFields |= 0x100;
            return firstStatusInfo;
        }

        if (!checkValidEstimate(rawPos, firstStatusInfo, this.primaryCriteria.m_max_disterr_limit)) {
            firstStatusInfo.m_error = 8;
            firstStatusInfo.m_validFields |= 0x100;
            return firstStatusInfo;
        }

        // Acceleration is judged on the filtered speed, not the raw one.
        if (this.lastTime > 0.0 && !checkValidAcceleration(firstStatusInfo, this.lastSpeed, this.lastTime, this.primaryCriteria.m_max_accel_limit)) {
            firstStatusInfo.m_error = 8;
            firstStatusInfo.m_validFields |= 0x100;
            return firstStatusInfo;
        }

        /* filter 2 to get pos info */
        FLocation secondStatus = this.secondaryFilter.ProcesRecord(rawPos, maxAccuracy, srcMask);

        if (secondStatus.isValid(256) && secondStatus.m_error != 0) {
            return secondStatus;
        }

        if (Math.abs(secondStatus.m_speed) > this.secondaryCriteria.m_max_speed_limit) {
            secondStatus.m_error = 8;
            secondStatus.m_validFields |= 0x100;
            return secondStatus;
        }

        // Update stores this speed even if the record is then rejected. On its first call, or
        // after a gap above the reset limit, LowPassFilter returns the input unchanged, so the
        // ratio test below passes whenever speedBeta is at least 1.
        double smoothSpeed = this.speedFilter.Update(secondStatus.m_speed, secondStatus.m_time);

        // Example: with speedBeta 2 and a smoothed speed of 5 the bound is 10, so a filtered speed
        // of 12 is rejected.
        if (Math.abs(secondStatus.m_speed) > this.speedBeta * Math.abs(smoothSpeed)) {
            secondStatus.m_error = 8;
            secondStatus.m_validFields |= 0x100;
            return secondStatus;
        }

        if (!checkValidEstimate(rawPos, secondStatus, this.secondaryCriteria.m_max_disterr_limit)) {
            secondStatus.m_error = 8;
            secondStatus.m_validFields |= 0x100;
            return secondStatus;
        }
        // Only reached when every gate passed, so the next record's jump and acceleration checks
        // measure against this estimate.
        this.lastTime = secondStatus.m_time;
        this.lastSpeed = secondStatus.m_speed;
        this.lastLat = secondStatus.m_lat;
        this.lastLon = secondStatus.m_lon;

        return secondStatus;
    }
}
