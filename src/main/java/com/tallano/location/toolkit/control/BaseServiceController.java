/*
 * Base for the service controllers. It gathers Wi‑Fi, cell, GNSS, passive and Bluetooth readings
 * on each timer tick and hands them to the subclass's processLocation. The constructor starts
 * Wi‑Fi scanning and Bluetooth setup, screen tracking and a fixed cascade filter before start is
 * called. start and stop bring the GNSS, telephony, Wi‑Fi and Bluetooth sources up and down around
 * the inherited timer. requestRemoteLocation is the shared path for subclasses: it posts a track
 * and smooths the returned point through the cascade filter. It then caches the result and sends
 * it to the client, with the last GNSS fix as the offline fallback. onFirstScan moves the timer's
 * first tick forward once Wi‑Fi has results.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tallano.location.WzException;
import com.tallano.location.toolkit.filter.CascadeFilter;
import com.tallano.location.toolkit.filter.CascadeFilterParams;
import com.tallano.location.toolkit.filter.OutlierCritieria;
import com.tallano.location.toolkit.filter.PrimeFilterParams;
import com.tallano.location.toolkit.gnss.GnssHelper;
import com.tallano.location.toolkit.gnss.PassiveManager;
import com.tallano.location.toolkit.model.BlueToothObservation;
import com.tallano.location.toolkit.model.Cellular;
import com.tallano.location.toolkit.model.FLocation;
import com.tallano.location.toolkit.model.LngLat;
import com.tallano.location.toolkit.model.LocationInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.LocationResponse;
import com.tallano.location.toolkit.model.Position;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.task.HttpResponse;
import com.tallano.location.toolkit.task.SyncHttp;
import com.tallano.location.toolkit.telephony.DefaultTelephonyStatusMonitor;
import com.tallano.location.toolkit.telephony.TelephonyManager;
import com.tallano.location.toolkit.telephony.TelephonyStatusMonitor;
import com.tallano.location.toolkit.trust.MockLocationDetector;
import com.tallano.location.toolkit.utils.CacheUtil;
import com.tallano.location.toolkit.utils.CommonUtil;
import com.tallano.location.toolkit.utils.Constants;
import com.tallano.location.toolkit.utils.CoordTransform;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.MessageHelper;
import com.tallano.location.toolkit.utils.PrivacyUtil;
import com.tallano.location.toolkit.utils.TrackManager;
import com.tallano.location.toolkit.utils.TrackUtil;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * 服务controller的基类，封装了一些基本的方法和变量
 */
public abstract class BaseServiceController extends BaseController implements Controller,
        WifiController.FirstScanCallback {
    protected WifiController wifiController;
    protected GnssHelper gnssHelper;
    protected TelephonyStatusMonitor telephonyMonitor;
    protected PassiveManager passiveManager;
    protected BluetoothController bluetoothController;
    /**
     * collectLocationInfo recomputes these four flags on every tick, so they describe only the
     * latest collection.
     */
    protected boolean wifiAvailable = false;
    protected boolean gnssAvailable = false;
    protected boolean cellAvailable = false;
    protected boolean bluetoothAvailable = false;
    protected volatile boolean isPaused = false;
    /**
     * Kept unclamped from start so onFirstScan can check it and reschedule with it.
     */
    protected int interval = 0;
    protected Context context;

    //定义前向 后向过滤参数
    private OutlierCritieria coarseOutlierCriteria;
    private OutlierCritieria fineOutlierCriteria;
    private PrimeFilterParams coarsePrimeParams;
    private PrimeFilterParams finePrimeParams;
    private CascadeFilterParams cascadeFilterParams;
    /**
     * stop resets this filter, and so does resetCascadeFilterIfAccurate when a run starts after a
     * Wi‑Fi fix while GNSS is accurate.
     */
    private CascadeFilter cascadeFilter;

    /**
     * Reset by stop, so each run gets one early reschedule from the first Wi‑Fi scan.
     */
    protected volatile boolean firstScanDone = false;
    /**
     * One list is reused across ticks and assigned into each LocationInfo, so a LocationInfo from
     * an earlier tick sees its Bluetooth list cleared and refilled on the next tick.
     */
    private List<BlueToothObservation> bluetoothObservations = new ArrayList<>();

    /**
     * Wi‑Fi scanning starts here at 500 ms, before start is ever called. Until start replaces
     * option, ScreenManager and the Bluetooth controller work from a default option with a 5000 ms
     * interval.
     */
    public BaseServiceController(Context context, Looper looper){
        this.context = context;

        wifiController = new WifiController();

        wifiController.init(context, this);
        if(gnssHelper == null)
            gnssHelper = new GnssHelper(context.getApplicationContext(), looper);
        if(telephonyMonitor == null)
            telephonyMonitor =
                    DefaultTelephonyStatusMonitor.getInstance(
                            context.getApplicationContext()
                    );

        option = new LocationOption();
        option.interval = 5000;
        ScreenManager.getInstance().init(context, option);

        bluetoothController = new BluetoothController(context, option);
        bluetoothController.init(localInfo);
        wifiController.start(500, 0, option);

        // setCascadeFilterParams repeats the 500.0, 8, 0.3 and 5.0 already given to the
        // constructors, so changing one of those values means changing both places.
        coarseOutlierCriteria = new OutlierCritieria(500.0, 35.0, 8.0);
        fineOutlierCriteria = new OutlierCritieria(50.0, 35.0, 4.0);
        coarsePrimeParams  = new PrimeFilterParams(2.0, 5.0, 600);
        finePrimeParams = new PrimeFilterParams(0.1, 5.0, 600);
        cascadeFilterParams = new CascadeFilterParams(coarseOutlierCriteria,
                fineOutlierCriteria,
                coarsePrimeParams,
                finePrimeParams,
                0.3,
                5.0
                );

        cascadeFilter = new CascadeFilter(cascadeFilterParams,500.0, 8);
        cascadeFilter.setCascadeFilterParams(500.0, 8, 0.3,  5.0);
    }

    //延迟5s开启定位业务计时器
    @Override
    public void start(int updateInterval, int delay, LocationOption locationOption) {
        // The delay argument is not used; the timer always waits 5000 ms before its first tick
        // unless onFirstScan reschedules it sooner. If a step after super.start throws, the
        // exception is only logged and running stays true.
        if (isRunning()) return;
        try{
            interval = updateInterval;
            this.option = locationOption;
            LogUtil.e("CONTROL_SERVICE", "[定位]开始业务处理计时器");
            super.start(interval, 5000, locationOption);
            gnssHelper.startListening();
            telephonyMonitor.startListen();
            wifiController.start(500, 0, locationOption);
            bluetoothController.start(500, 0, locationOption);

            // Runs after the sources restart, so it compares the last delivered fix with whatever
            // GNSS fix is cached at this moment.
            resetCascadeFilterIfAccurate();
        }catch (Exception e){
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // super.stop runs first, so the timer halts before the sources it reads are torn down.
        if (!isRunning()) return;
        try{
            super.stop();
            LogUtil.e("CONTROL_SERVICE", "[定位]停止业务处理计时器");
            if (gnssHelper != null) gnssHelper.stopListening();
            if (wifiController != null) wifiController.stop();
            if (telephonyMonitor != null) telephonyMonitor.stop();
            if (bluetoothController != null) bluetoothController.stop();
            if (passiveManager != null) passiveManager.stopListening();
            if (cascadeFilter != null) cascadeFilter.Reset();

            // Cleared so the next run's first Wi‑Fi scan can move the timer forward again.
            firstScanDone = false;
        }
        catch (Exception e){
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
    }

    /**
     * 退出时的操作
     */
    @Override
    public void onDestroy(){
        // Wi‑Fi and Bluetooth are destroyed before stop runs; telephonyMonitor.stop is called here
        // and again inside stop when the controller is still running.
        if (wifiController != null) wifiController.onDestroy();
        if (bluetoothController != null) bluetoothController.onDestroy();
        if (telephonyMonitor != null) telephonyMonitor.stop();
        stop();
        ScreenManager.getInstance().destory(context);
    }

    protected abstract void processLocation(Vector<WifiNetwork> lastScanResult, LocationInfo info);
    protected abstract boolean handleResponse(TrackResponse response);

    //根据设置的时间间隔定时触发
    @Override
    public void process() {
        if (!isRunning()) return;
        try{
            Vector<WifiNetwork> lastScanResult = wifiController.getLastWifiNetworks();
            lastScanResult = filterWifiList(lastScanResult);

            LocationInfo info = collectLocationInfo(lastScanResult);
            if(info == null) {
                return;
            }
            // A tick with no usable source sends GOT_NULL_PARAM and returns before the single-shot
            // check, so a locate-once request keeps ticking until some source yields data.
            if ((info.wifiObservations == null || info.wifiObservations.size() == 0)
                    && (info.cellObservations == null || info.cellObservations.size() == 0)
                    && (info.gnss == null || info.gnss.lngLat == null)
                    && (info.blueToothObservations == null || info.blueToothObservations.size() == 0)) {
                MessageHelper.getInstance().sendErrorToClient(WzException.GOT_NULL_PARAM);
                return;
            }
            //根据设置的隐私协议状态判断是否上传信息
            if(PrivacyUtil.getIsAgree(context)) {
                processLocation(lastScanResult, info);
            }
            //如果当前为单次定位 则关闭计时器
            if(option != null && option.isLocateOnce)
                stop();
        }catch (Exception e){
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
    }

    /**
     * 对wifi列表进行去重过滤
     */
    private Vector<WifiNetwork> filterWifiList(Vector<WifiNetwork> lastScanResult){
        // The vector is deduplicated in place, and the same object is returned, or null when the
        // input is null.
        if(lastScanResult == null)
            return null;
        removeDuplicateFromWifiObservations(lastScanResult);
        return lastScanResult;
    }

    /**
     * Keeps the first entry for each MAC address and removes later ones; for example, A, B, A
     * becomes A, B. This changes the vector that wifiController handed out.
     */
    private void removeDuplicateFromWifiObservations(Vector<WifiNetwork> wifiObservations) {
        Set<String> set = new HashSet<>();
        Iterator<WifiNetwork> iter = wifiObservations.iterator();
        while (iter.hasNext()) {
            WifiNetwork observation = iter.next();
            if (!set.add(observation.getMACAddress())) {
                iter.remove();
            }
        }
    }

    /**
     * Builds a track from localInfo and the collected info, then posts it. A complete reply is
     * smoothed, stored, sent to the client and reported. An offline device gets the cached GNSS
     * fix instead, and other failures become client error codes.
     */
    protected void requestRemoteLocation(LocationInfo info){
        Track track = TrackManager.getLocationTrack(localInfo, info, "5.5.0");

        //根据输入的option更新server-url
        String serverUrl = "";
        //如果服务模式是0 或者2
        if(option.serviceMode == 0 || option.serviceMode == 2)
            serverUrl = Constants.getTraceUrl(context, option.traceUrl);
        else
            serverUrl = TextUtils.isEmpty(option.traceUrl)
                    ? "https://api.positioning.example/positioning/scenario/v1/scenarios" : option.traceUrl;

        HttpResponse response = SyncHttp.request(
                CommonUtil.getUrl(serverUrl+"?access_key="+ localInfo.apiKey, option, localInfo),
                "POST",10000, track.toJsonString(), true
        );

        //检测网络连接
        if(!CommonUtil.isNetworkConnected(context)){
            //如果网络未连接则发送系统定位信息
            sendGnssLocation(WzException.ERROR_NO_GNSS_WIFI, String.valueOf(UUID.randomUUID()));
            return;
        }

        // A non-200 status or an empty body forwards the HTTP status code itself to the client as
        // the error.
        if (response.code != 200 || TextUtils.isEmpty(response.jsonData)) {
            MessageHelper.getInstance().sendErrorToClient(response.code);
            return;
        }

        TrackResponse trackResponse = ResponseUtil.parseResponse(response.jsonData, option, track);

        if(trackResponse == null || trackResponse.location == null
                || trackResponse.location.position == null
                || trackResponse.location.position.point == null){
            MessageHelper.getInstance().sendErrorToClient(WzException.CANT_CAL_BACK);
            return;
        }

        // 平滑滤波：滤波通过时用滤波后的经纬度替换服务端结果
        FLocation filtered = TrackUtil.getLocation(trackResponse, gnssHelper.getLastKnownLocation());
        if (filtered != null) filtered = cascadeFilter.processLocationRecord(filtered);
        if (filtered != null && filtered.m_error == 0) {
            trackResponse.location.position.point.latitude = filtered.m_lat;
            trackResponse.location.position.point.longitude = filtered.m_lon;
        }

        handleResponse(trackResponse);
        // The track id is stored with the cached result only when isNeedLocationid is set;
        // otherwise an empty string is stored.
        CacheUtil.cacheLastWzlocation(trackResponse.toJsonString(), option.isNeedLocationid? track.id : "", context,
                "com.tallano.location.appkey");
        MessageHelper.getInstance().sendLocationToClient(trackResponse);
        //上报定位结果
        reportLocation();
    }

    private LocationInfo collectLocationInfo(Vector<WifiNetwork> lastScanResult){
        // The flags are reset first, so a source that dropped out since the last tick is not
        // reported as available.
        wifiAvailable = false;
        gnssAvailable = false;
        cellAvailable = false;
        bluetoothAvailable = false;

        boolean isMocking = false;

        // A mocked fix still counts as available and is still used; the client gets MOCK_LOCATION,
        // and LocationInfo carries the isMocking flag.
        if(gnssHelper != null && gnssHelper.getLastKnownLocation() != null) {
            gnssAvailable = true;
            isMocking = MockLocationDetector.getIsMocking(gnssHelper.getLastKnownLocation(), context);
            if (isMocking) {
                MessageHelper.getInstance().sendErrorToClient(WzException.MOCK_LOCATION);
            }
        }
        if(lastScanResult != null && lastScanResult.size() > 0)
            wifiAvailable = true;
        List<Cellular> cellList = TelephonyManager.getAllCellInfo(context, telephonyMonitor);
        if(cellList != null && cellList.size() > 0)
            cellAvailable = true;

        String connectedMac = "";
        if(wifiController != null) connectedMac = wifiController.getConnectingWifiMacAddress(lastScanResult);

        // The GNSS fix is passed only when its accuracy is under 50 m. For example, a 30 m fix is
        // included, while an 80 m fix leaves gnss null even though gnssAvailable is true.
        LocationInfo info = new LocationInfo(
                (gnssHelper != null && gnssHelper.getLastKnownLocation() != null && gnssHelper.getLastKnownLocation().getAccuracy() < 50)
                        ?gnssHelper.getLastKnownLocation()
                        :
                        null,
                wifiAvailable ? lastScanResult: null,
                cellAvailable ? cellList : null,
                option.wifiListMaxCount,
                connectedMac,
                isMocking
        );
        if (passiveManager != null) {
            Location passiveLocation = passiveManager.getPassiveLastLocation();
            if (passiveLocation != null) {
                info.passive = new Position();
                info.passive.point = new LngLat();
                info.passive.point.latitude = passiveLocation.getLatitude();
                info.passive.point.longitude = passiveLocation.getLongitude();
                info.passive.point.altitude = passiveLocation.getAltitude();
                info.passive.source = "passive";
            }
        }
        // The shared list is cleared every tick, so an empty map sends no Bluetooth data.
        bluetoothObservations.clear();
        if(bluetoothController!=null){
            Map<String, BlueToothObservation> btObservations = bluetoothController.getSmoothMap();
            if(btObservations!=null && btObservations.size()>0) {
                bluetoothAvailable = true;
                long currentTime = 0L;
                Iterator<BlueToothObservation> it = btObservations.values().iterator();
                while(it.hasNext()){
                    BlueToothObservation observation = it.next();
                    //有效蓝牙信号为3s内的信号 超过3s的蓝牙信号移除
                    currentTime = System.currentTimeMillis();
                    long age = currentTime - observation.timeStamp;
                    // Observations 3000 ms old or more are dropped. For example, one stamped 2500
                    // ms ago is kept, and one stamped 3200 ms ago is removed.
                    if(age >= 3000){
                        it.remove();
                    }else{
                        bluetoothObservations.add(observation);
                    }
                }
            }
        }

        info.blueToothObservations = bluetoothObservations;
        LogUtil.e("CONTROL_SERVICE", "[定位]信息收集 gps:"+((gnssHelper.getLastKnownLocation()) != null ? gnssHelper.getLastKnownLocation().getLatitude()+","+gnssHelper.getLastKnownLocation().getLongitude() : "null")+ " wifi:"+ (lastScanResult!=null?lastScanResult.size()+"" : "null") + " cell:"+ (cellList != null ? cellList.size()+"":"null") + " 蓝牙: "+(info.blueToothObservations != null ? info.blueToothObservations.size() : "null"));
        return info;
    }

    @Override
    public void onFirstScan() {
        if(firstScanDone) {
            return;
        }
        LogUtil.e("CONTROL_SERVICE", "第一次扫描完成");
        // Only a valid interval (at least 2000 ms) triggers rescheduling with no delay after the
        // first scan; a scan before start() leaves that to the next one.
        if(CommonUtil.isValidValue(interval, LocationOption.MIN_SCAN_INTERVAL, LocationOption.MAX_SCAN_INTERVAL)){
            firstScanDone = true;
            // The base stop and start are called directly, so the sensors stay on and the filter
            // is not reset. The schedule simply restarts with no initial delay.
            super.stop();
            super.start(interval, 0, option);
        }
    }

    /**
     * Fallback used when the device is offline. It sends an error code when there is no GNSS
     * helper or no cached fix. Otherwise it sends the fix converted to GCJ-02 and caches it the
     * same way a server result is cached.
     */
    private void sendGnssLocation(int errorCode, String requestId){
        //发送系统定位信息
        if(gnssHelper == null){
            MessageHelper.getInstance().sendErrorToClient(errorCode);
            return;
        }
        Location lastLocation = gnssHelper.getLastKnownLocation();
        if(lastLocation == null){
            MessageHelper.getInstance().sendErrorToClient(errorCode);
            return;
        }
        TrackResponse result = new TrackResponse(null, requestId);
        result.location = new LocationResponse();
        result.location.position = new Position();
        result.location.position.source = "gnss";
        result.location.position.point = new LngLat();
        result.source = "gnss";
        // The returned array holds longitude first and latitude second; both are narrowed to float
        // when stored in the point.
        Double[] loc =
                CoordTransform.wgs84ToGcj02(lastLocation.getLongitude(), lastLocation.getLatitude());
        result.location.position.point.longitude = loc[0].floatValue();
        result.location.position.point.latitude = loc[1].floatValue();
        result.location.position.timestamp = lastLocation.getTime();
        result.location.position.velocity = lastLocation.getSpeed();
        result.location.position.accuracy = lastLocation.getAccuracy();
        result.location.position.spatialReference = "gcj02";
        MessageHelper.getInstance().sendLocationToClient(result);
        //将结果缓存到本地
        CacheUtil.cacheLastWzlocation(result.toJsonString(), option.isNeedLocationid? requestId : "",
                context, "com.tallano.location.appkey");
    }

    private void reportLocation() {
        // Nothing is reported when no report URL resolves to a non-empty string.
        String serverUrl = Constants.getReportUrls(context, option.reportUrls);
        if (!TextUtils.isEmpty(serverUrl)) {
            MessageHelper.getInstance().sendLocationToServer(localInfo, serverUrl);
        }
    }

    /**
     * 检查是否需要重置cascadeFilter
     * 当上次定位来自wifi并且gnss精度在50米之内 那么重置cascadeFilter
     */
    private void resetCascadeFilterIfAccurate(){
        // Acts only when the last delivered fix came from Wi‑Fi and the current GNSS fix is under
        // 50 m accurate. Any missing piece leaves the filter untouched.
        TrackResponse response = MessageHelper.getInstance().getLastLocation();
        if(response == null
                || response.location == null
                || response.location.position == null)
            return;

        Location location = null;
        if(gnssHelper != null)
            location = gnssHelper.getLastKnownLocation();
        //当前收到的定位为wifi定位 且精度为50米之内
        if(response.location.position.source.equals("wifi") && (location != null && location.getAccuracy() < 50)){
            //重置cascadeFilter
            LogUtil.e("CONTROL_SERVICE", "m_filter reset .....");
            cascadeFilter.Reset();
        }

    }
}
