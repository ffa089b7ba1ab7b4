/*
 * Robolectric test of DefaultWifiManager. Once registered, a scan-results broadcast makes it read
 * the platform scan results and hand its listener a Vector of WifiNetwork. Each network and the
 * last-scanned time are stamped with the broadcast time. The manager can then tell which listed
 * network is the connected one.
 */
package com.tallano.location.toolkit.wifi;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.wifi.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DefaultWifiManagerTest {
    static final String SCANNED = android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION;

    /**
     * The SSID is passed in quotes, but the expected output shows it bare, for example net1. The
     * frequency is always 2437.
     */
    static ScanResult ap(String n, int level, String caps) {
        return new WifiScanResultBuilder().setBssid("aa:00:00:00:00:0" + n).setSsid("\"net" + n + "\"")
                .setRssi(level).setFrequency(2437).setCapabilities(caps).build();
    }

    @Test
    public void scanBroadcastDeliversConvertedNetworks() {
        Context context = RuntimeEnvironment.getApplication();
        android.net.wifi.WifiManager platform = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The four access points cover the capability cases: WPA2-PSK with CCMP, an ad-hoc [IBSS]
        // network, an empty string, and a WEP/WPA-EAP/WPA2-EAP mix. The expected results drop the
        // ad-hoc one and map the empty string to OPEN. For the mix, they list CCMP before TKIP
        // even though TKIP appears first.
        shadowOf(platform).setScanResults(asList(ap("1", -45, "[WPA2-PSK-CCMP][ESS]"), ap("2", -60, "[IBSS]"),
                ap("3", -70, ""), ap("4", -75, "[WEP][WPA-EAP-TKIP][WPA2-EAP-CCMP]")));
        DefaultWifiManager manager = new DefaultWifiManager(context);
        List<Vector<WifiNetwork>> delivered = new ArrayList<>();
        manager.setWifiChangeListener(delivered::add);
        manager.register();
        long before = System.currentTimeMillis();
        context.sendBroadcast(new Intent(SCANNED));
        // The receiver runs on the main looper, so the broadcast is only handled once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        long stamp = manager.getLastScannedTime();
        // The scan time must fall between just before the broadcast and now.
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());

        List<String> seen = new ArrayList<>();
        for (WifiNetwork n : delivered.get(0)) { // ad-hoc network skipped
            StringBuilder s = new StringBuilder(n.getMACAddress() + " " + n.getSSID() + " " + n.getSignalStrength()
                    + " " + n.getFrequency());
            for (Pair p : n.getCapabilities()) s.append(" ").append(((DefaultPair) p).key).append("=").append(((DefaultPair) p).value);
            seen.add(s.toString());
            assertEquals(stamp, n.getTimestamp()); // the broadcast time
        }
        assertEquals(asList("aa:00:00:00:00:01 net1 -45 2437 authentication=WPA2_PSK cipher=CCMP",
                "aa:00:00:00:00:03 net3 -70 2437 authentication=OPEN",
                "aa:00:00:00:00:04 net4 -75 2437 authentication=WEP authentication=WPA_ENTERPRISE "
                        + "authentication=WPA2_ENTERPRISE cipher=CCMP cipher=TKIP"), seen);

        // the connected BSSID counts only when it is in the list, matched case-sensitively
        Vector<WifiNetwork> nets = delivered.get(0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(platform).setConnectionInfo(info);
        shadowOf(info).setBSSID("aa:00:00:00:00:03");
        assertEquals("aa:00:00:00:00:03", manager.getConnectingWifiMacAddress(nets));
        // A null list gives an empty string, not null.
        assertEquals("", manager.getConnectingWifiMacAddress(null));
        // Both an upper-case form of a listed BSSID and the BSSID of the dropped ad-hoc network
        // give an empty string.
        for (String other : asList("AA:00:00:00:00:03", "aa:00:00:00:00:02")) {
            shadowOf(info).setBSSID(other);
            assertEquals("", manager.getConnectingWifiMacAddress(nets));
        }
    }
}
