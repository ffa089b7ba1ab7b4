/*
 * A process-wide broadcast receiver that stops every registered controller when the screen turns
 * off. When the screen turns on, it restarts each one with its stored interval and delay and the
 * manager's current option. init registers for the two screen actions only while no option is
 * held. destory unregisters, drops the option and clears the controller table, so the next init
 * registers again. Screen events are ignored while no option is set, while
 * option.isCanLockLocation is true, or while no controller has been added.
 */
package com.tallano.location.toolkit.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.ScreenModel;
import com.tallano.location.toolkit.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScreenManager extends BroadcastReceiver {
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static ScreenManager instance = new ScreenManager();

    /**
     * Keyed by controller class name, so it keeps at most one entry per class; the concurrent map
     * allows adds while onReceive iterates.
     */
    private Map<String, ScreenModel> models = new ConcurrentHashMap<String, ScreenModel>();
    /**
     * Assumed on until an OFF broadcast arrives; it is left unchanged while events are being
     * ignored.
     */
    private volatile boolean screenOn = true;
    private LocationOption option;

    private ScreenManager() {
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    boolean isScreenOn() {
        return screenOn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getAction() == null) {
                return;
            }
            // With isCanLockLocation set, controllers keep running through screen-off, so both
            // actions are skipped.
            if (option == null || option.isCanLockLocation) {
                return;
            }
            if (models == null) {
                return;
            }
            if (models.size() == 0) {
                return;
            }
            // 判断屏幕打开还是关闭
            String strAction = intent.getAction();
            switch (strAction) {
                case Intent.ACTION_SCREEN_ON: // 开屏
                    screenOn = true;
                    LogUtil.e("CONTROL_SERVICE", "[screen]screen on");
                    for (ScreenModel value : models.values()) {
                        if (value.controller != null) {
                            // Every controller is restarted with the manager's option, not with
                            // any option it was first started with.
                            value.controller.start(value.interval, value.delay, option);
                        }
                    }
                    screenOn = true;
                    break;
                case Intent.ACTION_SCREEN_OFF: // 锁屏
                    screenOn = false;
                    LogUtil.e("CONTROL_SERVICE", "[screen]screen off");
                    for (ScreenModel value : models.values()) {
                        if (value.controller != null) {
                            value.controller.stop();
                        }
                    }
            }
        } catch (Throwable th) {
            // An exception from any controller's start or stop ends the loop here, so controllers
            // later in the map are not visited for that event.
            LogUtil.e("CONTROL_SERVICE", "[screen]screen " + th.toString());
        }
    }

    public void init(Context context, LocationOption option) {
        // Only the first call, or the first after destory, registers the receiver. Later calls
        // change nothing, including the option; initOption is used to replace the option.
        if (this.option == null) {
            this.option = option;

            try {
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                if (context != null) {
                    // With a null context the option is still stored, so later init calls do
                    // nothing and no receiver exists until destory runs with a context.
                    context.registerReceiver(this, screenFilter);
                }
            } catch (Throwable th) {
            }
        }
    }

    public void initOption(LocationOption option) {
        // A null option is ignored, so the current one stays.
        if (option != null) {
            this.option = option;
        }
    }

    public void destory(Context context) {
        // With a null context nothing is reset: the option and controllers stay, and init remains
        // a no-op.
        if (context != null) {
            try {
                context.unregisterReceiver(ScreenManager.this);
            } catch (Throwable th) {
            }
            // The next init registers again, for the controllers added after it.
            option = null;
            models.clear();
        }
    }


    public void addController(Controller controller, int interval, int delay) {
        try {
            ScreenModel model = new ScreenModel();
            model.isControllerNeedToContinueAfterScreenOn = false;
            model.controller = controller;
            model.interval = interval;
            model.delay = delay;
            // The first registration for a class wins; a later call for the same class with
            // another instance, interval or delay is ignored. A null controller throws at
            // getClass, and the catch swallows it.
            if (models.get(controller.getClass().getName()) == null) {
                models.put(controller.getClass().getName(), model);
            }
        } catch (Throwable th) {
        }
    }
}
