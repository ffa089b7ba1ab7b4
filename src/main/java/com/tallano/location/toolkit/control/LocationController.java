/*
 * Controller for continuous location. Each timer tick sends a remote location request, with no
 * local scene handling. Starting also begins listening for passive fixes that other apps trigger.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.tallano.location.toolkit.gnss.PassiveManager;
import com.tallano.location.toolkit.model.LocationInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.Vector;

/**
 * 连续定位（服务模式 0 和 2）的控制器：每次计时都向定位服务请求位置
 */
public class LocationController extends BaseServiceController implements Controller {

    public LocationController(Context context, Looper looper) {
        super(context, looper);
        passiveManager = PassiveManager.getInstance();
    }

    @Override
    public void start(int interval, int delay, LocationOption option) {
        // A running controller ignores start, so the passive listener is not registered twice.
        if (isRunning()) return;
        super.start(interval, delay, option);
        try {
            // 收集其他应用触发的被动定位结果
            passiveManager.startListening(context);
        } catch (Exception e) {
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
    }

    @Override
    public void beforeProcess() {
    }

    @Override
    protected void processLocation(Vector<WifiNetwork> lastScanResult, LocationInfo info) {
        // The Wi-Fi scan result is not used here; each tick sends only the collected info to the
        // server.
        requestRemoteLocation(info);
    }

    @Override
    protected boolean handleResponse(TrackResponse response) {
        // Returns true for every response, whatever its content.
        return true;
    }
}
