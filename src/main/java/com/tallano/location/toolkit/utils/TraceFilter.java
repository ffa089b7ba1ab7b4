/*
 * Decides whether each incoming track point should be used, rejecting inaccurate, jumping or
 * outlying positions. isProceedPoint runs the checks in order: null fields, accuracy, large jump,
 * then the running-average outlier test. lastPoint and avgDist are static, so every TraceFilter
 * instance reads and updates the same reference point and average. Only isAbnormalPoint advances
 * that state.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.model.TrackResponse;

public class TraceFilter {

    /**
     * Shared across all instances. It is replaced only by a timeout reset or by an accepted move
     * of more than 1 distance unit.
     */
    public static TrackResponse lastPoint;
    /**
     * A value of 0 means no average yet. In that state the outlier test is skipped and the next
     * accepted move seeds the average directly.
     */
    public static double avgDist = 0;
    private float traceFactor;
    private int timeOut;
    private int distFactor;
    private float largeDist;

    public TraceFilter(float traceFactor, int timeOut, int distFactor, float largeDist) {
        this.traceFactor = traceFactor;
        this.timeOut = timeOut;
        this.distFactor = distFactor;
        this.largeDist = largeDist;
    }

    /**
     * Rejects a point that is more than largeDist from lastPoint while the time gap is still under
     * the timeout. It reads lastPoint but never updates it. If either point lacks a position it
     * does not reject.
     */
    private boolean isLargeDistance(TrackResponse newPoint) {
        if (newPoint == null || newPoint.location == null || newPoint.location.position == null || newPoint.location.position.point == null)
            return false;

        if (lastPoint == null || lastPoint.location == null
                || lastPoint.location.position == null || lastPoint.location.position.point == null)
            return false;

        double duration = newPoint.location.position.timestamp - lastPoint.location.position.timestamp;

        double dist = GeoUtils.distancePoints(newPoint.location.position.point, lastPoint.location.position.point);

        // timeOut is multiplied by 1000 before it is compared with the timestamp difference.
        if (duration < timeOut * 1000 && dist > largeDist)
            return true;

        return false;
    }

    private boolean isAbnormalPoint(TrackResponse newPoint) {
        // A missing reference, or a gap longer than the timeout, restarts tracking from this point
        // and clears the average. The point is accepted.
        if (lastPoint == null || newPoint.location == null || newPoint.location.position == null
                || lastPoint.location == null || lastPoint.location.position == null
                || (newPoint.location.position.timestamp - lastPoint.location.position.timestamp) > timeOut * 1000) {
            // this is the first point or after timeout, just record it
            lastPoint = newPoint;
            avgDist = 0;
            return false;
        }

        double dist = GeoUtils.distancePoints(newPoint.location.position.point, lastPoint.location.position.point);

        // Example: avgDist 10 and distFactor 3 reject any move over 30. A rejected point does not
        // replace lastPoint, so the next point is measured from the old reference.
        if (avgDist > 0 && dist > distFactor * avgDist) {
            return true;
        }

        // update average
        if (dist > 1) {
            // normal point
            if (avgDist > 0) {
                // Weighted running average. With traceFactor 0.8, avgDist 10 and dist 20, the
                // result is 8 + 4 = 12.
                avgDist = avgDist * traceFactor + dist * (1 - traceFactor);
            } else {
                avgDist = dist;
            }
            lastPoint = newPoint;

            System.out.println("updated avg dist: " + avgDist);
        }

        return false;
    }

    /**
     * Returns true only when the point passes every check. The order matters: isAbnormalPoint runs
     * last because it is the only step that changes the shared state.
     */
    public boolean isProceedPoint(TrackResponse point) {
        if (point == null || point.location == null || point.location.position == null) {
            return false;
        }

        if (isInvalidGnss(point)) {
            return false;
        }

        if (isLargeDistance(point)) {
            return false;
        }

        return !isAbnormalPoint(point);
    }

    private boolean isInvalidGnss(TrackResponse point) {
        // Any accuracy value above 50 is treated as unusable.
        if (point != null && point.location != null && point.location.position != null && point.location.position.accuracy > 50) {
            return true;
        }
        return false;
    }
}
