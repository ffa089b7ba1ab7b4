/*
 * Exercises the controller layer: BaseController scheduling and how ScreenManager records it, how
 * WifiController decides when a result is stale relative to the scan interval,
 * LocationController's Wi-Fi deduplication and Bluetooth expiry, GnssHelper registration,
 * SceneController's interval tiers and pausing, and the motion and battery-saving sensor helpers.
 * Private fields and methods are reached through reflection with field and call. ScreenManager is
 * a singleton, so its screenOn, option and models state is saved before each test and put back
 * after it. This lets a test turn the screen off or register models without leaking into the next
 * test.
 */
package com.tallano.location.toolkit.control;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.Looper;

import com.tallano.location.toolkit.gnss.GnssHelper;
import com.tallano.location.toolkit.model.*;
import com.tallano.location.toolkit.wifi.DefaultWifiNetwork;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ScreenManager screen = ScreenManager.getInstance();
    Object savedOn, savedOption;
    /**
     * models is the live map inside ScreenManager, and savedModels is a copy of its entries taken
     * before the test.
     */
    Map<String, ScreenModel> models, savedModels;

    /**
     * getDeclaredField only finds fields declared on that exact class, so callers pass the class
     * that declares the field, not a subclass.
     */
    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The lookup is on BaseServiceController, so the method can be invoked on subclasses such as
     * LocationController.
     */
    static Object call(BaseServiceController c, String name, Vector<WifiNetwork> arg) throws Exception {
        Method m = BaseServiceController.class.getDeclaredMethod(name, Vector.class);
        m.setAccessible(true);
        return m.invoke(c, arg);
    }

    @Before
    @SuppressWarnings("unchecked")
    public void saveScreenManager() throws Exception { // a singleton: restored after each test
        savedOn = field(ScreenManager.class, "screenOn").get(screen);
        savedOption = field(ScreenManager.class, "option").get(screen);
        models = (Map<String, ScreenModel>) field(ScreenManager.class, "models").get(screen);
        savedModels = new HashMap<>(models);
    }

    @After
    public void restoreScreenManager() throws Exception {
        field(ScreenManager.class, "screenOn").set(screen, savedOn);
        field(ScreenManager.class, "option").set(screen, savedOption);
        // Clears and refills the same map object instead of setting the field, because
        // ScreenManager keeps using the map it already holds.
        models.clear();
        models.putAll(savedModels);
    }

    /**
     * Minimal controller whose only work is to release the latch on its first tick, so the test
     * can wait until the schedule has actually run.
     */
    static class Ticker extends BaseController {
        final CountDownLatch ticked = new CountDownLatch(1);
        @Override public void beforeProcess() { }
        @Override public void process() { ticked.countDown(); }
        @Override public void onDestroy() { }
    }

    @Test
    public void baseControllerClampsIntervalSchedulesOnceAndWaitsForScreen() throws Exception {
        // scheduledTask is declared on BaseController, so it is looked up there and not on Ticker.
        Field taskField = field(BaseController.class, "scheduledTask");
        Ticker ticker = new Ticker();
        // Asks for a 100 ms interval; the checks below expect it to be raised to 2000.
        ticker.start(100, 0, new LocationOption());
        ScheduledFuture<?> task = (ScheduledFuture<?>) taskField.get(ticker);
        assertTrue(ticker.ticked.await(5, TimeUnit.SECONDS));
        // Polls for up to 2 s until the task reports a positive delay, because it may still report
        // the finished run's time just after the tick.
        long delay = 0; // the next run time is set right after the tick returns
        for (long end = System.currentTimeMillis() + 2000; delay <= 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
            delay = task.getDelay(TimeUnit.MILLISECONDS);
        }
        // A second start while running must reuse the existing task.
        ticker.start(100, 0, new LocationOption());
        assertSame(task, taskField.get(ticker)); // no second task
        ExecutorService scheduler = (ExecutorService) field(BaseController.class, "scheduler").get(ticker);
        // stop has to cancel the task and shut the scheduler down, because awaitTermination only
        // returns true once the executor has been shut down and its threads have ended.
        ticker.stop();
        assertTrue(task.isCancelled());
        assertTrue(scheduler.awaitTermination(5, TimeUnit.SECONDS)); // its thread ends
        assertTrue("next tick in " + delay, delay > 1000 && delay <= 2000); // period 2000, not 100
        // ScreenManager records the raised interval under the controller's class name.
        assertEquals(2000, models.get(Ticker.class.getName()).interval);
        // ScreenModel equality follows the controller's class. A new Ticker gives an equal model
        // with the same hash, but a model without a controller, or a plain string, is not equal.
        ScreenModel one = models.get(Ticker.class.getName()), other = new ScreenModel();
        other.controller = new Ticker(); // same class: the same model
        assertEquals(1, new HashSet<>(asList(one, other)).size());
        assertEquals(asList(false, false), asList(one.equals(new ScreenModel()), one.equals("Ticker")));
        // With the screen marked off, start must neither run nor create a task.
        field(ScreenManager.class, "screenOn").set(screen, false);
        ticker.start(3000, 0, new LocationOption());
        assertFalse(ticker.isRunning());
        assertNull(taskField.get(ticker));
    }

    @Test
    public void wifiControllerStalenessAndScanInterval() throws Exception {
        WifiController wifi = new WifiController();
        Field age = field(WifiController.class, "lastResultTime"), interval = field(WifiController.class, "scanInterval");
        long now = System.currentTimeMillis();
        assertNull(wifi.getLastWifiNetworks());
        Vector<WifiNetwork> scan = new Vector<>(asList(new DefaultWifiNetwork("m", -50)));
        wifi.onWifiScanComplete(scan);
        // Reading the rows: with no interval stored, a result stays fresh for up to 60 s. A
        // request of 5000 is raised to 40000, so the limit becomes 1.4 x 40000 = 56000, which
        // makes 55 s fresh and 57 s stale. Requests of -1 and 0 keep 40000. With 100000 stored,
        // 1.4 x 100000 would be 140 s, yet 61 s is stale, so the tighter of 60 s and 1.4 times the
        // interval applies.
        Object[][] cases = { // {interval asked, interval kept, result age, fresh?}
                {null, 0, 59_000, true}, {null, 0, 61_000, false}, // no interval: 60 s only
                {5000, 40_000, 55_000, true}, {-1, 40_000, 57_000, false}, {0, 40_000, 57_000, false}, // 1.4 x
                {100_000, 100_000, 59_000, true}, {null, 100_000, 61_000, false}}; // 60 s first
        for (Object[] c : cases) {
            if (c[0] != null) wifi.adjustScanInterval((Integer) c[0]);
            assertEquals(c[1], interval.getInt(wifi));
            // Backdates the stored result time by the row's age.
            age.setLong(wifi, now - (Integer) c[2]);
            assertEquals(Arrays.toString(c), c[3], wifi.getLastWifiNetworks() == scan);
        }
        // extendTimeOut renews the result time, so the result that is 61 s old is returned again.
        wifi.extendTimeOut(); // fresh again
        assertSame(scan, wifi.getLastWifiNetworks());
    }

    @Test
    public void serviceControllerDropsDuplicateWifiAndOldBluetooth() throws Exception {
        LocationController controller = new LocationController(context, Looper.getMainLooper());
        try {
            Vector<WifiNetwork> scan = new Vector<>();
            // MACs A and B each appear twice, and the repeat is weaker than the first entry in
            // both cases.
            for (Object[] ap : new Object[][] {{"A", -50}, {"B", -60}, {"A", -70}, {"C", -40}, {"B", -80}}) {
                scan.add(new DefaultWifiNetwork((String) ap[0], (Integer) ap[1]));
            }
            // filterWifiList edits the vector in place and returns the same instance.
            assertSame(scan, call(controller, "filterWifiList", scan));
            // Only the first entry for each MAC stays, in its original order, whatever its
            // strength.
            assertEquals(asList(-50, -60, -40), asList(scan.get(0).getSignalStrength(),
                    scan.get(1).getSignalStrength(), scan.get(2).getSignalStrength())); // first per MAC kept

            Map<String, BlueToothObservation> smooth = controller.bluetoothController.getSmoothMap();
            // Observations aged 1 s, 3 s and 10 s; only the 1 s one is expected to be kept, so 3 s
            // is already past the cutoff.
            for (Object[] b : new Object[][] {{"fresh", 1000}, {"edge", 3000}, {"old", 10_000}}) {
                BlueToothObservation o = new BlueToothObservation();
                o.macAddress = (String) b[0];
                o.timeStamp = System.currentTimeMillis() - (Integer) b[1];
                smooth.put(o.macAddress, o);
            }
            // Collected Wi-Fi is sorted strongest first, so C at -40 leads.
            LocationInfo info = (LocationInfo) call(controller, "collectLocationInfo", scan);
            assertEquals(asList(3, "C"), asList(info.wifiObservations.size(), info.wifiObservations.get(0).macAddress));
            assertTrue(controller.wifiAvailable && controller.bluetoothAvailable);
            assertEquals(1, info.blueToothObservations.size());
            assertEquals("fresh", info.blueToothObservations.get(0).macAddress);
            // Collecting also removes the expired entries from the controller's own smoothing map,
            // not just from the result.
            assertEquals(Collections.singleton("fresh"), smooth.keySet()); // expired ones leave the map
            smooth.clear();
            // With no Bluetooth entries left, the list is empty and bluetoothAvailable becomes
            // false.
            info = (LocationInfo) call(controller, "collectLocationInfo", scan);
            assertEquals(asList(true, false), asList(info.blueToothObservations.isEmpty(), controller.bluetoothAvailable));
        } finally {
            // Called even when an assertion fails.
            controller.onDestroy();
        }
    }

    @Test
    public void gnssHelperRegistersOnceTheProviderIsOn() {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS starts disabled, so the first startListening has no provider to register with.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GnssHelper gnss = new GnssHelper(context, Looper.getMainLooper());
        gnss.startListening(); // nothing to listen to yet
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gnss.startListening(); // as SceneController asks on each tick
        // Exactly one listener is registered after both calls, because the attempt while disabled
        // added none.
        assertEquals(asList(gnss), shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        gnss.stopListening();
    }

    /**
     * Builds a response with at most one nearby place, at the given distance.
     */
    static TrackResponse nearest(double distance) { // distance < 0: no nearby place
        TrackResponse r = new TrackResponse("r");
        r.location = new LocationResponse();
        NearbyPlace p = new NearbyPlace();
        p.distance = distance;
        if (distance >= 0) r.location.nearbyPlaces = new ArrayList<>(asList(p));
        return r;
    }

    @Test
    public void sceneControllerScanIntervalTiers() throws Exception {
        SceneController scene = new SceneController(context, Looper.getMainLooper());
        try {
            Field interval = field(WifiController.class, "scanInterval");
            // {nearest place distance, interval}; sdk 35 raises anything below 40000 to 40000
            double[][] steps = {{-1, 120_000}, {15_000, 60_000}, {20_000, 120_000}, {9_999, 40_000},
                    {10_000, 60_000}, {0, 40_000}, {25_000, 120_000}};
            // Expected tiers: no nearby place gives 120000, 10000 and 15000 give 60000, and 20000
            // and 25000 give 120000. Distances below 10000 end at 40000 after raising, and the
            // 9999 and 10000 rows pin that boundary. No row may pause the controller.
            for (double[] step : steps) {
                scene.handleResponse(nearest(step[0]));
                assertEquals("distance " + step[0], (int) step[1], interval.getInt(scene.wifiController));
                assertFalse(scene.isPaused);
            }
            TrackResponse inMain = nearest(40_000);
            inMain.location.main = new Place();
            // A response with a main place pauses the controller and leaves the interval at 40000.
            scene.handleResponse(inMain);
            assertEquals(40_000, interval.getInt(scene.wifiController));
            assertTrue(scene.isPaused);
            // The next response without main resumes it.
            scene.handleResponse(nearest(40_000));
            assertFalse(scene.isPaused);
            // A response with no location maps to 5 s, which is raised to 40000.
            scene.handleResponse(new TrackResponse("no location")); // 5 s, raised
            assertEquals(40_000, interval.getInt(scene.wifiController));
        } finally {
            scene.onDestroy();
        }
    }

    /** One accelerometer event, then nine compass events; samples 2..7 swing the heading +-swing. */
    boolean rotating(SensorManagerMotionImpl motion, float[] g, double swing) {
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        motion.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(g).build());
        // Length of the gravity vector, so the x part of the field below has the same scale as its
        // other parts.
        double len = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
        for (int i = 1; i <= 9; i++) { // a horizontal field turned about gravity: heading 0 -> +-swing
            double h = Math.toRadians(i >= 2 && i <= 7 ? (i % 2 == 0 ? swing : -swing) : 0);
            // When g[0] is 0, as in both inputs, (0, g[2], -g[1]) is perpendicular to gravity.
            // Mixing in the x axis by sin h turns that horizontal field by h degrees about
            // gravity.
            float[] field = {(float) (-len * Math.sin(h)), (float) (g[2] * Math.cos(h)), (float) (-g[1] * Math.cos(h))};
            motion.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mag).setValues(field).build());
        }
        // process consumes the queued accelerometer and compass samples and decides the rotation
        // state from them.
        motion.process();
        assertTrue(motion.acList.isEmpty()); // samples are used once
        return motion.isRotate();
    }

    @Test
    public void motionRotationAndSignificantMotionWindow() throws Exception {
        SensorManagerMotionImpl motion = SensorManagerMotionImpl.getInstance();
        motion.init(context);
        // Expected per case: flat with no swing is not rotating, and flat swings of 2.5 and 1.6
        // degrees are rotating. Upright with 2.5 degrees is not rotating because its higher
        // threshold applies, while upright with 10 degrees is.
        float[] flat = {0, 0, 9.81f}, upright = {0, 9.5f, 2}; // mean y > 9: threshold 3, not 1.5
        assertEquals(asList(false, true, true, false, true), asList(rotating(motion, flat, 0), rotating(motion, flat, 2.5),
                rotating(motion, flat, 1.6), rotating(motion, upright, 2.5), rotating(motion, upright, 10))); // sd 1.6 > 1.5
        motion.process(); // no new samples: result kept
        assertTrue(motion.isRotate());

        // significant motion: no shadow fires triggers, so onTrigger is called as the platform would
        BatterySavingSignificantMotionImp significant = BatterySavingSignificantMotionImp.getInstance();
        // Set to 0 first so that a trigger left by another test cannot make it active.
        Field last = field(BatterySavingSignificantMotionImp.class, "lastTriggerTime");
        last.set(significant, 0L);
        assertFalse(significant.isActive());
        // onTrigger accepts a null event and stamps the trigger time; the checks below expect
        // isActive to stay true for 10 s after that.
        significant.onTrigger(null);
        assertTrue(significant.isActive());
        last.set(significant, System.currentTimeMillis() - 9_000);
        assertTrue(significant.isActive());
        last.set(significant, System.currentTimeMillis() - 10_001); // active for 10 s only
        assertFalse(significant.isActive());

        // Runs under a locale that writes decimals with a comma; getSensorSpeed must still return
        // 0.1234 rounded to two places, 0.12.
        Locale locale = Locale.getDefault(); // the accelerometer saver's speed where "0,12" is written
        Locale.setDefault(Locale.GERMANY);
        try {
            // The no-argument constructor is invoked through reflection, giving a fresh instance
            // with its own sensorSpeed.
            Constructor<BatterySavingManagerAccImp> make = BatterySavingManagerAccImp.class.getDeclaredConstructor();
            make.setAccessible(true);
            BatterySavingManagerAccImp saver = make.newInstance();
            field(BatterySavingManagerAccImp.class, "sensorSpeed").set(saver, 0.1234);
            assertEquals(0.12, saver.getSensorSpeed(), 0);
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }
}
