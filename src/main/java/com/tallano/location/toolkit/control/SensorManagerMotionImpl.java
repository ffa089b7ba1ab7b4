/*
 * A singleton that judges whether the device is turning. It collects accelerometer and
 * magnetometer readings and turns each event into a compass azimuth in degrees. At each process
 * call it computes the standard deviation of the trimmed azimuths. The threshold is 3 when the
 * mean y-axis acceleration is above 9, and 1.5 otherwise; isRotate reports the latest verdict.
 * init must come before startSensor. startSensor registers both sensors only when
 * option.isUsingSensor is set and starts the base controller with a 1000 ms interval. Samples
 * build up between process calls and are cleared after each verdict.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SensorManagerMotionImpl extends BaseController implements SensorEventListener {

    private static final SensorManagerMotionImpl instance = new SensorManagerMotionImpl();
    private SensorManager sensorManager;
    /**
     * Public y-axis acceleration samples, one per event from either sensor, kept the same length
     * as azimuths.
     */
    public List<Float> acList = new ArrayList<>();
    private int samplePeriod = 500;
    private List<Float> azimuths;
    /**
     * The latest reading of each sensor; each event replaces one of them, and the azimuth always
     * combines the newest of both.
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    /**
     * Volatile so that isRotate sees the value last written by process from any thread.
     */
    private volatile boolean rotating = false;
    private long lastToggleTime;

    public static SensorManagerMotionImpl getInstance() {
        return instance;
    }

    private SensorManagerMotionImpl() {

    }

    public void init(Context context) {
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        // Each init replaces the list with an empty one, dropping any collected azimuths.
        azimuths = new ArrayList<>();
        super.init(this.localInfo);
    }


    public void startSensor(int interval, int delay, LocationOption option) {
        if (option == null) {
            return;
        }
        if (!option.isUsingSensor) {
            return;
        }
        try {
            this.option = option;
            if (option.isUsingSensor) {
                // Both sensors use the game rate, which feeds many samples into each process
                // window.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                lastToggleTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            LogUtil.e("WzException", ex.toString());
        }
        super.start(1000, 0, option);
    }

    @Override
    public void beforeProcess() {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magnetValues = event.values.clone();
        }

        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);

        // AZIMUTH
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians; it is converted to degrees and negated.
        Float azimuth = (float) -Math.toDegrees(orientation[0]);

        // Only the y-axis acceleration is stored; process() uses its mean to choose the deviation
        // threshold.
        acList.add(accelValues[1]);
        // One azimuth per event from either sensor, so this list grows in step with acList.
        azimuths.add(azimuth);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void process() {
        if (azimuths != null) {
            if (azimuths.size() > 2) {
                // Indexes run from 2 up to size-2, so the first two and last two samples are
                // skipped: with 10 samples, 6 values are summed and divided by 6.
                int len = azimuths.size() - 2;
                //计算平均值
                float sum = 0;
                for (int i = 2; i < len; i++) {
                    sum += azimuths.get(i);
                }

                // Mean over the len - 2 trimmed values. For example, with 7 samples len is 5,
                // indexes 2 to 4 are used, and 10, 12 and 14 give a mean of 12.
                float average = sum / (len - 2);
                //计算标准差
                double sumD = 0;
                for (int i = 2; i < len; i++) {
                    sumD += Math.pow(azimuths.get(i) - average, 2);
                }
                // Population standard deviation over the same trimmed values. For 10, 12 and 14
                // the squared deviations sum to 8, and sqrt(8 / 3) is about 1.63.
                double standardDeviation = Math.sqrt(Math.abs(sumD) / (len - 2));

                float sumY = 0;
                for (int i = 0; i < acList.size(); i++) {
                    sumY += acList.get(i);
                }
                // The mean uses every y sample, untrimmed; the size check prevents division by
                // zero. Continuing the example, 1.63 counts as rotating when the mean is 9 or
                // less, but not when it is above 9.
                if (acList.size() > 0 && sumY / acList.size() > 9) {
                    rotating = standardDeviation > 3;
                } else {
                    rotating = standardDeviation > 1.5;
                }
                // The lists are cleared only after a verdict; with 2 or fewer azimuths the samples
                // carry over to the next call.
                resetList();
            }
        }

    }

    public void stopSensor() {
        // Uses the same guards as startSensor, so with sensors disabled the base controller is not
        // stopped here.
        if (option == null) {
            return;
        }
        if (!option.isUsingSensor) {
            return;
        }
        try {
            if (option.isUsingSensor) {
                unRegisterListener();
                LogUtil.e("TAG_SENSOR", "[sensor]stop Sensor");
                lastToggleTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            LogUtil.e("WzException", ex.toString());
        }
        super.stop();
    }

    public void unRegisterListener() {
        if (sensorManager != null) {
            try {
                // Unregisters this listener from both sensors in one call.
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() { }

    public void resetList() {
        // Assumes init has run; azimuths stays null until then.
        azimuths.clear();
        acList.clear();
    }

    public boolean isRotate() {
        return rotating;
    }
}
