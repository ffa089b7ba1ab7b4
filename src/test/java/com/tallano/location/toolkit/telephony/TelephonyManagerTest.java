/*
 * Robolectric tests for the toolkit's cell reading. The lte and gsm helpers build platform
 * CellInfo objects through Robolectric builders. The first test gives the shadow TelephonyManager
 * a mixed cell list and a serving cell, then checks which cells getAllCellInfo keeps and in what
 * order. The second test checks that DefaultTelephonyStatusMonitor reports the location current at
 * query time.
 */
package com.tallano.location.toolkit.telephony;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.*;
import android.telephony.gsm.GsmCellLocation;

import com.tallano.location.toolkit.model.Cellular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerTest {

    /**
     * A null mcc leaves MCC and MNC unset on the identity. rsrp is the second
     * CellSignalStrengthLte argument, and it is what the first test expects as the cell's
     * strength, for example -95.
     */
    static CellInfo lte(String mcc, String mnc, int tac, int ci, int rsrp) {
        CellIdentityLteBuilder id = CellIdentityLteBuilder.newBuilder().setTac(tac).setCi(ci);
        if (mcc != null) id.setMcc(mcc).setMnc(mnc);
        return CellInfoLteBuilder.newBuilder().setCellIdentity(id.build())
                .setCellSignalStrength(new CellSignalStrengthLte(-60, rsrp, -10, 10, 5, 1)).build();
    }

    /**
     * MCC and MNC are fixed at 460/00. The first GSM strength argument, -70, is the value later
     * expected as signalStrength.
     */
    static CellInfo gsm(int lac, int cid, boolean registered) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered).setCellIdentity(CellIdentityGsmBuilder
                .newBuilder().setMcc("460").setMnc("00").setLac(lac).setCid(cid).build())
                .setCellSignalStrength(new CellSignalStrengthGsm(-70, 0, 0)).build();
    }

    @Test
    public void getAllCellInfoFiltersAndOrdersCells() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((android.telephony.TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE));
        GsmCellLocation serving = new GsmCellLocation();
        // The location only carries LAC and CID, so in the last expected entry,
        // gsm:460/1/6100/10001/0, the 460 and the MNC 1 come from operator 46001 and not from the
        // GSM cells' 00.
        serving.setLacAndCid(6100, 10001);
        tm.setCellLocation(serving);
        tm.setNetworkOperator("46001");
        // Only three of these eight cells survive. The repeated 6200/20002 keeps its first reading
        // (-95, not -99). Cells with cid 0, unknown MCC/MNC, all-zero MCC/MNC/LAC or cid
        // Integer.MAX_VALUE are dropped. MNC strings such as "01" come out as numbers (1).
        tm.setAllCellInfo(new ArrayList<>(asList(
                lte("460", "01", 6200, 20002, -95),
                gsm(6100, 10001, true),                // registered: moved to the front
                lte("460", "01", 6200, 20002, -99),    // same cell again
                lte("460", "01", 6300, 0, -95),        // cid 0
                lte(null, null, 6300, 30003, -95),     // unknown MCC/MNC
                lte("000", "00", 0, 30004, -95),       // MCC, MNC and LAC all zero
                gsm(6400, Integer.MAX_VALUE, false),   // unknown cid
                lte("460", "11", 6500, 40004, -101))));

        List<String> cells = new ArrayList<>();
        for (Cellular c : TelephonyManager.getAllCellInfo(context, new DefaultTelephonyStatusMonitor(context))) {
            cells.add(c.radioType + ":" + c.mcc + "/" + c.mnc + "/" + c.lac + "/" + c.cid + "/" + c.signalStrength);
        }
        // the monitor's own serving cell is appended last
        assertEquals(asList("gsm:460/0/6100/10001/-70", "lte:460/1/6200/20002/-95",
                "lte:460/11/6500/40004/-101", "gsm:460/1/6100/10001/0"), cells);
    }

    @Test
    public void monitorReadsTheCellTheDeviceIsInNow() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((android.telephony.TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE));
        GsmCellLocation first = new GsmCellLocation(), next = new GsmCellLocation();
        first.setLacAndCid(6100, 10001);
        next.setLacAndCid(6200, 20002);
        tm.setCellLocation(first);
        DefaultTelephonyStatusMonitor monitor = new DefaultTelephonyStatusMonitor(context);
        tm.setCellLocation(next); // moved on before the first update
        GsmNetwork gsm = monitor.getGsmNetwork();
        // The expected 6200/20002 is the second location, so getGsmNetwork must read the location
        // when called instead of keeping the one set at construction.
        assertEquals(asList(6200, 20002), asList(gsm.getLAC(), gsm.getCellID()));
    }
}
