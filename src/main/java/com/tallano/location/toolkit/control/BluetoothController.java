/*
 * Runs a BLE scan and keeps one smoothed reading per device MAC for the location code to read.
 * Scan callbacks fill smoothMap, and each reading is smoothed against the previous one for that
 * MAC. process starts the scan lazily and retries on each tick until it succeeds. stop ends the
 * scan, and onDestroy also empties the map.
 */
package com.tallano.location.toolkit.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.tallano.location.toolkit.model.BlueToothObservation;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.SmoothFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙扫描控制器：BLE 扫描结果按 MAC 平滑信号强度后保存，供定位时读取
 */
public class BluetoothController extends BaseController implements Controller {
    private final Context context;
    /**
     * A concurrent map because scan callbacks write while readers iterate; it holds the latest
     * entry per MAC, and entries are removed only by onDestroy.
     */
    private final Map<String, BlueToothObservation> smoothMap = new ConcurrentHashMap<>();
    private BluetoothLeScanner scanner;
    /**
     * Volatile because scan callbacks and timer ticks read and reset it from different threads.
     */
    private volatile boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result == null || result.getDevice() == null) {
                return;
            }
            String mac = result.getDevice().getAddress();
            long now = System.currentTimeMillis();
            BlueToothObservation observation = new BlueToothObservation();
            observation.macAddress = mac;
            // The previous observation for this MAC, or null for a device seen for the first time,
            // is what the filter smooths against.
            observation.signalStrength = SmoothFilter.getSmoothRssi(result.getRssi(), now, smoothMap.get(mac));
            observation.timeStamp = now;
            smoothMap.put(mac, observation);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the next process call try to scan again.
            scanning = false;
            LogUtil.e("CONTROL_SERVICE", "[bluetooth]扫描失败:" + errorCode);
        }
    };

    public BluetoothController(Context context, LocationOption option) {
        this.context = context.getApplicationContext();
        this.option = option;
    }

    @Override
    public void beforeProcess() {
    }

    /**
     * Starts the BLE scan when it is not running yet, e.g. when Bluetooth was off at start.
     */
    @Override
    public void process() {
        // An active scan is never started twice.
        if (scanning) {
            return;
        }
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // With no adapter, or with Bluetooth off, scanner becomes null and this tick does
            // nothing; a later tick retries.
            scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            scanner.startScan(scanCallback);
            // Set only after startScan returns; if it throws, the flag stays false and the next
            // tick tries again.
            scanning = true;
            LogUtil.e("CONTROL_SERVICE", "[bluetooth]开始蓝牙扫描");
        } catch (Exception e) {
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        if (!isRunning()) return;
        super.stop();
        stopScan();
    }

    @Override
    public void onDestroy() {
        stop();
        smoothMap.clear();
    }

    /**
     * Returns the live map, so callers see later readings as they arrive.
     */
    public Map<String, BlueToothObservation> getSmoothMap() {
        return smoothMap;
    }

    private void stopScan() {
        try {
            // A scan that never started, or that failed, is not stopped again.
            if (scanning && scanner != null) {
                scanner.stopScan(scanCallback);
                LogUtil.e("CONTROL_SERVICE", "[bluetooth]停止蓝牙扫描");
            }
        } catch (Exception e) {
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
        // The flag is cleared even when stopScan threw, so process may start a fresh scan.
        scanning = false;
    }
}
