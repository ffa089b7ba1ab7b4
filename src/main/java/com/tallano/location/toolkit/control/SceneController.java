/*
 * Decides on each location pass whether to ask the track server for a fresh fix or resend the
 * cached last location. The choice depends on the battery-saving manager's active state, how
 * similar the Wi-Fi scan is to the previous one, and whether a recent GNSS fix exists. start and
 * stop drive the base controller and the battery-saving profile together. beforeProcess switches
 * GNSS listening on or off and may send the cached result. handleResponse reads the server answer,
 * sets isPaused when inside a main scene, and passes a new scan interval to the Wi-Fi controller
 * based on distance to the nearest place.
 */
package com.tallano.location.toolkit.control;

import android.content.Context;
import android.os.Looper;

import com.tallano.location.toolkit.gnss.GnssUtil;
import com.tallano.location.toolkit.model.LocationInfo;
import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.NearbyPlace;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.LogUtil;
import com.tallano.location.toolkit.utils.MessageHelper;
import com.tallano.location.toolkit.utils.SimilarityUtil;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import java.util.List;
import java.util.Vector;

/**
 * 场景类型的控制器
 */
public class SceneController extends BaseServiceController implements Controller {
    /**
     * Shared singleton whose active flag gates GNSS listening in beforeProcess and the
     * server-versus-cache choice in processLocation; WifiController.init fetches the same
     * instance.
     */
    private final BatterySavingManager batterySavingManager = BatterySavingManagerAccImp.getInstance();

    public SceneController(Context context, Looper httpThreadLooper) {
        super(context, httpThreadLooper);
        batterySavingManager.init(context);
    }

    @Override
    public void start(int interval, int delay, LocationOption option) {
        super.start(interval, delay, option);

        // The profile gets the same interval, delay and option as the base controller, so both run
        // on matching settings.
        batterySavingManager.startProfile(interval, delay, option);
    }

    @Override
    public void stop() {
        super.stop();
        batterySavingManager.stopProfile();
    }

    @Override
    protected void processLocation(Vector<WifiNetwork> networks, LocationInfo locationRequest) {
        // 活跃状态
        if (batterySavingManager.isActive()) {
            // A scan that is not similar enough to the previous one leads straight to a server
            // request, without looking at GNSS or the cache.
            if (!SimilarityUtil.isPearsonSimilarityWithLast(networks)) {
                LogUtil.e("CONTROL_SERVICE", "[定位]活跃状态：wifi相似度没有达到阈值;请求TrackServer");

                requestRemoteLocation(locationRequest);
            } else {
                // 没有GPS结果
                if (gnssHelper.getLastKnownLocation() == null && MessageHelper.getInstance().isCacheExisted()) {
                    LogUtil.e("CONTROL_SERVICE", "[定位]活跃状态：wifi相似度达到阈值;没有GPS结果;存在缓存 -> 返回上一次结果");

                    MessageHelper.getInstance().sendLastLocation();
                } else {
                    // GPS结果不超时
                    if (GnssUtil.isValid(gnssHelper.getLastKnownLocation(), 15 * 1000) && MessageHelper.getInstance().isCacheExisted()) {
                        LogUtil.e("CONTROL_SERVICE", "[定位]活跃状态：wifi相似度达到阈值;有gps结果;GPS结果超时;存在缓存 -> 返回上一次结果");

                        MessageHelper.getInstance().sendLastLocation();
                    } else {
                        LogUtil.e("CONTROL_SERVICE", "[定位]活跃状态：wifi相似度达到阈值;请求TrackServer");

                        requestRemoteLocation(locationRequest);
                    }
                }
            }
        } else {
            LogUtil.e("CONTROL_SERVICE", "[定位]非活跃状态：返回上一次结果");

            // In the inactive state the cached result is sent without checking that a cache
            // exists.
            MessageHelper.getInstance().sendLastLocation();
        }


        // Runs on every path, so the next similarity check compares against this scan even when
        // the server was not asked.
        SimilarityUtil.setLastSimilarityWifiObservation(networks);
    }

    /**
     * Picks the next Wi-Fi scan interval in ms. It is 5 000 when the response has no location, and
     * 10 000 inside a main scene or when the nearest distance is 0 or below. Otherwise 30 000, 60
     * 000 or 120 000 by distance tier; for example, 12 000 m is below 20 000 but at least 10 000,
     * giving 60 000. It returns true whenever it finishes.
     */
    @Override
    protected boolean handleResponse(TrackResponse response) {
        // 根据是否在商场中调整Wi-Fi扫描计时器
        int interval = 5 * 1000; // 如果定位失败，则5秒后采集一次Wi-Fi扫描结果
        // 定位结果不为空
        if (response.location != null) {
            List<NearbyPlace> nearbies = response.location.nearbyPlaces;
            // 是主场景
            if (response.location.main != null) {
                // isPaused is read by beforeProcess, which turns GNSS listening off while it is
                // true.
                isPaused = true;
                interval = 10 * 1000;
                LogUtil.e("CONTROL_SERVICE", "当前位于主场景，扫描间隔" + interval);
            } else {
                isPaused = false;
                // 非主场景，有附近场景
                if (nearbies != null && nearbies.size() > 0) {
                    NearbyPlace nearbyPlace = nearbies.get(0);
                    double distance = nearbyPlace.distance;
                    // A distance of zero or less is handled like being in the main scene, with the
                    // 10 s interval.
                    if (distance > 0) {
                        if (distance >= (20 * 1000)) { // 距离最近的商场大于等于20km
                            interval = 120 * 1000;
                            LogUtil.e("CONTROL_SERVICE", "最近商场的距离:" + distance + " 档位3，扫描间隔：" + interval);
                        } else if (distance >= (10 * 1000)) { // 距离最近的商场大于等于10km，小于20km
                            interval = 60 * 1000;
                            LogUtil.e("CONTROL_SERVICE", "最近商场的距离:" + distance + " 档位2，扫描间隔：" + interval);
                        } else if (distance >= (5 * 1000)) { // 距离最近的商场大于等于5km，小于10km
                            interval = 30 * 1000;
                            LogUtil.e("CONTROL_SERVICE", "最近商场的距离:" + distance + " 档位1，扫描间隔：" + interval);
                        } else { // 距离最近的商场大于等于0km，小于5km
                            interval = 30 * 1000;
                            LogUtil.e("CONTROL_SERVICE", "最近商场的距离:" + distance + " 档位1，扫描间隔：" + interval);
                        }
                    } else {
                        interval = 10 * 1000;
                        LogUtil.e("CONTROL_SERVICE", "当前位于主场景，扫描间隔" + interval);
                    }
                } else { // 非主场景，无附近场景
                    // A location with neither a main scene nor nearby places gets the longest
                    // tier.
                    interval = 120 * 1000;
                    LogUtil.e("CONTROL_SERVICE", "最近商场的距离:大于20000 档位3，扫描间隔：120000");
                }
            }
        }

        // This also applies the 5 s value after a failed lookup; adjustScanInterval raises
        // anything below 40 000 to 40 000 on Android P and later.
        this.wifiController.adjustScanInterval(interval);

        return true;
    }

    /**
     * The active state turns GNSS on and the inactive state turns it off. isPaused is checked
     * afterwards, so a main scene forces it off even while active.
     */
    @Override
    public void beforeProcess() {
        //活跃子状态 打开GPS监听
        if (!batterySavingManager.isActive()) {
            gnssHelper.stopListening();
        } else {
            gnssHelper.startListening();
        }
        //主场景 关闭GPS监听
        if (isPaused) {
            gnssHelper.stopListening();
        }
        //非活跃子状态且存在缓存时 不计算任何结果
        if (!batterySavingManager.isActive() && MessageHelper.getInstance().isCacheExisted()) {
            MessageHelper.getInstance().sendLastLocation();
            LogUtil.e("CONTROL_SERVICE", "[定位]非活跃状态：存在缓存;返回上一次结果");
            // Returns right after sending the cache, so the Wi-Fi timeout is not extended in this
            // case.
            return;
        }
        // 如果非活跃状态且不存在缓存时 延长Wi-Fi结果的有效期
        if (!batterySavingManager.isActive()) {
            // extendTimeOut stamps lastResultTime with the current time, so getLastWifiNetworks
            // keeps treating the last scan as fresh.
            wifiController.extendTimeOut();
        }
    }
}
