/*
 * Drives the location filters with fixes built the way the service builds them: a TrackResponse is
 * assembled and converted by TrackUtil.getLocation into an FLocation. CascadeFilter is checked for
 * its first-fix reset, smoothing, rejection of bad fixes, jump detection and Reset. PrimeFilter is
 * checked for gap resets and for time that does not advance, and LowPassFilter for its weighting
 * and restart after a gap. Each filter keeps state between calls, so the order of calls within a
 * test matters.
 */
package com.tallano.location.toolkit.filter;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.tallano.location.toolkit.model.*;
import com.tallano.location.toolkit.utils.TrackUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    static final double LAT = 31.2304;

    /** A server answer run through TrackUtil, as BaseServiceController feeds the filter. */
    static FLocation fix(String source, double lat, double acc, long timeMs) {
        TrackResponse r = new TrackResponse("t");
        r.location = new LocationResponse();
        r.location.position = new Position();
        r.location.position.source = source;
        r.location.position.accuracy = acc;
        // LngLat takes longitude first, then latitude, then altitude.
        r.location.position.point = new LngLat(121.47, lat, 0);
        r.location.timestamp = timeMs;
        return TrackUtil.getLocation(r, null);
    }

    @Test
    public void cascadeFilterAcceptsSmoothsAndRejectsOutliers() {
        // built as BaseServiceController builds it
        CascadeFilter filter = new CascadeFilter(new CascadeFilterParams(new OutlierCritieria(500, 35, 8),
                new OutlierCritieria(50, 35, 4), new PrimeFilterParams(2, 5, 600),
                new PrimeFilterParams(0.1, 5, 600), 0.3, 5.0), 500.0, 8);
        filter.setCascadeFilterParams(500.0, 8, 0.3, 5.0);
        long t = 1_700_000_000_000L;
        // The first fix has no error and sets the reset flag, which starts the track.
        FLocation last = filter.processLocationRecord(fix("wifi", LAT, 20, t));
        assertEquals(asList(0, true), asList(last.m_error, last.m_reset_flag));
        for (int i = 1; i <= 4; i++) { // ~3.3 m north every 3 s
            double raw = LAT + i * 3e-5;
            FLocation out = filter.processLocationRecord(fix("wifi", raw, 20, t + i * 3000L));
            // m_time is in seconds, the fix's milliseconds divided by 1000.
            assertEquals(asList(0, false, (t + i * 3000L) / 1000.0), asList(out.m_error, out.m_reset_flag, out.m_time));
            assertTrue(out.m_lat < raw && out.m_lat > last.m_lat); // smoothed towards the track
            last = out;
        }
        // Moves past the last smoothed fix at t + 12000 ms.
        t += 12_000;
        FLocation invalid = fix("wifi", LAT, 20, t + 1000);
        // Only bits 8, 16 and 32 are marked valid, so the time and position bits are missing.
        invalid.m_validFields = 8 | 16 | 32; // time and position not valid
        // Each of the three gives error 2. The mask of 8 excludes the cell source, accuracy 501
        // exceeds the limit of 500, and the third record lacks valid time and position.
        assertEquals(asList(2, 2, 2), asList(filter.processLocationRecord(fix("cell", LAT, 20, t + 1000)).m_error,
                filter.processLocationRecord(fix("wifi", LAT, 501, t + 1000)).m_error,
                filter.processLocationRecord(invalid).m_error)); // cell masked by 8, accuracy > 500, invalid

        // One degree of latitude within 3 s is rejected as a jump, with error 8 and only bit 256
        // left valid.
        FLocation jump = filter.processLocationRecord(fix("wifi", LAT + 1, 20, t + 3000)); // 110 km in 3 s
        assertEquals(asList(8, 256), asList(jump.m_error, jump.m_validFields));
        // Continues the earlier track (the last raw fix was at LAT + 12e-5) and is accepted
        // without a reset, landing within 5e-5 of the raw latitude.
        FLocation next = filter.processLocationRecord(fix("wifi", LAT + 13e-5, 20, t + 3000));
        assertEquals(asList(0, false), asList(next.m_error, next.m_reset_flag)); // reference did not move
        assertEquals(LAT + 13e-5, next.m_lat, 5e-5);

        filter.Reset(); // the same jump is now a fresh start
        FLocation fresh = filter.processLocationRecord(fix("wifi", LAT + 1, 20, t + 6000));
        assertEquals(asList(0, true), asList(fresh.m_error, fresh.m_reset_flag));
        // After Reset, the first fix passes through unsmoothed.
        assertEquals(LAT + 1, fresh.m_lat, 1e-9);
    }

    @Test
    public void primeFilterResetsAfterGapAndRejectsTimeGoingBack() {
        // The third argument, 600, acts as the gap limit in seconds, as the timestamps below show.
        PrimeFilter filter = new PrimeFilter(0.1, 5.0, 600);
        FLocation out = filter.ProcesRecord(fix("wifi", LAT, 20, 1_000_000), 500, 8);
        // Only the first record carries bit 0x200 together with the reset flag; later records drop
        // it.
        assertEquals(asList(true, true), asList(out.m_reset_flag, out.isValid(0x200)));
        out = filter.ProcesRecord(fix("wifi", LAT + 2e-5, 20, 1_010_000), 500, 8);
        assertEquals(asList(false, false), asList(out.m_reset_flag, out.isValid(0x200)));
        // 1_610_000 - 1_010_000 ms is 600 s, exactly the limit, and does not reset.
        assertFalse(filter.ProcesRecord(fix("wifi", LAT, 20, 1_610_000), 500, 8).m_reset_flag); // gap == limit
        // A gap of 601 s does reset, and the reset fix takes the raw latitude.
        out = filter.ProcesRecord(fix("wifi", LAT + 1e-3, 20, 2_211_000), 500, 8); // gap > limit
        assertTrue(out.m_reset_flag);
        assertEquals(LAT + 1e-3, out.m_lat, 1e-9);
        for (long time : new long[] {2_211_000, 2_200_000}) { // no time gone by (right after the reset), backwards
            out = filter.ProcesRecord(fix("wifi", LAT, 20, time), 500, 8);
            // Both give error 2 with only bit 256 valid.
            assertEquals(asList(2, 256), asList(out.m_error, out.m_validFields));
        }
    }

    @Test
    public void lowPassFilterSmoothsAndRestartsAfterGap() {
        // Weight 0.3 toward each new value, with a 600 s gap limit.
        LowPassFilter filter = new LowPassFilter(0.3, 600);
        // Trace: 20 is taken raw; then 20 + 0.3 x (10 - 20) = 17; 600 s later, not over the limit,
        // 17 + 0.3 x (10 - 17) = 14.9; 601 s after that the filter restarts at 40.
        assertArrayEquals(new double[] {20, 17, 14.9, 40}, new double[] {filter.Update(20, 1), filter.Update(10, 2),
                filter.Update(10, 602), filter.Update(40, 1203)}, 1e-9); // raw first; gap > 600 restarts
    }
}
