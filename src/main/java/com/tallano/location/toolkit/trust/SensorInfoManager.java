/*
 * Samples motion sensors at a fixed rate into per-sensor lists of scaled integers. The singleton
 * is set up once by init, which finds which of the accelerometer, magnetometer, gyroscope and
 * significant motion sensor the device has and creates a SensorData for each. registerListener, in
 * the mode chosen by setRecordType, feeds the latest raw readings into the value arrays.
 * startRecord runs a sampler on the pool that, at each interval, appends one scaled triple per
 * present sensor. getSensorData stamps and hands out the lists, and resetList starts the next
 * window. Sensor callbacks, the sampler, getSensorData and resetList share one lock on
 * SensorInfoManager.class.
 */
package com.tallano.location.toolkit.trust;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;

import com.tallano.location.toolkit.model.SensorData;
import com.tallano.location.toolkit.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorInfoManager implements SensorEventListener {

    /**
     * Sleep between samples, set in init as 1000 / frequency: 20 Hz gives 50 ms.
     */
    private int sampleIntervalMs;
    private static final SensorInfoManager instance = new SensorInfoManager();

    private SensorManager sensorManager;
    private List<Sensor> sensors;

    private ExecutorService executor;

    /**
     * Latest raw reading per sensor, overwritten by the callbacks and read by the sampler. They
     * start at zero, so a present but unregistered sensor is sampled as zeros.
     */
    private float[] accelValues = new float[3];
    private float[] magneticValues = new float[3];
    private float[] gyroValues = new float[3];
    private float[] significantMotionValues = new float[3];

    /**
     * Set from the device's sensor list, not from the record mode. They decide which lists are
     * filled and returned.
     */
    private boolean hasAccel = false;
    private boolean hasMagnetic = false;
    private boolean hasGyro = false;
    private boolean hasSignificantMotion = false;

    /**
     * Cleared by startRecord and set by stopRecord. The sampler checks it at the top of each pass.
     */
    private volatile boolean stopped = false;

    private volatile SensorData accelData = null;
    private volatile SensorData magneticData = null;
    private volatile SensorData gyroData = null;
    private volatile SensorData significantMotionData = null;

    /**
     * Factors that turn float readings into integers. initScales sets them, and each exponent
     * matches the precision of its SensorData.
     */
    private int accelScale = 0;
    private int magneticScale = 0;
    private int gyroScale = 0;
    private int significantMotionScale = 0;
    private int spareScale = 0;
    private int spareCount = 0;

    private volatile boolean initialized = false;

    /**
     * Identifies the only sampler allowed to keep running. A sampler whose reference has been
     * replaced exits at its next loop check.
     */
    private volatile RecordSensorData recordTask;

    /**
     * Keeps the latest significant-motion reading and asks for the next one, as each trigger fires
     * once.
     */
    private final TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            synchronized (SensorInfoManager.class) {
                // Copies at most three values, since the event may carry fewer.
                System.arraycopy(event.values, 0, significantMotionValues, 0, Math.min(event.values.length, 3));
            }
            sensorManager.requestTriggerSensor(this, event.sensor);
        }
    };

    /**
     * In Hz. It is the default until init overwrites it, and it is copied into each SensorData's
     * frequency.
     */
    private int sampleRate = 20;
    /**
     * Defaults to mode 3, linear acceleration only.
     */
    private int recordType = 3;
    /**
     * One instance for the whole process; its state is set up by init.
     */
    public static SensorInfoManager getInstance() {
        return instance;
    }

    private SensorInfoManager() {
        recordTask = new RecordSensorData();
    }

    /**
     * Only the first call takes effect, so a later call is ignored whatever its frequency. The
     * frequency must be above zero because it divides 1000, and above 1000 Hz the interval becomes
     * 0 ms.
     */
    public void init(Context context, int frequency) {
        if (!initialized) {
            this.sampleRate = frequency;
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            // Null until init runs, or when there is no sensor service. Every method that checks
            // sensors then returns early.
            this.sensors = sensorManager != null ? sensorManager.getSensorList(Sensor.TYPE_ALL) : null;

            this.sampleIntervalMs = 1000 / frequency;

            // A cached pool, so a new sampler from startRecord gets a thread even while an older
            // one is still sleeping.
            this.executor = Executors.newCachedThreadPool();

            initScales();

            initSensorData();

            initialized = true;
        }

    }

    /**
     * Computes 10 to the given power by repeated multiplication: 4 gives 10000, and zero or a
     * negative power gives 1.
     */
    private int powerOfTen(int power) {
        int number = 1;
        while (power > 0) {
            number *= 10;
            power--;
        }
        return number;
    }

    private void initScales() {
        // Accelerometer data is in units of m/s^2 that we scale to g and
        // represent as integer units of 1/10000 g
        accelScale = powerOfTen(4);
        // Magnetometer data is in units of micro-Tesla
        magneticScale = powerOfTen(3);
        // Gyro data is in units of radians/second
        gyroScale = powerOfTen(3);
        // Three decimal places: a raw 1.0 becomes 1000.
        significantMotionScale = powerOfTen(3);
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    private void initSensorData() {
        if (sensors != null && sensors.size() > 0) {
            // A device that lists two sensors of one type gets a fresh object for each match, and
            // the last one is kept.
            for (Sensor item : sensors) {
                // accel
                if (item.getType() == Sensor.TYPE_ACCELEROMETER) {
                    hasAccel = true;
                    accelData = new SensorData();
                    accelData.name = "accelerometer";
                    accelData.frequency = sampleRate;
                    accelData.precision = 4;
                    // Start of the first window; later start times come from resetList.
                    accelData.startTime = System.currentTimeMillis();
                    accelData.values = new ArrayList<Integer>();
                }

                // mag
                if (item.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    hasMagnetic = true;
                    magneticData = new SensorData();
                    magneticData.name = "magnetic_field";
                    magneticData.frequency = sampleRate;
                    magneticData.precision = 3;
                    magneticData.startTime = System.currentTimeMillis();
                    magneticData.values = new ArrayList<Integer>();
                }

                // gyro
                if (item.getType() == Sensor.TYPE_GYROSCOPE) {
                    hasGyro = true;
                    gyroData = new SensorData();
                    gyroData.name = "gyroscope";
                    gyroData.frequency = sampleRate;
                    gyroData.precision = 3;
                    gyroData.startTime = System.currentTimeMillis();
                    gyroData.values = new ArrayList<Integer>();
                }

                // significantMotion
                if (item.getType() == Sensor.TYPE_SIGNIFICANT_MOTION) {
                    hasSignificantMotion = true;
                    significantMotionData = new SensorData();
                    significantMotionData.name = "significant_motion";
                    significantMotionData.frequency = sampleRate;
                    significantMotionData.precision = 3;
                    significantMotionData.startTime = System.currentTimeMillis();
                    significantMotionData.values = new ArrayList<Integer>();
                }
            }
        }
    }

    /**
     * Mode 3 registers linear acceleration, mode 2 requests the significant-motion trigger (API 18
     * and up only), mode 1 registers accelerometer, magnetometer and gyroscope, and any other value
     * registers the accelerometer. The mode must be set before this call.
     */
    public void registerListener() {
        if (sensorManager != null) {
            if (recordType == 3) {
                LogUtil.e("TAG_DETECTOR", "仅加速度模式");
                sensorManager.registerListener(this,
                        sensorManager
                                .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else if (recordType == 2) {
                LogUtil.e("TAG_DETECTOR", "SIGNIFICANT模式");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // A one-shot trigger sensor: requested, not registered.
                    Sensor significantMotion = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
                    if (significantMotion != null) {
                        sensorManager.requestTriggerSensor(triggerListener, significantMotion);
                    }
                }
            } else if (recordType == 1) {
                LogUtil.e("TAG_DETECTOR", "TRUST模式");
                sensorManager.registerListener(this,
                        sensorManager
                                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);

                sensorManager.registerListener(this,
                        sensorManager
                                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_NORMAL);

                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                LogUtil.e("TAG_DETECTOR", "仅加速度模式");
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

        }
    }

    public void unRegisterListener() {
        if (this.sensorManager != null) {
            try {
                // Removes this listener from every sensor it was registered on, whatever the mode.
                this.sensorManager.unregisterListener(this);
                // Also cancels the significant-motion request, so the trigger listener no longer
                // re-arms itself.
                this.sensorManager.cancelTriggerSensor(triggerListener, null);
            } catch (Exception e) {
                // ignore here
            }
        }
    }

    /**
     * Returns null before init or without a sensor service. Otherwise it returns one entry per
     * present sensor, in the order accelerometer, magnetic, gyroscope, significant motion, all
     * with the same end time. The entries are the live objects, not copies, so the sampler keeps
     * appending to them and resetList clears them.
     */
    public List<SensorData> getSensorData() {
        if (sensors == null) {
            return null;
        }

        List<SensorData> sensorDataList = new ArrayList<SensorData>();
        long timeStamp = System.currentTimeMillis();
        synchronized (SensorInfoManager.class) {
            if (hasAccel) {
                accelData.endTime = timeStamp;
                sensorDataList.add(accelData);
            }

            if (hasMagnetic) {
                magneticData.endTime = timeStamp;
                sensorDataList.add(magneticData);
            }

            if (hasGyro) {
                gyroData.endTime = timeStamp;
                sensorDataList.add(gyroData);
            }

            if (hasSignificantMotion) {
                significantMotionData.endTime = timeStamp;
                sensorDataList.add(significantMotionData);
            }
        }

        return sensorDataList;
    }

    /**
     * Call after getSensorData. Each start time moves to the end time stamped there, so
     * consecutive windows adjoin, and the values gathered so far are dropped.
     */
    public void resetList() {
        if (sensors == null) {
            return;
        }
        synchronized (SensorInfoManager.class) {
            if (hasAccel) {
                accelData.startTime = accelData.endTime;
                accelData.values.clear();
            }

            if (hasMagnetic) {
                magneticData.startTime = magneticData.endTime;
                magneticData.values.clear();
            }

            if (hasGyro) {
                gyroData.startTime = gyroData.endTime;
                gyroData.values.clear();
            }

            if (hasSignificantMotion) {
                significantMotionData.startTime = significantMotionData.endTime;
                significantMotionData.values.clear();
            }
        }
    }

    /**
     * Each call submits a new sampler to the cached pool. An earlier sampler that has not exited
     * yet sees it is no longer the current one and stops.
     */
    public void startRecord() {
        if (sensors == null) {
            return;
        }

        // 开始记录
        stopped = false;

        // stopped was cleared just above, so the new sampler does not exit at once after an
        // earlier stopRecord.
        recordTask = new RecordSensorData();
        executor.submit(recordTask);
    }

    /**
     * Takes effect at the sampler's next loop check. A sampler that is already sleeping still
     * appends one more sample before it exits.
     */
    public void stopRecord() {
        if (sensors == null) {
            return;
        }

        // 停止记录
        stopped = true;
    }

    class RecordSensorData implements Runnable {
        @Override
        public void run() {
            // Each pass sleeps first and then appends one triple per present sensor, so n passes
            // add 3n values to each list.
            while (!stopped && recordTask == this) {
                try {
                    Thread.sleep(sampleIntervalMs);
                } catch (InterruptedException e) {
                    // The interrupt is logged and the loop goes on, so interrupting the thread
                    // does not end sampling. Only stopped or a newer recordTask does.
                    e.printStackTrace();
                }

                synchronized (SensorInfoManager.class) {
                    if (hasAccel) {
                        // Converts m/s² to g by dividing by 9.81 and keeps four decimals: 9.81
                        // becomes 10000 and 4.905 becomes 5000. The int cast truncates toward
                        // zero.
                        accelData.values.add(
                                (int) (accelValues[0] * accelScale / 9.81f));
                        accelData.values.add(
                                (int) (accelValues[1] * accelScale / 9.81f));
                        accelData.values.add(
                                (int) (accelValues[2] * accelScale / 9.81f));
                    }

                    if (hasMagnetic) {
                        // Micro-tesla times 1000: 45.2 becomes 45200.
                        magneticData.values.add(
                                (int) (magneticValues[0] * magneticScale));
                        magneticData.values.add(
                                (int) (magneticValues[1] * magneticScale));
                        magneticData.values.add(
                                (int) (magneticValues[2] * magneticScale));
                    }

                    if (hasGyro) {
                        // Radians per second times 1000: 0.5 becomes 500, and any magnitude below
                        // 0.001 becomes 0.
                        gyroData.values
                                .add((int) (gyroValues[0] * gyroScale));
                        gyroData.values
                                .add((int) (gyroValues[1] * gyroScale));
                        gyroData.values
                                .add((int) (gyroValues[2] * gyroScale));
                    }

                    if (hasSignificantMotion) {
                        // Same factor of 1000. Between triggers, every sample repeats the last
                        // copied values.
                        significantMotionData
                                .values
                                .add((int) (significantMotionValues[0]
                                        * significantMotionScale));
                        significantMotionData
                                .values
                                .add((int) (significantMotionValues[1]
                                        * significantMotionScale));
                        significantMotionData
                                .values
                                .add((int) (significantMotionValues[2]
                                        * significantMotionScale));
                    }
                }

            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive before init are dropped.
        if (sensors == null) {
            return;
        }

        // Under the sampler's lock, so a sample never mixes axes of two readings.
        synchronized (SensorInfoManager.class) {
            switch (event.sensor.getType()) {
                // Linear acceleration shares the accelerometer slot, so mode 3 fills the
                // accelerometer list with these readings on the same scale.
                case Sensor.TYPE_LINEAR_ACCELERATION:
                case Sensor.TYPE_ACCELEROMETER:
                    accelValues[0] = event.values[0];
                    accelValues[1] = event.values[1];
                    accelValues[2] = event.values[2];
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticValues[0] = event.values[0];
                    magneticValues[1] = event.values[1];
                    magneticValues[2] = event.values[2];
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    gyroValues[0] = event.values[0];
                    gyroValues[1] = event.values[1];
                    gyroValues[2] = event.values[2];
                    break;
                case Sensor.TYPE_SIGNIFICANT_MOTION:
                    significantMotionValues[0] = event.values[0];
                    significantMotionValues[1] = event.values[1];
                    significantMotionValues[2] = event.values[2];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Accuracy changes are ignored, and samples carry no accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
