/*
 * Runs WzLocationClient end to end under Robolectric. Each test sets what the radios, sensors,
 * network and location providers report, then starts a client against a local PositioningServer.
 * It checks both the requests the server received and the WzLocation objects or error codes the
 * listener collected. setUp clears SDK singletons, starts the server, installs an app key and
 * grants consent. Tests drive time with waitFor and idle, which pump the main looper. tearDown
 * destroys only the latest client and stops the server, so a test that builds several clients must
 * destroy the earlier ones itself.
 */
package com.tallano.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.CoordTransform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import positioning.PositioningServer;

/**
 * The jobs an app sees: a WzLocationClient started against the stand-in positioning server, with
 * readings fed through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    /**
     * MAC prefix for the six access points that hearStoreWifi reports. Appending 1 to 6 gives
     * AA:10:00:00:00:01 to :06, which the tests expect the server to locate.
     */
    private static final String STORE_WIFI = "AA:10:00:00:00:0";

    private PositioningServer server;
    private Context context;
    private WzLocationClient client;
    /**
     * Filled by the listener installed in start. errors holds the codes of each WzException
     * received.
     */
    private final List<WzLocation> locations = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the server and client exist, so no cached location, scan or screen state
        // from an earlier test leaks into this one.
        resetSingletons();
        server = PositioningServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Without this metadata startLocation fails with NO_APPKEY, as
        // errorsReachTheListenerAsWzException checks.
        setAppKey("test-key");
        // Both the notice flags and the agreement are set. privacyConsentGatesEveryPost withdraws
        // the agreement to show that nothing is posted without it.
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
    }

    @After
    public void tearDown() {
        // Null when a test failed before calling start. Only the most recent client is destroyed
        // here.
        if (client != null) client.onDestroy();
        server.stop();
    }

    @Test
    public void privacyConsentGatesEveryPost() {
        // Consent is withdrawn before start. The client runs, but it must post nothing and deliver
        // nothing for three seconds.
        MapsInitializer.updatePrivacyAgree(context, false);
        hearStoreWifi();
        start(option(0));
        idle(3000);
        assertTrue(server.received().isEmpty());
        assertTrue(locations.isEmpty());

        // Granting consent while the client runs must be enough for it to post without a restart.
        // Exactly one request is expected by the time the first location arrives.
        MapsInitializer.updatePrivacyAgree(context, true);
        assertTrue(waitFor(() -> locations.size() > 0, 10000));
        assertEquals(1, server.received().size());
    }

    @Test
    public void continuousLocationReachesTheListenerUntilStopped() throws Exception {
        hearStoreWifi();
        start(option(0));
        // Two locations at a 2000 ms interval show that the client repeats rather than answering
        // once.
        assertTrue(waitFor(() -> locations.size() >= 2, 15000));

        WzLocation location = locations.get(0);
        // The tolerance of 0.0005 degrees is roughly 55 m of latitude (0.0005 × 111 km).
        assertEquals(31.2303, location.getLatitude(), 0.0005);
        assertEquals(121.4702, location.getLongitude(), 0.0005);
        assertTrue(location.getAccuracy() >= 10);
        assertEquals("wifi", location.getSource());
        // The location's id echoes the id the client sent in its first request, which ties each
        // answer to its request.
        assertEquals(new JSONObject(server.received().get(0).body).getString("id"), location.getId());
        assertEquals("Shanghai", location.getCity());
        assertEquals("Huangpu", location.getDistrict());
        assertEquals("Nanjing Road", location.getBusinessAreas().get(0).getName());
        assertEquals("Lantern Coffee", location.getPlace().getName());
        assertEquals(301, location.getPlace().getCategoryId());
        assertEquals("coffee", location.getTags().get(0).getName());
        assertEquals("Suzhou Creek Park", location.getNearbyPlaces().get(0).getName());
        JSONObject track = new JSONObject(server.received().get(0).body);
        // All six access points that were heard go into the request.
        assertEquals(6, track.getJSONObject("location").getJSONArray("wifis").length());

        // stopLocation gets 500 ms to settle. The next three seconds, longer than one 2000 ms
        // interval, must add no request.
        client.stopLocation();
        idle(500);
        int posted = server.received().size();
        idle(3000);
        assertEquals(posted, server.received().size());
    }

    @Test
    public void locateOnceGivesOneLocationThenStops() {
        hearStoreWifi();
        LocationOption option = option(0);
        // isLocateOnce should give one location and one request. Three idle seconds, more than one
        // interval, would catch any repeat.
        option.isLocateOnce = true;
        start(option);
        assertTrue(waitFor(() -> locations.size() == 1, 10000));
        idle(3000);
        assertEquals(1, locations.size());
        assertEquals(1, server.received().size());
    }

    @Test
    public void sceneModeGivesMainAndSubSceneAndResendsWhenStill() throws Exception {
        // A linear-acceleration sensor is added to the shadow SensorManager so that isUsingSensor
        // has readings to react to.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor linearAcceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensorManager).addSensor(linearAcceleration);
        hearStoreWifi();
        LocationOption option = option(1);
        // Service mode 1 goes to the scene path, so the answer carries main and sub scenes instead
        // of a place.
        option.traceUrl = server.url(PositioningServer.SCENE_PATH);
        option.isUsingSensor = true;
        start(option);
        assertTrue(waitFor(() -> locations.size() > 0, 10000));
        WzLocation location = locations.get(0);
        assertEquals("Riverside Plaza", location.getMainScene().getName());
        assertEquals("Lantern Coffee", location.getSubScene().getName());
        assertNull(location.getPlace());
        assertEquals(PositioningServer.SCENE_PATH, server.received().get(0).path);

        // A still device: the saver turns inactive and the last location is sent again, unasked.
        int posted = server.received().size();
        int received = locations.size();
        assertTrue(waitFor(() -> {
            // A near-zero reading is sent on every pump, so the sensor keeps reporting stillness
            // until two more locations arrive.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(linearAcceleration).setValues(new float[]{0f, 0f, 0.01f}).build());
            return locations.size() >= received + 2;
        }, 15000));
        // The repeated location keeps the first one's id, so it is the cached result sent again.
        // At most one new request may be made meanwhile.
        assertEquals(location.getId(), locations.get(locations.size() - 1).getId());
        assertTrue(server.received().size() <= posted + 1);
    }

    @Test
    public void anotherAppsFixLocatesWifiTheServerDoesNotKnow() throws Exception {
        // A single unknown MAC, which the server cannot place on its own.
        hear("00:00:00:00:00:01");
        start(option(0));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.49);
        fix.setTime(System.currentTimeMillis());
        assertTrue(waitFor(() -> {
            // The network fix is simulated again on every pump until a location arrives. The
            // client sends it as the request's passive point.
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return locations.size() > 0;
        }, 10000));
        JSONObject passive = new JSONObject(server.received().get(server.received().size() - 1).body)
                .getJSONObject("location").getJSONObject("passive");
        assertEquals(31.25, passive.getJSONObject("point").getDouble("latitude"), 1e-9);
        WzLocation location = locations.get(0);
        assertEquals("passive", location.getSource());
        // The answer is built from the passive point, so the latitude matches the fix to 1e-6
        // degrees.
        assertEquals(31.25, location.getLatitude(), 1e-6);
        assertEquals("Suzhou Creek Park", location.getPlace().getName());
    }

    @Test
    public void errorsReachTheListenerAsWzException() {
        // A missing app key fails inside startLocation itself, so errors is checked without
        // pumping the looper.
        setAppKey(null);
        start(option(0));
        assertEquals(List.of(WzException.NO_APPKEY), errors);
        // Destroyed here because firstError starts its own clients and tearDown only destroys the
        // last one.
        client.onDestroy();
        setAppKey("test-key");

        // No readings at all
        assertEquals(WzException.GOT_NULL_PARAM, firstError(option(0)));
        // Nothing the server knows: no position
        hear("00:00:00:00:00:01");
        // hear replaces any earlier scan list, so each case sees only its own readings.
        assertEquals(WzException.PATH_ERROR, firstError(option(0)));
        // The server's own status
        hearStoreWifi();
        LocationOption wrongPath = option(0);
        wrongPath.traceUrl = server.url("/not-served");
        // A path the server does not serve passes the HTTP status through, so the error code is
        // 404.
        assertEquals(404, firstError(wrongPath));
        // Offline without a GNSS fix
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The store Wi-Fi is still heard, but with no active network it cannot be looked up, so
        // the client reports ERROR_NO_GNSS_WIFI.
        assertEquals(WzException.ERROR_NO_GNSS_WIFI, firstError(option(0)));
    }

    @Test
    public void gnssFixIsConvertedOfflineAndMockedFixesAreFlagged() {
        // The device is offline from the start, so the only way to a location is the GPS fix
        // converted on the device.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(option(0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.1);
        fix.setLongitude(121.3);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // A mock fix is still delivered, but MOCK_LOCATION is also reported to the listener.
        fix.setMock(true);
        assertTrue(waitFor(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return locations.size() > 0;
        }, 10000));
        // wgs84ToGcj02 takes longitude then latitude and returns them in that order, so gcj[1] is
        // the latitude.
        Double[] gcj = CoordTransform.wgs84ToGcj02(121.3, 31.1);
        WzLocation location = locations.get(0);
        assertEquals(gcj[1], location.getLatitude(), 1e-5);
        assertEquals(gcj[0], location.getLongitude(), 1e-5);
        assertEquals("gnss", location.getSource());
        assertTrue(errors.contains(WzException.MOCK_LOCATION));
    }

    @Test
    public void eachFixIsReportedToTheReportAddressWithThePartsAskedFor() throws Exception {
        hearStoreWifi();
        LocationOption option = option(0);
        // reportUrls makes the client post each fix to the report path as well as sending the
        // trace request.
        option.reportUrls = server.url(PositioningServer.REPORT_PATH);
        option.isNeedAddress = true;
        start(option);
        assertTrue(waitFor(() -> locations.size() > 0
                && server.received().stream().anyMatch(r -> r.path.equals(PositioningServer.REPORT_PATH)), 10000));
        // Index 1 assumes the report is the second request, straight after the first trace
        // request.
        PositioningServer.Received report = server.received().get(1);
        assertEquals(PositioningServer.REPORT_PATH, report.path);
        JSONObject reported = new JSONObject(report.body);
        // The report carries the same id as the trace request and the wifi source from its answer.
        assertEquals(new JSONObject(server.received().get(0).body).getString("id"), reported.getString("id"));
        assertEquals("wifi", reported.getJSONObject("location").getJSONObject("position").getString("source"));
        // Only the address was asked for: no place, tags or nearby places
        assertTrue(server.received().get(0).query.contains("fields=address"));
        // The city comes from the address part, which is the only part requested.
        assertEquals("Shanghai", locations.get(0).getCity());
        assertNull(locations.get(0).getPlace());
        assertNull(locations.get(0).getTags());
    }

    @Test
    public void screenOffStopsAndScreenOnRestartsUnlessLockLocation() throws Exception {
        hearStoreWifi();
        start(option(0));
        assertTrue(waitFor(() -> locations.size() > 0, 10000));
        // The screen broadcasts reach the SDK through a broadcast receiver. The 500 ms pause lets
        // the stop settle before the three-second quiet check.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        int posted = server.received().size();
        idle(3000);
        assertEquals(posted, server.received().size());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Turning the screen on must restart posting within ten seconds.
        assertTrue(waitFor(() -> server.received().size() > posted, 10000));
        client.onDestroy();

        start(option(0)); // a new client after the first is gone: the screen stops it too
        int seen = locations.size();
        assertTrue(waitFor(() -> locations.size() > seen, 10000));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(500);
        int stopped = server.received().size();
        idle(3000);
        assertEquals(stopped, server.received().size());
        client.onDestroy();

        // Reset again so the third client starts with cleared screen state and caches, like a new
        // test.
        resetSingletons();
        LocationOption option = option(0);
        option.isCanLockLocation = true;
        start(option);
        assertTrue(waitFor(() -> locations.size() > 1, 10000));
        // With isCanLockLocation the client keeps posting after screen off, with no screen-on
        // broadcast before the wait.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        int before = server.received().size();
        assertTrue(waitFor(() -> server.received().size() > before, 10000));
    }


    @Test
    public void serverFixesAreSmoothedByTheCascadeFilter() throws Exception {
        // GPS is enabled and the network stays online, so each fix goes to the server and comes
        // back in its answer.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(option(0));
        long started = System.nanoTime();
        assertTrue(waitFor(() -> {
            // Walking north at about 1 m/s
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Latitude grows by 0.00001 degrees per second of elapsed time, which is about 1.1 m.
            fix.setLatitude(31.1 + (System.nanoTime() - started) / 1e9 * 0.00001);
            fix.setLongitude(121.3);
            fix.setAccuracy(8);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            return locations.size() >= 3;
        }, 15000));
        List<PositioningServer.Received> answers = server.received();
        // Compares each delivered latitude with the raw latitude in the server's answer at the
        // same index. The bounds of 1e-7 and 1e-4 degrees are about 1 cm and 11 m.
        for (int i = 0; i < 3; i++) {
            double raw = new JSONObject(answers.get(i).answer).getJSONObject("location")
                    .getJSONObject("position").getJSONObject("point").getDouble("latitude");
            double offset = Math.abs(locations.get(i).getLatitude() - raw);
            // The first fix starts the filter; later ones come out smoothed, a few metres behind.
            assertTrue(i + ": " + offset, i == 0 ? offset < 1e-9 : offset > 1e-7 && offset < 1e-4);
        }
    }

    /**
     * A continuous option polling every 2000 ms against the trace path. Tests change fields on it
     * before calling start.
     */
    private LocationOption option(int serviceMode) {
        LocationOption option = new LocationOption();
        option.serviceMode = serviceMode;
        option.interval = 2000;
        option.traceUrl = server.url(PositioningServer.TRACE_PATH);
        return option;
    }

    /**
     * Replaces the client field without destroying the previous client, so callers destroy it
     * first.
     */
    private void start(LocationOption option) {
        client = new WzLocationClient(context, option);
        client.setLocationListener(new WzLocationListener() {
            @Override
            public void onLocationReceived(WzLocation location) {
                locations.add(location);
            }

            @Override
            public void onLocationError(WzException exception) {
                errors.add(exception.getErrorCode());
            }
        });
        client.startLocation();
    }

    /**
     * Clears errors first so consecutive calls do not mix codes. The client is destroyed before
     * its first code is returned.
     */
    private int firstError(LocationOption option) {
        errors.clear();
        start(option);
        assertTrue(waitFor(() -> errors.size() > 0, 10000));
        client.onDestroy();
        return errors.get(0);
    }

    private void hearStoreWifi() {
        String[] macs = new String[6];
        // Gives MACs AA:10:00:00:00:01 through :06.
        for (int i = 0; i < 6; i++) macs[i] = STORE_WIFI + (i + 1);
        hear(macs);
    }

    private void hear(String... macs) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < macs.length; i++) {
            // Signal falls 5 dB per entry: -50, -55, -60 and so on, all at 2412 MHz.
            results.add(ShadowScanResult.newInstance("ap" + i, macs[i], "[WPA2-PSK-CCMP]", -50 - 5 * i, 2412));
        }
        // setScanResults replaces the whole list, so a later hear overrides an earlier one.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    private void setAppKey(String key) {
        Bundle metaData = new Bundle();
        // A null key leaves metaData present but empty, which startLocation reports as NO_APPKEY.
        if (key != null) metaData.putString(WzLocationClient.APPKEY_META_DATA, key);
        // Written into Robolectric's package info so that a metadata lookup by the SDK sees it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Runs the main looper, where scans and results arrive, until the condition holds or time is up. */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is in nanoseconds, so 10000 ms becomes 10_000_000_000 ns.
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            // Each round advances the looper clock 20 ms to run due messages, checks the
            // condition, then sleeps 20 ms of real time for work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    private static void idle(long millis) {
        // With a condition that is always false, waitFor pumps and sleeps for the whole period and
        // can only return false.
        assertFalse(waitFor(() -> false, millis));
    }

    /** The SDK's singletons outlive a test in one Robolectric sandbox: give each test fresh ones. */
    private static void resetSingletons() throws Exception {
        // Reflection on private fields: ScreenManager's stored option, its screen flag and its
        // models map.
        Object screen = Class.forName("com.tallano.location.toolkit.control.ScreenManager").getMethod("getInstance").invoke(null);
        set(screen, "option", null);
        set(screen, "screenOn", true);
        ((Map<?, ?>) get(screen, "models")).clear();
        // The saver's instance field is private, so it is read reflectively and its sensorManager
        // is cleared.
        Class<?> saverClass = Class.forName("com.tallano.location.toolkit.control.BatterySavingManagerAccImp");
        Field instance = saverClass.getDeclaredField("instance");
        instance.setAccessible(true);
        set(instance.get(null), "sensorManager", null);
        set(com.tallano.location.toolkit.utils.MessageHelper.getInstance(), "lastLocation", null);
        set(com.tallano.location.toolkit.gnss.PassiveManager.getInstance(), "lastLocation", null);
        // The field is static, so Field.set takes null as its target.
        Field last = com.tallano.location.toolkit.utils.SimilarityUtil.class.getDeclaredField("lastObservation");
        last.setAccessible(true);
        last.set(null, null);
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so the
        // field must be declared there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
