/*
 * Builds a list of Cellular records describing nearby cells for a location lookup. getAllCellInfo
 * takes the monitor's platform cell list, converts each entry with toCellular, and drops entries
 * with unavailable or zero identifiers and repeats. It then builds one more record with
 * fillCellular from the monitor's own CDMA or GSM data and appends it when it has a radio type and
 * is not already listed. Because the monitor moves the registered cell to the front, the serving
 * cell comes first when the platform reports one.
 */
package com.tallano.location.toolkit.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.text.TextUtils;

import com.tallano.location.toolkit.model.Cellular;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to phone information
 *
 */
public final class TelephonyManager {

    /**
     * Convert a cell info into a Cellular
     *
     * @return the converted cell, empty if unsupported
     */
    private static Cellular toCellular(CellInfo cellInfo) {
        Cellular cellular = new Cellular();
        // Up to and including API 18 the Cellular is returned unfilled, so only the fillCellular
        // record can reach the result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return cellular;
        }
        if (cellInfo != null) {

            // Subtypes are tested in turn; a cell of any other type leaves the Cellular unfilled.
            if (cellInfo instanceof CellInfoGsm) {
                cellular.radioType = "gsm";
                CellIdentityGsm identityGsm = ((CellInfoGsm) cellInfo)
                        .getCellIdentity();
                cellular.signalStrength = ((CellInfoGsm) cellInfo)
                        .getCellSignalStrength().getDbm();
                cellular.mcc = identityGsm.getMcc();
                cellular.mnc = identityGsm.getMnc();
                cellular.lac = identityGsm.getLac();
                cellular.cid = identityGsm.getCid();
            } else if (cellInfo instanceof CellInfoLte) {
                cellular.radioType = "lte";
                CellIdentityLte identityLte = ((CellInfoLte) cellInfo)
                        .getCellIdentity();
                cellular.signalStrength = ((CellInfoLte) cellInfo)
                        .getCellSignalStrength().getDbm();
                cellular.mcc = identityLte.getMcc();
                cellular.mnc = identityLte.getMnc();
                // For LTE the tracking area code goes into lac and the cell identity into cid.
                cellular.lac = identityLte.getTac();
                cellular.cid = identityLte.getCi();

            } else if (cellInfo instanceof CellInfoCdma) {
                cellular.radioType = "cdma";
                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                cellular.signalStrength = cellInfoCdma.getCellSignalStrength()
                        .getDbm();

                CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();
                // For CDMA the system ID goes into mnc, the network ID into lac and the base
                // station ID into cid; mcc is not set here.
                cellular.mnc = identityCdma.getSystemId();
                cellular.lac = identityCdma.getNetworkId();
                cellular.cid = identityCdma.getBasestationId();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && cellInfo instanceof CellInfoWcdma) {
                cellular.radioType = "wcdma";
                CellInfoWcdma infoWcdma = (CellInfoWcdma) cellInfo;
                cellular.signalStrength = infoWcdma.getCellSignalStrength()
                        .getDbm();
                CellIdentityWcdma identityWcdma = infoWcdma.getCellIdentity();
                cellular.mcc = identityWcdma.getMcc();
                cellular.mnc = identityWcdma.getMnc();
                cellular.lac = identityWcdma.getLac();
                cellular.cid = identityWcdma.getCid();
            }
        }
        return cellular;
    }

    private static void fillCellular(TelephonyStatusMonitor telephonyMonitor,
                                     Cellular cellular) {
        // Which getter runs depends on the monitor's current network type; a null result leaves
        // the Cellular unfilled.
        int networkType = telephonyMonitor.getNetworkType();
        switch (networkType) {
            case TelephonyStatusMonitor.PHONE_TYPE_CDMA:
                CdmaNetwork cdmaNetwork = telephonyMonitor.getCdmaNetwork();
                if (cdmaNetwork != null) {
                    cellular.radioType = "cdma";
                    cellular.signalStrength = cdmaNetwork.getSignalStrength();
                    // The mcc is fixed at 460 here rather than read from the network; mnc, lac and
                    // cid come from SID, NID and cell ID.
                    cellular.mcc = 460;
                    cellular.mnc = cdmaNetwork.getSID();
                    cellular.lac = cdmaNetwork.getNID();
                    cellular.cid = cdmaNetwork.getCellID();
                }
                break;
            case TelephonyStatusMonitor.PHONE_TYPE_GSM:
                GsmNetwork gsmNetwork = telephonyMonitor.getGsmNetwork();
                if (gsmNetwork != null) {
                    cellular.radioType = "gsm";
                    cellular.signalStrength = gsmNetwork.getSignalStrength();
                    cellular.mcc = gsmNetwork.getMCC();
                    cellular.mnc = gsmNetwork.getMNC();
                    cellular.lac = gsmNetwork.getLAC();
                    cellular.cid = gsmNetwork.getCellID();
                }
                break;
            // A network type of 13 reads the CDMA data but labels the record "lte".
            case 13:
                CdmaNetwork cdn = telephonyMonitor.getCdmaNetwork();
                if (cdn != null) {
                    cellular.radioType = "lte";
                    cellular.signalStrength = cdn.getSignalStrength();
                    cellular.mcc = 460;
                    cellular.mnc = cdn.getSID();
                    cellular.lac = cdn.getNID();
                    cellular.cid = cdn.getCellID();
                }
                break;
        }
    }

    public static List<Cellular> getAllCellInfo(Context context,
                                                TelephonyStatusMonitor telephonyMonitor) {
        List<Cellular> cellulars = new ArrayList<Cellular>();
        List<CellInfo> cellInfos = telephonyMonitor.getAllCellInfo(context);
        if (cellInfos != null && cellInfos.size() > 0) {
            for (CellInfo cellInfo : cellInfos) {
                Cellular cellular = toCellular(cellInfo);
                // Integer.MAX_VALUE is what the platform cell-identity getters return for an
                // unavailable field. An entry is skipped when mcc, mnc or cid is unavailable, when
                // cid is 0, or when mcc, mnc and lac are all 0.
                if ((cellular == null)
                        || (cellular.mcc == Integer.MAX_VALUE)
                        || (cellular.mnc == Integer.MAX_VALUE)
                        || (cellular.cid == 0 || cellular.cid == Integer.MAX_VALUE)
                        || (cellular.mcc == 0 && cellular.mnc == 0 && cellular.lac == 0)) {
                    continue;

                }
                // Duplicates are judged by Cellular.equals through List.contains.
                if (!cellulars.contains(cellular)) {
                    cellulars.add(cellular);
                }

            }
        }

        // Cell from the monitor's own cell location
        Cellular cellular = new Cellular();
        fillCellular(telephonyMonitor, cellular);
        // Appended unless the platform list already holds the same cell.
        if (!(TextUtils.isEmpty(cellular.radioType) || "null"
                .equals(cellular.radioType)) && !cellulars.contains(cellular)) {
            cellulars.add(cellular);
        }

        return cellulars;
    }

}
