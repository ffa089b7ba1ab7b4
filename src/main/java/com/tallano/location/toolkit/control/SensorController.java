/*
 * Records sensor data for a bounded time and posts it as a track to the trace endpoint. start sets
 * the option, begins recording through the shared SensorInfoManager and starts the base
 * controller. beforeProcess stops everything once option.sensorMaxLength ms have passed since
 * recording began. stop halts recording and, if the controller was running, calls process once to
 * build and send the track.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.task.HttpPostTask;
import com.tallano.location.toolkit.trust.SensorInfoManager;
import com.tallano.location.toolkit.utils.Constants;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.TrackManager;

public class SensorController extends BaseController implements Controller {

    /**
     * Milliseconds timestamp set by startRecording; it stays 0 before the first start.
     */
    private long recordStartTime = 0;
    private SensorInfoManager sensorInfoManager;
    private Context context;

    /**
     * 创建 Sensor 控制器
     */

    public SensorController(Context context, int interval) {
        this.context = context;
        sensorInfoManager = SensorInfoManager.getInstance();
        sensorInfoManager.init(context, interval);
    }

    private boolean isRecordExpired() {
        // Needs option to be set by start; the limit is compared in milliseconds.
        return System.currentTimeMillis() - recordStartTime > option.sensorMaxLength;
    }

    @Override
    public void beforeProcess() {
        if (isRecordExpired()) {
            stop();
        }
    }

    @Override
    public void start(int interval, int delay, LocationOption option) {
        LogUtil.e("CONTROL_SERVICE", "startSensor: ");
        if (running) {
            return;
        }
        // A null option is replaced by defaults, so isRecordExpired and process have an option to
        // read.
        this.option = (option == null) ? new LocationOption() : option;
        // Recording starts and stamps recordStartTime before the base start; with recordStartTime
        // still 0, isRecordExpired would report the recording as expired.
        startRecording();
        super.start(interval, delay, option);
        running = true;
    }

    private void startRecording() {
        sensorInfoManager.registerListener();
        sensorInfoManager.startRecord();
        recordStartTime = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        LogUtil.e("CONTROL_SERVICE", "stopSensor: ");
        if (sensorInfoManager != null) {
            sensorInfoManager.stopRecord();
            sensorInfoManager.unRegisterListener();
        }
        // Only a running controller flushes data, so a second stop, or onDestroy after stop, sends
        // nothing more.
        if (running) {
            process();
        }
        super.stop();
        running = false;
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void process() {
        if (sensorInfoManager != null) {
            Track track = TrackManager.getSensorTrack(this.localInfo, sensorInfoManager, "5.5.0");
            LogUtil.e("DATASET", "Sensor: " + track.toJsonString());
            // Posts only when at least one sensor entry exists and its first entry has values;
            // other entries are not checked.
            if (track.sensorDatas != null && track.sensorDatas.size() > 0) {
                if (track.sensorDatas.get(0).values != null && track.sensorDatas.get(0).values.size() > 0) {
                    // send sensor
                    HttpPostTask postTask = new HttpPostTask(option.httpTimeout,
                            localInfo.userAgent, "POST",
                            Constants.getTraceUrl(context, option.traceUrl)
                                    + "?access_key=" + localInfo.apiKey,
                            track.toJsonString(), true, null);
                    // Runs on a pool thread with a null callback, so the server reply is not
                    // handled here.
                    postTask.executeWithThreadPool();
                }
            }
        }
    }
}
