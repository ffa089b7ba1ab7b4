package com.tallano.location.toolkit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.tallano.location.toolkit.model.FLocation;
import com.tallano.location.toolkit.model.LngLat;
import com.tallano.location.toolkit.model.LocationResponse;
import com.tallano.location.toolkit.model.Position;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.TrackUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private static final double LAT = 31.2304, LON = 121.4702;

    /** A server answer run through TrackUtil, as BaseServiceController feeds the filter. */
    private static FLocation fix(String source, double lat, double lon, double acc, long timeMs) {
        TrackResponse r = new TrackResponse("t");
        r.location = new LocationResponse();
        r.location.position = new Position();
        r.location.position.source = source;
        r.location.position.accuracy = acc;
        r.location.position.point = new LngLat(lon, lat, 0);
        r.location.timestamp = timeMs;
        return TrackUtil.getLocation(r, null);
    }

    /** Built exactly as BaseServiceController builds it. */
    private static CascadeFilter serviceFilter() {
        CascadeFilterParams params = new CascadeFilterParams(new OutlierCritieria(500.0, 35.0, 8.0),
                new OutlierCritieria(50.0, 35.0, 4.0), new PrimeFilterParams(2.0, 5.0, 600),
                new PrimeFilterParams(0.1, 5.0, 600), 0.3, 5.0);
        CascadeFilter filter = new CascadeFilter(params, 500.0, 8);
        filter.setCascadeFilterParams(500.0, 8, 0.3, 5.0);
        return filter;
    }

    @Test
    public void cascadeFilterAcceptsSmoothsAndRejectsOutliers() {
        CascadeFilter filter = serviceFilter();
        long t = 1_700_000_000_000L;
        FLocation first = filter.processLocationRecord(fix("wifi", LAT, LON, 20, t));
        assertEquals(0, first.m_error);
        assertTrue(first.m_reset_flag);
        assertEquals(LAT, first.m_lat, 1e-9);

        FLocation last = first;
        for (int i = 1; i <= 4; i++) {
            double rawLat = LAT + i * 3e-5; // ~3.3 m north every 3 s
            FLocation out = filter.processLocationRecord(fix("wifi", rawLat, LON, 20, t + i * 3000L));
            assertEquals("fix " + i, 0, out.m_error);
            assertFalse(out.m_reset_flag);
            assertEquals((t + i * 3000L) / 1000.0, out.m_time, 1e-6);
            // smoothed: pulled back towards the track, between the previous estimate and the raw fix
            assertTrue(out.m_lat < rawLat && out.m_lat > last.m_lat);
            last = out;
        }
        long tn = t + 12000;

        // a cell fix is masked by srcMask 8, an inaccurate fix is over maxAccuracy 500
        assertEquals(2, filter.processLocationRecord(fix("cell", LAT, LON, 20, tn + 1000)).m_error);
        assertEquals(2, filter.processLocationRecord(fix("wifi", LAT, LON, 501, tn + 1000)).m_error);
        // required fields missing
        FLocation invalid = fix("wifi", LAT, LON, 20, tn + 1000);
        invalid.m_validFields = 8 | 16 | 32;
        FLocation err = filter.processLocationRecord(invalid);
        assertEquals(2, err.m_error);
        assertEquals(256, err.m_validFields);

        // ~110 km in 3 s: rejected before touching the filters
        FLocation jump = fix("wifi", LAT + 1.0, LON, 20, tn + 3000);
        FLocation rejected = filter.processLocationRecord(jump);
        assertEquals(8, rejected.m_error);
        assertEquals(256, rejected.m_validFields);
        // the reference did not move: the next nearby fix continues the track
        FLocation next = filter.processLocationRecord(fix("wifi", LAT + 13e-5, LON, 20, tn + 3000));
        assertEquals(0, next.m_error);
        assertFalse(next.m_reset_flag);
        assertEquals(LAT + 13e-5, next.m_lat, 5e-5);

        // after Reset the same jump is a fresh start, taken as is
        filter.Reset();
        FLocation fresh = filter.processLocationRecord(fix("wifi", LAT + 1.0, LON, 20, tn + 6000));
        assertEquals(0, fresh.m_error);
        assertTrue(fresh.m_reset_flag);
        assertEquals(LAT + 1.0, fresh.m_lat, 1e-9);
        assertEquals(LON, fresh.m_lon, 1e-9);
    }

    @Test
    public void primeFilterResetsAfterGapAndRejectsTimeGoingBack() {
        PrimeFilter filter = new PrimeFilter(0.1, 5.0, 600);
        FLocation a = fix("wifi", LAT, LON, 20, 1_000_000);
        FLocation out = filter.ProcesRecord(a, 500, 8);
        assertTrue(out.m_reset_flag);
        assertTrue(out.isValid(0x200));
        assertEquals(16, out.m_src);

        out = filter.ProcesRecord(fix("wifi", LAT + 2e-5, LON, 20, 1_010_000), 500, 8);
        assertEquals(0, out.m_error);
        assertFalse(out.m_reset_flag);
        assertFalse(out.isValid(0x200));
        assertNotEquals(LAT + 2e-5, out.m_lat, 1e-7);

        // a gap of exactly the limit (600 s) still continues, one beyond restarts at the raw fix
        out = filter.ProcesRecord(fix("wifi", LAT, LON, 20, 1_610_000), 500, 8);
        assertFalse(out.m_reset_flag);
        out = filter.ProcesRecord(fix("wifi", LAT + 1e-3, LON, 20, 2_211_000), 500, 8);
        assertTrue(out.m_reset_flag);
        assertEquals(LAT + 1e-3, out.m_lat, 1e-9);

        // time going backwards is an error and leaves the state alone
        out = filter.ProcesRecord(fix("wifi", LAT, LON, 20, 2_200_000), 500, 8);
        assertEquals(2, out.m_error);
        assertEquals(256, out.m_validFields);
        out = filter.ProcesRecord(fix("wifi", LAT + 1e-3, LON, 20, 2_212_000), 500, 8);
        assertEquals(0, out.m_error);
        assertFalse(out.m_reset_flag);
    }

    @Test
    public void lowPassFilterSmoothsAndRestartsAfterGap() {
        LowPassFilter filter = new LowPassFilter(0.3, 600);
        assertEquals(20.0, filter.Update(20, 1), 1e-9); // first value is taken raw
        assertEquals(17.0, filter.Update(10, 2), 1e-9); // 0.3*10 + 0.7*20
        assertEquals(14.9, filter.Update(10, 602), 1e-9); // gap of exactly 600 still smooths
        assertEquals(40.0, filter.Update(40, 1203), 1e-9); // gap > 600: raw value restarts
        filter.Reset(0.5);
        assertEquals(8.0, filter.Update(8, 1204), 1e-9);
        assertEquals(6.0, filter.Update(4, 1205), 1e-9);
        // an alpha outside [0, 1] means no smoothing
        LowPassFilter none = new LowPassFilter(1.5, 600);
        none.Update(20, 1);
        assertEquals(10.0, none.Update(10, 2), 1e-9);
    }
}
