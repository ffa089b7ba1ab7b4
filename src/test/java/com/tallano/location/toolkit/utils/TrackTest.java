package com.tallano.location.toolkit.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;


import com.tallano.location.toolkit.model.FLocation;
import com.tallano.location.toolkit.model.LngLat;
import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationInfo;
import com.tallano.location.toolkit.model.LocationResponse;
import com.tallano.location.toolkit.model.Position;
import com.tallano.location.toolkit.model.SensorData;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.trust.SensorInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    private static TrackResponse response(String source, long positionTime, long locationTime) {
        TrackResponse r = new TrackResponse("id");
        r.location = new LocationResponse();
        r.location.timestamp = locationTime;
        r.location.position = new Position();
        r.location.position.timestamp = positionTime;
        r.location.position.source = source;
        r.location.position.accuracy = 35;
        r.location.position.point = new LngLat(121.47, 31.23, 12);
        return r;
    }

    @Test
    public void getLocationMapsSourceMaskAndTime() {
        Location gps = new Location("gps");
        gps.setAccuracy(4);
        gps.setAltitude(50);
        gps.setBearing(90);
        gps.setSpeed(3);

        FLocation wifi = TrackUtil.getLocation(response("wifi", 0, 1500), gps);
        assertEquals(2, wifi.m_src);
        assertEquals(315, wifi.m_validFields);
        assertEquals(1.5, wifi.m_time, 1e-9); // location timestamp, in seconds
        assertEquals(31.23, wifi.m_lat, 1e-9);
        assertEquals(121.47, wifi.m_lon, 1e-9);
        assertEquals(35f, wifi.m_pos_acc, 0); // server accuracy kept for non-GNSS
        assertEquals(12, wifi.m_alt, 1e-9);
        assertEquals(0, wifi.m_error);

        assertEquals(8, TrackUtil.getLocation(response("cell", 0, 1500), gps).m_src);
        assertEquals(0, TrackUtil.getLocation(response("fused", 0, 1500), gps).m_src);

        FLocation gnss = TrackUtil.getLocation(response("gnss", 0, 2000), gps);
        assertEquals(1, gnss.m_src);
        assertEquals(511, gnss.m_validFields);
        assertEquals(4f, gnss.m_pos_acc, 0);
        assertEquals(50, gnss.m_alt, 1e-9);
        assertEquals(90f, gnss.m_heading, 0);
        assertEquals(3f, gnss.m_speed, 0);
        assertEquals(31.23, gnss.m_lat, 1e-9); // position still from the server

        FLocation gnssNoFix = TrackUtil.getLocation(response("gnss", 0, 2000), null);
        assertEquals(1, gnssNoFix.m_src);
        assertEquals(315, gnssNoFix.m_validFields);
        assertEquals(35f, gnssNoFix.m_pos_acc, 0);

        TrackResponse noPoint = response("wifi", 0, 1);
        noPoint.location.position.point = null;
        assertNull(TrackUtil.getLocation(noPoint, gps));
        assertNull(TrackUtil.getLocation(new TrackResponse("x"), gps));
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

        Track track = TrackManager.getLocationTrack(info, location, "5.5.0");
        assertEquals("dev", track.asset.id);
        assertEquals("mac", track.asset.macAddressMd5);
        assertEquals("imei", track.asset.imeiMd5);
        assertEquals("ten", track.asset.tenant);
        assertEquals("app", track.asset.product);
        assertEquals("prod", track.product.name);
        assertEquals("5.5.0", track.product.version);
        assertSame(location, track.location);
        assertEquals(1, track.product.comment.length);
        // AES-128 of a 19-byte text: two blocks, as lower-case hex
        assertTrue(track.product.comment[0], track.product.comment[0].matches("[0-9a-f]{64}"));
        assertNotEquals(track.id, TrackManager.getLocationTrack(info, location, "5.5.0").id);

        Track bt = TrackManager.getBluetoothTrack(info, location, "1.0");
        assertEquals("dev", bt.asset.id);
        assertEquals("imei", bt.asset.imeiMd5);
        assertNull(bt.asset.macAddressMd5);
        assertNull(bt.product.comment);
        assertSame(location, bt.location);

        // sensor samples: a real SensorInfoManager with an accelerometer, sampled every 10 ms
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        SensorInfoManager manager = SensorInfoManager.getInstance();
        manager.init(context, 100);
        manager.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {9.81f, 4.905f, 0f}).build());
        manager.startRecord();
        long deadline = System.currentTimeMillis() + 5000;
        while (manager.getSensorData().get(0).values.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        manager.stopRecord();
        Field executorField = SensorInfoManager.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        ExecutorService executor = (ExecutorService) executorField.get(manager);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS)); // sampler finished
        executorField.set(manager, Executors.newCachedThreadPool());

        Track sensorTrack = TrackManager.getSensorTrack(info, manager, "1.0");
        assertEquals("dev", sensorTrack.asset.id);
        assertEquals(1, sensorTrack.sensorDatas.size());
        SensorData data = sensorTrack.sensorDatas.get(0);
        assertEquals("accelerometer", data.name);
        assertEquals(100, data.frequency);
        // the samples went out once: the list was reset, the track keeps its copy
        assertTrue(TrackManager.getSensorTrack(info, manager, "1.0").sensorDatas.get(0).values.isEmpty());
        assertTrue(data.values.size() >= 3 && data.values.size() % 3 == 0);
        assertEquals(List.of(10000, 5000, 0), data.values.subList(0, 3)); // units of 1/10000 g

        // fast track: MD5 of the MAC only when there is one
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wm).setConnectionInfo(wifiInfo);
        Track fast = TrackManager.getFastLocationTrack(context, location, "2.0");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("aa:bb:cc:dd:ee:ff".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), fast.asset.macAddressMd5);
        assertEquals("WzLocation", fast.product.name);
        assertEquals("2.0", fast.product.version);
        assertEquals(DeviceIdUtil.getDeviceId(context), fast.asset.id);
        shadowOf(wifiInfo).setMacAddress(null);
        assertNull(TrackManager.getFastLocationTrack(context, location, "2.0").asset.macAddressMd5);
    }
}
