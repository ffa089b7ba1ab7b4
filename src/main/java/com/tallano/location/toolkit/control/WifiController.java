/*
 * Drives Wi-Fi scanning for the location service. While the controller is running, process
 * requests a scan unless the last request was less than scanInterval ms ago. onWifiScanComplete
 * stores the results and their time. getLastWifiNetworks returns the stored scan only while it is
 * fresh, and extendTimeOut lets a caller refresh that time. scanInterval starts at 10 s, or 40 s
 * on Android P and later, and SceneController retunes it through adjustScanInterval. init must run
 * before start so the Wi-Fi manager and the battery-saving singleton exist.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Build;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.wifi.DefaultWifiManager;
import com.tallano.location.toolkit.wifi.WifiManager;
import com.tallano.location.toolkit.wifi.WifiNetwork;
import com.tallano.location.toolkit.wifi.WifiScanListener;

import java.util.Vector;

public class WifiController extends BaseController implements Controller, WifiScanListener {

    private Context context;
    private BatterySavingManager batterySavingManager;
    private WifiManager wifiManager;
    private FirstScanCallback firstScanCallback;
    private boolean firstScan = true;
    /**
     * Volatile so readers on other threads see the newest scan and timestamps.
     */
    private volatile Vector<WifiNetwork> lastNetworks;
    //最后一次拿到wifi列表数据的时间
    private volatile long lastResultTime = 0;
    //上次扫描请求时间
    private volatile long lastScanRequestTime = 0;
    /**
     * Stays 0 until start; while it is 0, shouldSkipScan never skips and only the 60 s rule in
     * getLastWifiNetworks applies.
     */
    private volatile int scanInterval = 0;

    public WifiController() {
    }

    public interface FirstScanCallback {
        void onFirstScan();
    }

    /**
     * 创建 Wi-Fi 控制器
     */
    public void init(Context context, FirstScanCallback callback) {
        this.firstScanCallback = callback;
        this.context = context;
        batterySavingManager = BatterySavingManagerAccImp.getInstance();
        batterySavingManager.init(context);
        if(wifiManager==null){
            wifiManager = new DefaultWifiManager(context);
        }
    }

    /**
     * Values 0 and -1 leave the interval unchanged. On Android P and later, anything below 40 000
     * is raised to it: SceneController's 10 000 becomes 40 000 there, but stays 10 000 on earlier
     * releases.
     */
    synchronized void adjustScanInterval(int interval) {
        try {
            if (interval == -1 || interval == 0) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if(interval<40000){
                    interval = 40000;
                }
            }
            LogUtil.e("CONTROL_SERVICE", "[wifi]adjustInterval调整wifi扫描间隔：" + interval);
            scanInterval = interval;
        }catch (Exception ex){
            LogUtil.e("WzException",ex.toString());
        }
    }

    @Override
    public void start(int interval, int delay, LocationOption option) {
        // Reset before the running check, so even a repeated start makes the next completed scan
        // fire the first-scan callback again.
        firstScan = true;
        try {
            // The option is replaced even when already running, so requestScan reads the newest
            // serviceMode.
            this.option = option;
            if (isRunning()) {
                return;
            }
            super.start(interval, delay, option);
            wifiManager.register();
            wifiManager.setWifiChangeListener(this);
            // Each fresh start resets the interval to the platform default, overwriting any value
            // set through adjustScanInterval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                scanInterval = 40000;
            } else {
                scanInterval = 10000;
            }
            LogUtil.e("CONTROL_SERVICE", "[wifi]开始Wi-Fi扫描计时器，当前扫描间隔：" + scanInterval);
            running = true;
        }catch (Exception ex){
            LogUtil.e("WzException",ex.toString());
        }
    }

    @Override
    public void stop() {
        try {
            if (!isRunning()) {
                return;
            }
            super.stop();
            wifiManager.deregister();
            LogUtil.e("CONTROL_SERVICE", "[wifi]停止Wi-Fi扫描计时器");
        }catch (Exception ex){
            LogUtil.e("WzException",ex.toString());
        }
    }

    @Override
    public void onDestroy() {
        try {
            stop();
            if (wifiManager != null) {
                wifiManager.cancelWifiScan();
                wifiManager.deregister();
            }
        }catch (Exception ex){
            LogUtil.e("WzException",ex.toString());
        }
    }

    @Override
    public void process() {
        if (!isRunning()) {
            return;
        }

        requestScan();
    }

    @Override
    public void beforeProcess() {
    }

    public Vector<WifiNetwork> getLastWifiNetworks() {
        // A scan is stale once more than 1.4 × scanInterval or 60 s has passed. With 10 000 ms, 15
        // s is past the 14 s limit, so null is returned. Before any scan, lastResultTime is 0 and
        // lastNetworks, still null, is returned.
        if ((lastResultTime > 0 && scanInterval > 0 && (System.currentTimeMillis() - lastResultTime) > (scanInterval * 1.4))
                ||
                (lastResultTime > 0 && (System.currentTimeMillis() - lastResultTime) > (60 * 1000))) {
            LogUtil.e("TAG_WIFISCAN", "[wifi]结果超时 返回null");
            return null;
        } else {
            LogUtil.e("TAG_WIFISCAN", "[wifi]结果未超时");
            return lastNetworks;
        }
    }

    @Override
    public void onWifiScanComplete(Vector<WifiNetwork> networks) {
        // A null result does not refresh the time but still uses up the first-scan callback.
        if (networks != null) {
            LogUtil.e("TAG_WIFISCAN", "[wifi]扫描结果:" + networks.size());
            lastNetworks = networks;
            lastResultTime = System.currentTimeMillis();
        }
        if (firstScan && firstScanCallback != null) {
            firstScanCallback.onFirstScan();
        }
        firstScan = false;
    }

    private boolean shouldSkipScan() {
        long diff = System.currentTimeMillis() - lastScanRequestTime;
        // diff must be positive, so the first request, where lastScanRequestTime is 0 and diff is
        // huge, is never skipped.
        return diff > 0 && diff < scanInterval;
    }

    private void requestScan() {
        //扫描请求间隔判断
        if (shouldSkipScan()) {
            return;
        }
        try {
            // In service mode 1, a scan is requested only on the first pass or while the
            // battery-saving state is active; other modes scan every time.
            if(option.serviceMode==1){
                if (firstScan) {
                    wifiManager.setWifiChangeListener(this);
                    LogUtil.e("TAG_WIFISCAN", "[wifi]初始状态 开始扫描Wi-Fi 扫描：" + wifiManager.requestWifiScan());
                } else if (wifiManager != null && batterySavingManager.isActive()) {
                    wifiManager.setWifiChangeListener(this);
                    LogUtil.e("TAG_WIFISCAN", "[wifi]活跃状态 开始扫描Wi-Fi 扫描：" + wifiManager.requestWifiScan());
                }
            }else {
                LogUtil.e("TAG_WIFISCAN", "[wifi]活跃状态 开始扫描Wi-Fi 扫描：" + wifiManager.requestWifiScan());
            }
            // Stamped even when mode 1 sent no request, so the next attempt waits a full interval.
            lastScanRequestTime = System.currentTimeMillis();
        }catch (Exception ex){
            LogUtil.e("WzException",ex.toString());
        }
    }

    public String getConnectingWifiMacAddress(Vector<WifiNetwork> nets) {
       return wifiManager.getConnectingWifiMacAddress(nets);
    }

    public void extendTimeOut() {
        // Updates only the timestamp, so the old lastNetworks counts as fresh for another timeout
        // window.
        lastResultTime = System.currentTimeMillis();
    }
}
