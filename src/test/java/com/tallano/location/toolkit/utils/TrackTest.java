/*
 * Robolectric tests for TrackUtil.getLocation and for TrackManager. getLocation turns a server
 * TrackResponse plus an optional local fix into an FLocation. TrackManager builds location,
 * Bluetooth, sensor and fast-location tracks from LocalInfo, from a SensorInfoManager fed through
 * the shadow SensorManager, and from the shadow WifiManager's connection info.
 */
package com.tallano.location.toolkit.utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.*;
import android.location.Location;
import android.net.wifi.*;

import com.tallano.location.toolkit.model.*;
import com.tallano.location.toolkit.trust.SensorInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /**
     * The point is given as longitude 121.47, latitude 31.23, altitude 12. The 1500 ms timestamp
     * is expected back as 1.5 seconds.
     */
    static TrackResponse response(String source) {
        TrackResponse r = new TrackResponse("id");
        r.location = new LocationResponse();
        r.location.timestamp = 1500;
        r.location.position = new Position();
        r.location.position.source = source;
        r.location.position.accuracy = 35;
        r.location.position.point = new LngLat(121.47, 31.23, 12);
        return r;
    }

    /**
     * Lists the FLocation fields in the order the assertions spell out. It needs a response with a
     * point, since getLocation returns null without one.
     */
    static List<Object> fields(TrackResponse r, Location fix) {
        FLocation l = TrackUtil.getLocation(r, fix);
        return asList(l.m_src, l.m_validFields, l.m_time, l.m_lat, l.m_lon, l.m_alt, l.m_pos_acc, l.m_heading, l.m_speed);
    }

    @Test
    public void getLocationMapsSourceMaskAndTime() {
        Location gps = new Location("gps");
        gps.setAccuracy(4);
        gps.setAltitude(50);
        gps.setBearing(90);
        gps.setSpeed(3);
        // {source, mask, time in s, lat, lon, alt, accuracy, heading, speed}; a fix only counts for GNSS
        assertEquals(asList(2, 315, 1.5, 31.23, 121.47, 12.0, 35f, 0f, 0f), fields(response("wifi"), gps));
        assertEquals(asList(8, 315, 1.5, 31.23, 121.47, 12.0, 35f, 0f, 0f), fields(response("cell"), gps));
        assertEquals(asList(0, 315, 1.5, 31.23, 121.47, 12.0, 35f, 0f, 0f), fields(response("fused"), gps));
        // With a GNSS source and a fix, the mask grows from 315 to 511 (adding 4 + 64 + 128).
        // Altitude, accuracy, bearing and speed then come from the fix (50, 4, 90, 3) instead of
        // the response (12, 35, 0, 0).
        assertEquals(asList(1, 511, 1.5, 31.23, 121.47, 50.0, 4f, 90f, 3f), fields(response("gnss"), gps));
        // Without a fix, a GNSS response keeps the response's values and the 315 mask.
        assertEquals(asList(1, 315, 1.5, 31.23, 121.47, 12.0, 35f, 0f, 0f), fields(response("gnss"), null));
        TrackResponse noPoint = response("wifi");
        noPoint.location.position.point = null;
        assertNull(TrackUtil.getLocation(noPoint, gps));
    }

    @Test
    public void trackManagerBuildsTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalInfo info = new LocalInfo();
        info.deviceId = "dev";
        info.imeiMD5 = "imei";
        info.macMD5 = "mac";
        info.tenant = "ten";
        info.applicationId = "app";
        info.product = "prod";
        LocationInfo location = new LocationInfo();

        // Expected mapping: deviceId to asset.id, applicationId to asset.product, product to
        // product.name, and the version argument to product.version.
        Track track = TrackManager.getLocationTrack(info, location, "5.5.0");
        Asset a = track.asset;
        assertArrayEquals(new String[] {"dev", "mac", "imei", "ten", "app", "prod", "5.5.0"}, new String[] {
                a.id, a.macAddressMd5, a.imeiMd5, a.tenant, a.product, track.product.name, track.product.version});
        assertSame(location, track.location);
        assertEquals(1, track.product.comment.length);
        assertTrue(track.product.comment[0].matches("[0-9a-f]{64}")); // AES of 19 bytes: 2 blocks, hex
        // Each call draws a new track id, even for identical input.
        assertNotEquals(track.id, TrackManager.getLocationTrack(info, location, "5.5.0").id);

        // The Bluetooth track carries no MAC hash and no product comment.
        Track bt = TrackManager.getBluetoothTrack(info, location, "1.0");
        assertArrayEquals(new String[] {"dev", "imei", null, "prod"},
                new String[] {bt.asset.id, bt.asset.imeiMd5, bt.asset.macAddressMd5, bt.product.name});
        assertNull(bt.product.comment);

        // a real SensorInfoManager with an accelerometer and significant motion, sampled every 10 ms
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        for (Sensor sensor : asList(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), motion, linear)) {
            shadowOf(sm).addSensor(sensor);
        }
        SensorInfoManager manager = SensorInfoManager.getInstance();
        manager.init(context, 100);
        manager.registerListener(); // record mode 3: linear acceleration
        // 9.81 and 4.905 are 1 g and 0.5 g, which the sensor track later reports as 10000 and
        // 5000.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear)
                .setValues(new float[] {9.81f, 4.905f, 0f}).build());
        manager.unRegisterListener();
        // This significant-motion event is delivered straight to the manager after unregistering,
        // bypassing the shadow. Its value 1 is later expected as 1000.
        manager.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(motion).setValues(new float[] {1, 0, 0}).build());
        manager.startRecord();
        // Polls for up to five seconds until at least one sample lands in the first SensorData.
        for (long end = System.currentTimeMillis() + 5000;
             manager.getSensorData().get(0).values.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        manager.stopRecord();
        // The private executor is shut down and awaited so that no sample is written while the
        // assertions read the data. It is then replaced so the manager still has a working
        // executor.
        Field executor = SensorInfoManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ExecutorService sampler = (ExecutorService) executor.get(manager);
        sampler.shutdown();
        assertTrue(sampler.awaitTermination(5, TimeUnit.SECONDS)); // no sample in flight
        executor.set(manager, Executors.newCachedThreadPool());

        Track sensors = TrackManager.getSensorTrack(info, manager, "1.0");
        assertEquals("dev", sensors.asset.id);
        // A second getSensorTrack finds no values, so building a track empties the recorded
        // samples. The first track's list keeps its own values.
        assertTrue(TrackManager.getSensorTrack(info, manager, "1.0").sensorDatas.get(0).values.isEmpty());
        SensorData data = sensors.sensorDatas.get(0);
        assertEquals("accelerometer", data.name);
        assertEquals(100, data.frequency);
        // Samples are stored as x, y, z triples.
        assertEquals(0, data.values.size() % 3);
        assertEquals(List.of(10000, 5000, 0), data.values.subList(0, 3)); // 1/10000 g, copy kept
        data = sensors.sensorDatas.get(1);
        assertEquals(asList("significant_motion", 1000, 0, 0), asList(data.name, data.values.get(0),
                data.values.get(1), data.values.get(2)));

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wm).setConnectionInfo(wifi);
        Track fast = TrackManager.getFastLocationTrack(context, location, "2.0");
        assertEquals("6424e2dce251d76b3113dfa5a4b7d2d2", fast.asset.macAddressMd5); // md5 of the MAC
        // The fast track takes its id from DeviceIdUtil and its MAC hash from the WifiManager's
        // connection info, not from a LocalInfo.
        assertEquals(DeviceIdUtil.getDeviceId(context), fast.asset.id);
        assertEquals("WzLocation", fast.product.name);
        shadowOf(wifi).setMacAddress(null);
        // A connection with no MAC gives a null hash.
        assertNull(TrackManager.getFastLocationTrack(context, location, "2.0").asset.macAddressMd5);
    }
}
