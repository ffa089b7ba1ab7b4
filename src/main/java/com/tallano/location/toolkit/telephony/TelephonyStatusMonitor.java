/*
 * Declares a monitor for a device's telephony state (call status, GSM or CDMA network, signal
 * strength, identifiers, cell info) with explicit start and stop of listening.
 */
package com.tallano.location.toolkit.telephony;

import android.content.Context;
import android.telephony.CellInfo;

import java.util.List;

public interface TelephonyStatusMonitor {

    /**
     * Phone type codes, as plain integers.
     */
    int PHONE_TYPE_NONE = 0;
    int PHONE_TYPE_GSM = 1;
    int PHONE_TYPE_CDMA = 2;


    boolean isOnCall();

    void clearState();


    CdmaNetwork getCdmaNetwork();

    GsmNetwork getGsmNetwork();

    String getDeviceID();

    String getDeviceNumber();

    int getNetworkType();

    int getCellTowerSignalStrength();

    boolean isNetworkLocationAllowed();

    void startListen();

    void stop();


    /**
     * Unlike the other getters, the caller supplies a Context on each call.
     */
    List<CellInfo> getAllCellInfo(final Context context);

    CellInfo getRegisteredCellInfo(final Context context);

}
