package com.tallano.location.toolkit.model;

import java.io.Serializable;

/**
 * The type Location option.
 */
public class LocationOption implements Serializable{
    /**
     * The bounds below pair with getValidValue to clamp user-supplied option values.
     */
    public static final int DEFAULT_COUNT_PER_SYNC = 16;
    /**
     * The constant MIN_COUNT_PER_SYNC.
     */
    public static final int MIN_COUNT_PER_SYNC = 1;
    /**
     * The constant MAX_COUNT_PER_SYNC.
     */
    public static final int MAX_COUNT_PER_SYNC = 64;
    /**
     * The constant DEFAULT_IS_CACHE_PROBE_AUTO_SYNC.
     */
    public static final boolean DEFAULT_IS_CACHE_PROBE_AUTO_SYNC = true;
    /**
     * The constant DEFAULT_IS_CACHE_PROBE_AUTO_SYNC_UNDER_WIFI.
     */
    public static final boolean DEFAULT_IS_CACHE_PROBE_AUTO_SYNC_UNDER_WIFI = false;

    /**
     * These are the bounds for wifiListMaxCount, whose default is 50.
     */
    public static final int MIN_WIFI_LIST_COUNT = 10;

    public static final int MAX_WIFI_LIST_COUNT = 100;
    /**
     * The constant DEFAULT_IS_ALLOW_BACK.
     */
    public static final boolean DEFAULT_IS_ALLOW_BACK = false;
    /**
     * The constant DEFAULT_IS_NEED_SCENARIO.
     */
    public static final boolean DEFAULT_IS_NEED_SCENARIO = false;
    /**
     * The constant DEFAULT_IS_NEED_ADDRESS.
     */
    public static final boolean DEFAULT_IS_NEED_ADDRESS = false;
    /**
     * The constant DEFAULT_IS_NEED_POSITION.
     */
    public static final boolean DEFAULT_IS_NEED_POSITION = false;
    /**
     * The constant DEFAULT_IS_ALLOW_WIFI_SCAN
     */
    public static final boolean DEFAULT_IS_ALLOW_WIFI_SCAN = true;

    /**
     * The constant DEFAULT_IS_NEED_TAG.
     */
    public static final boolean DEFAULT_IS_NEED_TAG = false;
    /**
     * The constant DEFAULT_IS_TRUST_MODE.
     */
    public static final boolean DEFAULT_IS_TRUST_MODE = false;
    /**
     * The constant MIN_SCAN_INTERVAL.
     */
    public static final int MIN_SCAN_INTERVAL = 2000;
    /**
     * The constant MAX_SCAN_INTERVAL.
     */
    public static final int MAX_SCAN_INTERVAL = Integer.MAX_VALUE;
    /**
     * The constant MIN_FREQUENCY.
     */
    public static final int MIN_FREQUENCY = 1;
    /**
     * The constant MAX_FREQUENCY.
     */
    public static final int MAX_FREQUENCY = 100;
    /**
     * The constant MIN_HTTP_TIMOUT
     */
    public static final int MIN_HTTP_TIMOUT = 5000;
    /**
     * The constant MAX_HTTP_TIMOUT
     */
    public static final int MAX_HTTP_TIMOUT = 30000;
    /**
     * The constant MIN_SENSORLENGTH.
     */
    public static final int MIN_SENSORLENGTH = 20000;
    /**
     * The constant MAX_SENSORLENGTH.
     */
    public static final int MAX_SENSORLENGTH = 300000;
    /**
     * The constant MAX_DEVICEID.
     */
    public static final int MAX_DEVICEID = 72;
    /**
     * The constant MIN_DEVICEID.
     */
    public static final int MIN_DEVICEID = 0;
    /**
     * The sensor data max length of upload
     */
    public int sensorMaxLength = 1000 * 120;
    /**
     * The device id.
     */
    public String deviceId = "";
    /**
     * The user id.
     */
    public String userId;
    /**
     * The report urls.
     */
    public String reportUrls;
    /**
     * The frequency.
     */
    public int frequency = 20;
    /**
     * The interval.
     */
    public int interval = 5000;
    /**
     * The trace url
     */
    public String traceUrl;
    /**
     * The http timeout
     */
    public int httpTimeout = 15000;
    /**
     * the wifi scan timeout
     */
    public int wifiScanTimeout = 10000;

    /**
     * allow the wifi scan
     */
    public boolean allowWifiScan = true;

    /**
     * the transport mode
     */
    public TransportMode transportMode = TransportMode.AUTO;
    /**
     * The max amount of wifi list
     */
    public int wifiListMaxCount = 50;
    /**
     * is locate once
     */
    public boolean isLocateOnce = false;
    /**
     * The count to upload at one time.
     */
    public int countPerSync = DEFAULT_COUNT_PER_SYNC;
    /**
     * The sync mark.
     */
    public int syncMark = 64;
    /**
     * upload cache data automatically or not.
     */
    public boolean isCacheAutoSync = DEFAULT_IS_CACHE_PROBE_AUTO_SYNC;
    /**
     * upload cache data automatically or not when the network is WIFI.
     */
    public boolean isCacheAutoSyncUnderWifi = DEFAULT_IS_CACHE_PROBE_AUTO_SYNC_UNDER_WIFI;

    /**
     * allow to use service background
     */
    public boolean isAllowBack = DEFAULT_IS_ALLOW_BACK;

    /**
     * need scenario
     */
    public boolean isNeedScenario = false;

    /**
     * need address
     */
    public boolean isNeedAddress = false;

    /**
     * need position
     */
    public boolean isNeedPosition = false;

    /**
     * need tag
     */
    public boolean isNeedTag = false;

    /**
     * need location id
     */
    public boolean isNeedLocationid = false;

    /**
     * is wifi required
     */
    public boolean isRequiredWifi = false;

    /**
     * is fast location
     */
    public boolean isFastLocation = false;

    /**
     * is can lock location
     */
    public boolean isCanLockLocation = false;
    /**
     * is using sensor
     */
    public boolean isUsingSensor = false;
    /**
     * result coordinateType
     */
    public String coordinateType = "";
    /**
     * Service mode, default is 0.
     */
    public int serviceMode = 0;

    /**
     * Clamps value into the range [min, max]. For example, getValidValue(120, 1, 100) gives 100
     * and getValidValue(0, 1, 100) gives 1. If min is greater than max, a value above max returns
     * max without being checked against min.
     */
    public static int getValidValue(int value, int min, int max) {
        if (value > max) {
            value = max;
        } else if (value < min) {
            value = min;
        }
        return value;
    }


}
