package com.tallano.location.toolkit.telephony;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.gsm.GsmCellLocation;

import com.tallano.location.toolkit.model.Cellular;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelephonyManagerTest {

    private static CellInfo lte(String mcc, String mnc, int tac, int ci, int rsrp, boolean registered) {
        CellIdentityLteBuilder id = CellIdentityLteBuilder.newBuilder().setTac(tac).setCi(ci);
        if (mcc != null) id.setMcc(mcc).setMnc(mnc);
        CellIdentityLte identity = id.build();
        return CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellIdentity(identity)
                .setCellSignalStrength(new CellSignalStrengthLte(-60, rsrp, -10, 10, 5, 1)).build();
    }

    private static CellInfo gsm(int lac, int cid, boolean registered) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(lac).setCid(cid).build())
                .build();
    }

    private static List<String> describe(List<Cellular> cells) {
        List<String> out = new ArrayList<>();
        for (Cellular c : cells) {
            out.add(c.radioType + ":" + c.mcc + "/" + c.mnc + "/" + c.lac + "/" + c.cid);
        }
        return out;
    }

    @Test
    public void getAllCellInfoFiltersAndOrdersCells() {
        Context context = RuntimeEnvironment.getApplication();
        android.telephony.TelephonyManager tm =
                (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation serving = new GsmCellLocation();
        serving.setLacAndCid(6100, 10001);
        shadowOf(tm).setCellLocation(serving);
        shadowOf(tm).setNetworkOperator("46001");
        shadowOf(tm).setAllCellInfo(new ArrayList<>(Arrays.asList(
                lte("460", "01", 6200, 20002, -95, false),
                gsm(6100, 10001, true),                       // registered: moved to the front
                lte("460", "01", 6200, 20002, -99, false),    // same cell again: dropped
                lte("460", "01", 6300, 0, -95, false),        // cid 0
                lte(null, null, 6300, 30003, -95, false),     // unknown MCC/MNC
                lte("000", "00", 0, 30004, -95, false),       // all-zero MCC, MNC, LAC
                gsm(6400, Integer.MAX_VALUE, false),          // unknown cid
                lte("460", "11", 6500, 40004, -101, false))));

        TelephonyStatusMonitor monitor = new DefaultTelephonyStatusMonitor(context);
        List<Cellular> cells = TelephonyManager.getAllCellInfo(context, monitor);
        // the monitor's own serving cell is appended without a duplicate check
        assertEquals(Arrays.asList("gsm:460/0/6100/10001", "lte:460/1/6200/20002", "lte:460/11/6500/40004",
                "gsm:460/1/6100/10001"), describe(cells));
        assertEquals(-95, cells.get(1).signalStrength);
        assertEquals(-101, cells.get(2).signalStrength);

        // without cells and without a serving cell location the list is empty
        shadowOf(tm).setAllCellInfo(null);
        shadowOf(tm).setCellLocation(null);
        assertEquals(0, TelephonyManager.getAllCellInfo(context,
                new DefaultTelephonyStatusMonitor(context)).size());
    }
}
