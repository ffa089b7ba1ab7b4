/*
 * Tracks device motion with the one-shot significant-motion trigger sensor. init looks up the
 * sensor, and startProfile arms it. Each trigger records the time and arms the sensor again.
 * isActive reports motion for 10 s after the last trigger. No speed is measured here.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.LogUtil;

class BatterySavingSignificantMotionImp extends TriggerEventListener implements BatterySavingManager {
    private static BatterySavingSignificantMotionImp instance = new BatterySavingSignificantMotionImp();
    private SensorManager sensorManager;
    private Sensor significantMotionSensor;
    private long lastTriggerTime = 0L;

    private BatterySavingSignificantMotionImp() {
    }

    //一次性触发 重激活后才有效
    @Override
    public void onTrigger(TriggerEvent event) {
        // The time is stored before re-arming; the option passed is null because startProfile
        // ignores its arguments.
        lastTriggerTime = System.currentTimeMillis();
        LogUtil.e("TAG_WIFISCAN", "onTrigger");
        startProfile(0, 0, null);
    }

    public static BatterySavingSignificantMotionImp getInstance() {
        return instance;
    }

    @Override
    public boolean isActive() {
        // Before any trigger, lastTriggerTime is 0, so this returns false; for example, a trigger
        // 4 s ago gives true, and one 12 s ago gives false.
        return System.currentTimeMillis() - lastTriggerTime < 10000;
    }

    @Override
    public void startProfile(int interval, int delay, LocationOption option) {
        // Does nothing when init found no sensor service or no significant-motion sensor, so
        // isActive then stays false.
        if (sensorManager != null && significantMotionSensor != null) {
            sensorManager.requestTriggerSensor(this, significantMotionSensor);
        }
    }

    @Override
    public void stopProfile() {
        if (sensorManager != null && significantMotionSensor != null) {
            sensorManager.cancelTriggerSensor(this, significantMotionSensor);
        }
    }

    @Override
    public void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        significantMotionSensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
    }

    @Override
    public double getSensorSpeed() {
        // Always 0 because this sensor gives no acceleration samples.
        return 0;
    }
}
