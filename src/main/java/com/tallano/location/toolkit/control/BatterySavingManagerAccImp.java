/*
 * Decides once a second whether the device is moving, using linear-acceleration samples collected
 * between timer ticks. onSensorChanged counts samples whose magnitude is above 0.8 and updates a
 * speed estimate about once a second. The inherited timer, started by startProfile at 1000 ms,
 * turns the counts into the active flag and clears them. startProfile and stopProfile also
 * register and unregister the sensor listener when the option asks for it.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.utils.LogUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Singleton that samples the linear-acceleration sensor and decides each second whether the
 * device is moving.
 */
class BatterySavingManagerAccImp extends BaseController implements SensorEventListener, BatterySavingManager {
    /**
     * A single eager instance, so every caller shares one listener, one set of counters and one
     * timer.
     */
    private static final BatterySavingManagerAccImp instance = new BatterySavingManagerAccImp();
    private SensorManager sensorManager;
    /**
     * Filled by the sensor callback and cleared by each process tick, so each decision covers
     * about one second of samples.
     */
    private int overCount = 0;
    private int allCount = 0;
    private volatile boolean active = false;

    private BatterySavingManagerAccImp(){

    }
    static BatterySavingManagerAccImp getInstance(){
        return instance;
    }

    @Override
    public void init(Context context) {
        if(sensorManager == null)
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        super.init(localInfo);
    }

    @Override
    public void startProfile(int interval, int delay, LocationOption option) {
        // A null option leaves both the sensor and the timer off, so isActive keeps its last
        // value.
        if(option == null) return;
        try {
            this.option = option;
            // The timer starts even without the sensor; with no samples, allCount stays 0 and
            // every tick marks the device active.
            if(option.isUsingSensor) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
                LogUtil.e("TAG_SENSOR", "[sensor]startProfile");
                //计算速率
                lastSampleTime = System.currentTimeMillis();
            }
        }catch (Exception e){
            LogUtil.e("WzException", e.toString());
        }
        super.start(1000, 0, option);
    }

    @Override
    public void stopProfile() {
        if(option == null) return;
        try {
            if(option.isUsingSensor) {
                sensorManager.unregisterListener(this);
                LogUtil.e("TAG_SENSOR", "[sensor]stopProfile");
                //计算速率
                lastSegment = 0;
                lastSampleTime = System.currentTimeMillis();
            }
        }catch (Exception e){
            LogUtil.e("WzException", e.toString());
        }
        super.stop();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public double getSensorSpeed() {
        // Rounds to two decimals with US symbols, so parseDouble always sees a dot. For example,
        // 1.456 becomes "1.46", which becomes 1.46.
        return Double.parseDouble(speedFormat.format(sensorSpeed));
    }

    @Override
    public void onDestroy(){

    }

    private void resetCounters(){
        overCount = 0;
        allCount = 0;
    }

    //计算速率
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastSampleTime;
    private double lastSegment = 0;
    private double sensorSpeed = 0;
    private DecimalFormat speedFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.values.length == 3) {
                // Only three-axis events are counted; a sample counts as movement when its
                // acceleration magnitude, in m/s², is above 0.8.
                double magnitude = Math.sqrt(event.values[0] * event.values[0]
                        + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]);
                if (magnitude > 0.8) {
                    overCount++;
                }
                allCount++;
            }
            //计算速率
            long now = System.currentTimeMillis();
            // Speed updates only 1–2 s after the last sample; a longer gap starts the wait again.
            if(now - lastSampleTime > 2000) lastSampleTime = now;
            if(now - lastSampleTime < 1000) return;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The speed estimate uses the change between consecutive acceleration vectors, not the
            // acceleration itself.
            double distance = Math.sqrt((x-lastX)*(x-lastX) + (y-lastY)*(y-lastY) + (z-lastZ)*(z-lastZ));
            lastX = x;
            lastY = y;
            lastZ = z;
            //以3s为单位的时间间隔
            double timeInterval = (float) (now - lastSampleTime) / 3000.0;
            lastSampleTime = now;
            double speed = distance  * new BigDecimal(timeInterval).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // The reported speed is the sum of the current and previous segments; for example,
            // segments 0.4 then 1.0 give 1.4.
            sensorSpeed = lastSegment + speed;
            lastSegment = speed;
        }catch (Exception e){
            LogUtil.e("WzException", e.toString());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void beforeProcess(){

    }

    @Override
    public synchronized void process() {
        try {
            // A tick with no samples counts as moving.
            if(allCount == 0) {
                active = true;
                return;
            }
            float percent = (float) overCount / allCount;
            // Moving means more than 2% of samples were over the threshold; for example, 3 of 100
            // gives 0.03, which is active, and 2 of 100 gives 0.02, which is not.
            active = percent > 0.02;
            LogUtil.e("TAG_SENSOR", "[sensor]overCount:" + overCount + " allCount:" + allCount + " percent:" + percent);
            resetCounters();
        }catch (Exception e){
        }
    }
}
