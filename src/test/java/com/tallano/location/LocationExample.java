/*
 * Runs the SDK once as a host app would, under Robolectric. It supplies the app key, permissions,
 * consent, a Wi-Fi scan and an LTE cell, starts a WzLocationClient against a local
 * PositioningServer, and prints each location or error. The main looper is pumped until three
 * results arrive or twenty seconds pass. Then the client is stopped and destroyed, and the server
 * is stopped.
 */
package com.tallano.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tallano.location.toolkit.model.LocationOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import positioning.PositioningServer;

/**
 * The example: an app that starts the SDK against the stand-in positioning server and prints what
 * it gets. Run with {@code mvn -B test -Dtest=LocationExample}; {@code -Dmode=1} for scene
 * location, {@code -Dappkey=} for a run without an app key.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

    @Test
    public void run() throws Exception {
        PositioningServer server = PositioningServer.start(0);
        Application app = RuntimeEnvironment.getApplication();

        // The host app's part: its app key, permissions, privacy consent and what the radios hear.
        Bundle metaData = new Bundle();
        // The appkey system property overrides the default key.
        metaData.putString(WzLocationClient.APPKEY_META_DATA, System.getProperty("appkey", "example-key"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_SCAN);
        MapsInitializer.updatePrivacyShow(app, true, true);
        MapsInitializer.updatePrivacyAgree(app, true);
        List<ScanResult> scan = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // Six access points, AA:10:00:00:00:01 to :06, from -50 dBm down to -75 dBm on 2412
            // MHz.
            scan.add(ShadowScanResult.newInstance("ap-" + i, "AA:10:00:00:00:0" + i, "[WPA2-PSK-CCMP]", -45 - 5 * i, 2412));
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        List<CellInfo> cells = new ArrayList<>();
        // One registered LTE cell is placed in the telephony shadow's cell list alongside the
        // Wi-Fi scan.
        cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("460").setMnc("00").setTac(6100).setCi(10001).build()).build());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(cells);

        LocationOption option = new LocationOption();
        // The mode system property picks serviceMode, defaulting to 0. Mode 1 also switches the
        // URL to the scene path.
        option.serviceMode = Integer.getInteger("mode", 0);
        option.interval = 2000;
        option.traceUrl = server.url(option.serviceMode == 1 ? PositioningServer.SCENE_PATH : PositioningServer.TRACE_PATH);
        WzLocationClient client = new WzLocationClient(app, option);
        // A one-element array so the anonymous listener can increment it. Locations and errors
        // both count toward the three results.
        int[] results = {0};
        client.setLocationListener(new WzLocationListener() {
            @Override
            public void onLocationReceived(WzLocation l) {
                results[0]++;
                System.out.printf("WzLocation %.6f,%.6f ±%.0f m source=%s address=\"%s\" city=%s id=%s%n",
                        l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getSource(), l.getAddress(), l.getCity(), l.getId());
                // Each optional part is printed only when it is present, since these getters may
                // return null.
                if (l.getPlace() != null) System.out.println("  place: " + describe(l.getPlace()));
                if (l.getMainScene() != null) System.out.println("  main scene: " + describe(l.getMainScene()));
                if (l.getSubScene() != null) System.out.println("  sub scene: " + describe(l.getSubScene()));
                if (l.getTags() != null) l.getTags().forEach(t -> System.out.println("  tag: " + t.getName()));
                if (l.getNearbyPlaces() != null) l.getNearbyPlaces().forEach(p -> System.out.println("  nearby: " + describe(p)));
            }

            @Override
            public void onLocationError(WzException e) {
                results[0]++;
                System.out.println("WzException " + e.getErrorCode() + " " + e.getErrorMessage());
            }
        });
        System.out.println("Starting location, service mode " + option.serviceMode + ", server " + option.traceUrl);
        client.startLocation();
        long end = System.nanoTime() + 20_000_000_000L;
        // Exits at three results or at the 20-second deadline, whichever comes first;
        // 20_000_000_000 ns is 20 s.
        while (results[0] < 3 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Shutdown runs in reverse order of setup: stop locating, destroy the client, then stop
        // the server.
        client.stopLocation();
        client.onDestroy();
        server.stop();
        System.out.println("Stopped after " + results[0] + " result(s)");
    }

    private static String describe(WzPlace place) {
        // Formats a place as "name (type, category name)".
        return place.getName() + " (" + place.getType() + ", " + place.getCategoryName() + ")";
    }
}
