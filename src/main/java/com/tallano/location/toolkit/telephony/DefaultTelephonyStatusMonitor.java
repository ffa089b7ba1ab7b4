/*
 * Tracks the phone's serving cell and signal strength, and hands them out as CdmaNetwork,
 * GsmNetwork or platform CellInfo values. The constructor flags the emulator, gets the platform
 * telephony service, caches the first cell location and registers a listener for signal-strength
 * and service-state changes. The listener refreshes the cached cell identifiers and the signal
 * strength, accepting at most one signal callback per second. getCdmaNetwork and getGsmNetwork
 * refresh the identifiers themselves when the last refresh is 15 seconds old or more.
 * getAllCellInfo returns the platform cell list with the registered cell moved to the front.
 */
package com.tallano.location.toolkit.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.tallano.location.toolkit.utils.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class DefaultTelephonyStatusMonitor implements TelephonyStatusMonitor {
    /**
     * Shared monitor built lazily by getInstance; the public constructor can still create separate
     * monitors beside it.
     */
    private static DefaultTelephonyStatusMonitor instance;

    private android.telephony.TelephonyManager telephonyManager = null;
    /**
     * Last known serving cell; getNetworkType reads this before asking the platform, so the
     * reported type follows the latest updateCellInfo.
     */
    private CellLocation cellLocation = null;

    private List<NeighboringCellInfo> neighboringCells = new LinkedList<>();
    /**
     * CDMA identifiers copied from the last CdmaCellLocation: they stay 0 until the first refresh
     * and become -1 when a refresh finds no location.
     */
    private int cdmaCellId = 0;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    /**
     * GSM identifiers; cid and lac come from the GsmCellLocation, and mcc and mnc are parsed from
     * the network operator string.
     */
    private int gsmCid = 0;
    private int gsmLac = 0;
    private int gsmMcc = 0;
    private int gsmMnc = 0;
    private int cdmaLongitude = 0;
    private int cdmaLatitude = 0;
    /**
     * CDMA dBm, the GSM value from getGsmSignalStrength, or -1 for other types; the unit depends
     * on the network type when the listener wrote it.
     */
    private int signalStrength = 0;
    /**
     * Time of the last updateCellInfo in milliseconds; 0 at start, so the first getter call always
     * refreshes.
     */
    private long lastUpdateTime = 0;
    private boolean emulator = false;
    /**
     * Time of the last accepted signal callback, used to drop callbacks that arrive within 1000 ms
     * of it.
     */
    private long lastSignalTime = 0;
    private boolean inService = false;

    /**
     * The listener writes back into this monitor's fields through its outer reference.
     */
    private PalPhoneStateListener phoneStateListener = new PalPhoneStateListener(
            this);

    public DefaultTelephonyStatusMonitor(Context context) {
        // Any setup failure is swallowed, so the monitor can exist with a null telephonyManager;
        // getNetworkType then reports PHONE_TYPE_NONE.
        try {
            // On the emulator, getNetworkType and getCdmaNetwork return fixed CDMA values without
            // asking the platform.
            if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT))// 如果是模拟器
            {
                emulator = true;
            }
            initTelephonyManager(context.getApplicationContext());
        } catch (Exception e) {
        }
    }

    /**
     * Runs only while the manager is unset, so the first-location lookup and listener registration
     * happen once per monitor.
     */
    private void initTelephonyManager(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // The first cell location is cached; each identifier update reads it again.
                cellLocation = telephonyManager.getCellLocation();
            } catch (Exception e) {
            }

            registerTelePhone();
        }
    }

    public void registerTelePhone() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                            | PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the context is used
     * only on that first call, which is why getInstance(null) later returns the existing monitor.
     */
    public static synchronized DefaultTelephonyStatusMonitor getInstance(
            Context context) {
        if (instance == null) {
            instance = new DefaultTelephonyStatusMonitor(context);
        }

        return instance;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * @return 1 for GSM, 2 for CDMA, 0 if unknown
     */
    @Override
    public int getNetworkType() {
        if (emulator) {
            return PHONE_TYPE_CDMA;
        }
        if (telephonyManager == null) {
            return PHONE_TYPE_NONE;
        }

        // A live lookup made here is not stored, so the next call asks the platform again until
        // updateCellInfo fills the cache.
        CellLocation cellLocation = this.cellLocation;
        if (cellLocation == null) {
            try {
                cellLocation = telephonyManager.getCellLocation();
            } catch (Exception e) {
            }
        }

        if (cellLocation != null) {
            if (GsmCellLocation.class.isInstance(cellLocation)) {
                return PHONE_TYPE_GSM;
            } else if (CdmaCellLocation.class.isInstance(cellLocation)) {
                return PHONE_TYPE_CDMA;
            }
        }

        return PHONE_TYPE_NONE;
    }

    @Override
    public CdmaNetwork getCdmaNetwork() {

        if (emulator) {
            return new CdmaNetwork(2, 55, 5777, -87);
        }

        // For any non-CDMA type this returns null without refreshing.
        if (getNetworkType() != PHONE_TYPE_CDMA)
            return null;

        long now = System.currentTimeMillis();
        // Example: with an update at 100000 ms, a call at 110000 uses cached values; one at 115000
        // or later refreshes first.
        if (now - lastUpdateTime >= 15 * 1000) {
            updateCellInfo();
        }

        // All-zero identifiers mean no refresh ever filled them; the -1 values set for a missing
        // location still pass and yield a CdmaNetwork of -1s.
        if (cdmaSystemId != 0 || cdmaNetworkId != 0 || cdmaCellId != 0) {
            // The signal strength is copied from the shared instance, so a separately constructed
            // monitor reports the shared monitor's reading.
            DefaultTelephonyStatusMonitor monitor = DefaultTelephonyStatusMonitor
                    .getInstance(null);
            if (monitor != null) {
                signalStrength = monitor.getCellTowerSignalStrength();
            }
            return new CdmaNetwork(cdmaSystemId, cdmaNetworkId, cdmaCellId,
                    signalStrength);
        }

        return null;
    }

    @Override
    public GsmNetwork getGsmNetwork() {
        if (getNetworkType() != PHONE_TYPE_GSM)
            return null;

        long now = System.currentTimeMillis();
        if (now - lastUpdateTime >= 15 * 1000) {
            updateCellInfo();
        }

        // The same rule as the CDMA getter, but any one of four non-zero fields is enough.
        if (gsmMcc != 0 || gsmMnc != 0 || gsmLac != 0 || gsmCid != 0) {
            DefaultTelephonyStatusMonitor monitor = DefaultTelephonyStatusMonitor
                    .getInstance(null);
            if (monitor != null) {
                signalStrength = monitor.getCellTowerSignalStrength();
            }
            return new GsmNetwork(gsmMcc, gsmMnc, gsmLac, gsmCid,
                    signalStrength);
        }
        return null;
    }

    private void updateCellInfo() {
        // Returning here leaves lastUpdateTime unchanged, so each getter call tries the refresh
        // again.
        if (telephonyManager == null)
            return;

        if (emulator) {
            return;
        }

        // The serving cell is read again and cached, so getNetworkType, which reads the cache,
        // agrees with the casts below on the location type.
        CellLocation cellLocation = this.cellLocation;
        try {
            cellLocation = telephonyManager.getCellLocation();
            this.cellLocation = cellLocation;
        } catch (Exception e) {
        }

        // If the fresh lookup returned null, getNetworkType does its own live lookup, which may
        // find a location the local variable lacks.
        int networkType = getNetworkType();
        switch (networkType) {
            case PHONE_TYPE_GSM: {
                GsmCellLocation location = null;
                try {
                    location = (GsmCellLocation) cellLocation;
                } catch (Exception e) {

                }

                if (location != null) {
                    gsmCid = location.getCid();
                    gsmLac = location.getLac();

                    final String operator = telephonyManager
                            .getNetworkOperator();
                    // The first three characters become the MCC and the rest the MNC: for example
                    // "12345" gives mcc 123 and mnc 45. A non-numeric string leaves the previous
                    // values.
                    if (operator != null && operator.length() > 0) {
                        try {
                            gsmMcc = Integer.parseInt(operator.substring(0, 3));
                            gsmMnc = Integer.parseInt(operator.substring(3));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else {
                    // Reached when the local location is null even though getNetworkType found a
                    // GSM location by its own lookup.
                    gsmCid = -1;
                    gsmLac = -1;
                    gsmMcc = -1;
                    gsmMnc = -1;
                }
            }
            break;
            case PHONE_TYPE_CDMA: {
                // Safe cast only because getNetworkType returned PHONE_TYPE_CDMA, which requires a
                // CdmaCellLocation.
                CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                if (location != null) {
                    cdmaCellId = location.getBaseStationId();
                    cdmaSystemId = location.getSystemId();
                    cdmaNetworkId = location.getNetworkId();
                    // Base-station latitude and longitude are stored but do not go into the
                    // CdmaNetwork.
                    cdmaLatitude = location.getBaseStationLatitude();
                    cdmaLongitude = location.getBaseStationLongitude();
                } else {
                    cdmaCellId = -1;
                    cdmaSystemId = -1;
                    cdmaNetworkId = -1;
                }
            }
            break;
        }

        // The timestamp is set even when the type matched neither case, which holds off refreshes
        // for another 15 seconds.
        lastUpdateTime = System.currentTimeMillis();

    }

    @Override
    public synchronized void stop() {
        // Undoes registerTelePhone; startListen registers the same listener again.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public int getCellTowerSignalStrength() {
        return signalStrength;
    }


    @Override
    public void startListen() {
        registerTelePhone();
    }

    @Override
    public void clearState() {

    }

    @Override
    public String getDeviceID() {
        // Returns "" when the call throws, including when no manager was obtained.
        String str = "";
        try {
            str = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }

        return str;
    }

    @Override
    public String getDeviceNumber() {
        String str = "";
        try {
            str = telephonyManager.getLine1Number();
        } catch (Exception e) {
        }
        return str;
    }

    @Override
    public boolean isNetworkLocationAllowed() {
        return true;
    }

    @Override
    public boolean isOnCall() {
        return telephonyManager.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;

    }

    @Override
    public CellInfo getRegisteredCellInfo(Context context) {
        List<CellInfo> cellInfos = null;
        try {
            // getAllCellInfo is called only on API 17 and later; on older versions the list stays
            // null and this returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (telephonyManager == null) {
                    // Gives a monitor whose constructor failed to get the manager another chance.
                    initTelephonyManager(context.getApplicationContext());
                }
                cellInfos = telephonyManager.getAllCellInfo();
            }
        } catch (Exception e) {
        }
        CellInfo registeredCellInfo = null;
        if (cellInfos != null) {
            for (CellInfo cellInfo : cellInfos) {
                // The first registered cell in platform order is returned; null when the list is
                // null or none is registered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1  &&  cellInfo.isRegistered()) {
                    return cellInfo;
                }
            }
        }
        return registeredCellInfo;
    }

    @Override
    public List<CellInfo> getAllCellInfo(Context context) {
        List<CellInfo> cellInfos = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (telephonyManager == null) {
                    initTelephonyManager(context.getApplicationContext());
                }
                cellInfos = telephonyManager.getAllCellInfo();
            }
        } catch (Exception e) {
            LogUtil.e("WzException", Log.getStackTraceString(e));

        }
        if (cellInfos != null) {
            CellInfo registeredCellInfo = null;
            for (CellInfo cellInfo : cellInfos) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                        && cellInfo.isRegistered()) {
                    registeredCellInfo = cellInfo;
                    break;
                }
            }
            // The platform's list is reordered in place: the first registered cell moves to index
            // 0 and the others keep their order.
            if (registeredCellInfo != null) {
                //放到第一位
                cellInfos.remove(registeredCellInfo);
                cellInfos.add(0, registeredCellInfo);
            }
        }
        return cellInfos;
    }

    static class PalPhoneStateListener extends PhoneStateListener {
        DefaultTelephonyStatusMonitor outer;

        public PalPhoneStateListener(DefaultTelephonyStatusMonitor outer) {
            this.outer = outer;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Locks on the listener, so overlapping callbacks run one at a time.
            synchronized (this) {
                if (outer == null)
                    return;
                try {
                    long now = System.currentTimeMillis();
                    // Example: with a callback accepted at 5000 ms, one at 5800 is dropped and one
                    // at 6100 is accepted. The first callback always passes because lastSignalTime
                    // starts at 0.
                    if (now - outer.lastSignalTime <= 1000)
                        return;
                    outer.lastSignalTime = now;
                    // The cell data is refreshed before the type is read, so the strength is taken
                    // for the current network type.
                    outer.updateCellInfo();

                    super.onSignalStrengthsChanged(signalStrength);
                    if (outer.getNetworkType() == PHONE_TYPE_CDMA) {
                        outer.signalStrength = signalStrength.getCdmaDbm();
                    } else if (outer.getNetworkType() == PHONE_TYPE_GSM) {
                        outer.signalStrength = signalStrength
                                .getGsmSignalStrength();
                    } else {
                        outer.signalStrength = -1;
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Recorded in inService; it is true only for STATE_IN_SERVICE.
            outer.inService = serviceState.getState() == ServiceState.STATE_IN_SERVICE;
        }

        public void destroy() {
            // Once outer is null, signal callbacks return at once.
            outer = null;
        }
    }

}
