/*
 * Entry point that turns the app's start, stop and destroy calls into controller work and sends
 * results back to a listener. startLocation checks the manifest key, publishes the option and
 * installs a Handler on the caller's looper in MessageHelper. On first use it also builds a
 * LocalInfo, a background HandlerThread and a controller chosen by serviceMode. These survive
 * stopLocation and are released only by onDestroy.
 */
package com.tallano.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tallano.location.toolkit.control.BaseServiceController;
import com.tallano.location.toolkit.control.LocationController;
import com.tallano.location.toolkit.control.SceneController;
import com.tallano.location.toolkit.control.ScreenManager;
import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.DeviceIdUtil;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.MDUtils;
import com.tallano.location.toolkit.utils.MessageHelper;
import com.tallano.location.toolkit.utils.OptionHolder;

/**
 * 定位客户端：应用通过它开始、停止定位，并通过 WzLocationListener 收到定位结果或错误。
 */
public class WzLocationClient {
    public static final String APPKEY_META_DATA = "com.tallano.location.appkey";

    private final Context context;
    private final LocationOption option;
    private WzLocationListener listener;
    private BaseServiceController controller;
    private HandlerThread httpThread;

    public WzLocationClient(Context context, LocationOption option) {
        // The application context is kept, so the client never holds on to an Activity passed in.
        this.context = context.getApplicationContext();
        // A null option falls back to a default LocationOption, so option is never null
        // afterwards.
        this.option = option == null ? new LocationOption() : option;
    }

    public void setLocationListener(WzLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        String appKey = readAppKey();
        if (TextUtils.isEmpty(appKey)) {
            LogUtil.e("WzException", "no " + APPKEY_META_DATA + " meta-data in the manifest");
            if (listener != null) {
                listener.onLocationError(new WzException(WzException.NO_APPKEY));
            }
            return;
        }
        OptionHolder.getInstance().setOption(option);

        // Callbacks run on the looper of the thread calling startLocation, or on the main looper
        // when that thread has none.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Handler handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // The listener is read as each message is handled, so a later setLocationListener
                // takes effect, and messages are dropped while it is null.
                if (listener == null) {
                    return;
                }
                if (msg.what == MessageHelper.MSG_LOCATION) {
                    listener.onLocationReceived(new WzLocation(msg.getData()));
                } else if (msg.what == MessageHelper.MSG_ERROR) {
                    listener.onLocationError(new WzException(msg.arg1));
                }
            }
        };
        MessageHelper.getInstance().setHandler(handler);

        // The controller is built only once, so serviceMode and the device info come from the
        // first start; later starts reuse them until onDestroy.
        if (controller == null) {
            LocalInfo localInfo = new LocalInfo();
            localInfo.apiKey = appKey;
            localInfo.deviceId = DeviceIdUtil.getDeviceId(context);
            String mac = DeviceIdUtil.getMac(context);
            // An empty MAC leaves macMD5 null rather than hashing an empty string.
            localInfo.macMD5 = TextUtils.isEmpty(mac) ? null : MDUtils.getMD5(mac);
            localInfo.applicationId = context.getPackageName();
            localInfo.product = "WzLocation";

            // Controller work gets this background looper, apart from the looper that delivers
            // callbacks.
            httpThread = new HandlerThread("wz_location_http");
            httpThread.start();
            if (option.serviceMode == 1) {
                controller = new SceneController(context, httpThread.getLooper());
            } else {
                controller = new LocationController(context, httpThread.getLooper());
            }
            controller.init(localInfo);
        }
        // After the controller, which registers the screen receiver with its default option.
        ScreenManager.getInstance().initOption(option);
        controller.start(option.interval, 0, option);
    }

    public void stopLocation() {
        // Only the controller is stopped; it and the thread are kept so startLocation can resume.
        if (controller != null) {
            controller.stop();
        }
    }

    public void onDestroy() {
        if (controller != null) {
            controller.onDestroy();
            controller = null;
        }
        if (httpThread != null) {
            // The controller is destroyed first; quitSafely then lets messages already due run
            // before the thread ends.
            httpThread.quitSafely();
            httpThread = null;
        }
        MessageHelper.getInstance().setHandler(null);
    }

    private String readAppKey() {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the app has no meta-data bundle or lacks the key; a missing package is
            // logged and also yields null.
            return info.metaData == null ? null : info.metaData.getString(APPKEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("WzException", Log.getStackTraceString(e));
        }
        return null;
    }
}
