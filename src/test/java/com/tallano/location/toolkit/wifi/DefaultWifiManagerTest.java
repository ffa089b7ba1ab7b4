package com.tallano.location.toolkit.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiScanResultBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DefaultWifiManagerTest {

    private static ScanResult ap(String bssid, int level, String caps) {
        return new WifiScanResultBuilder().setBssid(bssid).setSsid("\"net-" + bssid.substring(15) + "\"").setRssi(level)
                .setFrequency(2437).setCapabilities(caps).build();
    }

    private static List<String> caps(WifiNetwork n) {
        List<String> out = new ArrayList<>();
        for (Pair p : n.getCapabilities()) {
            out.add(((DefaultPair) p).key + "=" + ((DefaultPair) p).value);
        }
        return out;
    }

    @Test
    public void scanBroadcastDeliversConvertedNetworks() {
        Context context = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager platform =
                (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(platform).setScanResults(Arrays.asList(
                ap("aa:00:00:00:00:01", -45, "[WPA2-PSK-CCMP][ESS]"),
                ap("aa:00:00:00:00:02", -60, "[IBSS]"),
                ap("aa:00:00:00:00:03", -70, ""),
                ap("aa:00:00:00:00:04", -75, "[WEP][WPA-EAP-TKIP][WPA2-EAP-CCMP]")));

        DefaultWifiManager manager = new DefaultWifiManager(context);
        final List<Vector<WifiNetwork>> delivered = new ArrayList<>();
        manager.setWifiChangeListener(delivered::add);
        manager.register();
        long before = System.currentTimeMillis();
        context.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        long after = System.currentTimeMillis();

        assertEquals(1, delivered.size());
        Vector<WifiNetwork> nets = delivered.get(0);
        assertEquals(3, nets.size()); // ad-hoc network skipped
        WifiNetwork first = nets.get(0);
        assertEquals("aa:00:00:00:00:01", first.getMACAddress());
        assertEquals(-45, first.getSignalStrength());
        assertEquals(2437, first.getFrequency());
        assertEquals("net-01", first.getSSID());
        assertEquals(Arrays.asList("authentication=WPA2_PSK", "cipher=CCMP"), caps(first));
        assertEquals(Arrays.asList("authentication=OPEN"), caps(nets.get(1)));
        assertEquals(Arrays.asList("authentication=WEP", "authentication=WPA_ENTERPRISE",
                "authentication=WPA2_ENTERPRISE", "cipher=CCMP", "cipher=TKIP"), caps(nets.get(2)));
        long stamp = manager.getLastScannedTime();
        assertTrue(stamp >= before && stamp <= after);
        for (WifiNetwork n : nets) {
            assertEquals(stamp, n.getTimestamp()); // all carry the broadcast time
        }

        // the connected BSSID counts only when it is in the list, matched case-sensitively
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(platform).setConnectionInfo(info);
        shadowOf(info).setBSSID("aa:00:00:00:00:03");
        assertEquals("aa:00:00:00:00:03", manager.getConnectingWifiMacAddress(nets));
        shadowOf(info).setBSSID("AA:00:00:00:00:03");
        assertEquals("", manager.getConnectingWifiMacAddress(nets));
        shadowOf(info).setBSSID("aa:00:00:00:00:02"); // heard, but skipped as ad-hoc
        assertEquals("", manager.getConnectingWifiMacAddress(nets));
        assertEquals("", manager.getConnectingWifiMacAddress(null));

        // after deregister no more deliveries
        manager.deregister();
        context.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertNotNull(manager.getWifiNetworks());
    }
}
