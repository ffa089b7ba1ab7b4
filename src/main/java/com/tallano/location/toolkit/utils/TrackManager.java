/*
 * Builds Track records for upload from device identity, product name and SDK version, and gives
 * each one a fresh random UUID as its id. Each factory fills a different set of asset fields. The
 * Bluetooth and location variants attach a LocationInfo, and the sensor variant attaches sensor
 * readings. The fast variant reads identity straight from the Context instead of from a LocalInfo.
 */
package com.tallano.location.toolkit.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tallano.location.toolkit.model.Asset;
import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.LocationInfo;
import com.tallano.location.toolkit.model.Product;
import com.tallano.location.toolkit.model.SensorData;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.trust.SensorInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TrackManager {

    /**
     * Sets only the device id and the IMEI digest on the asset. The MAC digest, tenant and asset
     * product fields are left unset.
     */
    public static Track getBluetoothTrack(LocalInfo info, LocationInfo location, String sdkVersion) {
        Track track = new Track();
        track.id = uuidGen();
        track.asset = new Asset();
        track.asset.id = info.deviceId;
        track.asset.imeiMd5 = info.imeiMD5;
        track.product = new Product();
        track.product.name = info.product;
        track.product.version = sdkVersion;


        track.location = location;
        return track;
    }

    /**
     * Attaches no location and no IMEI digest. When sensorInfoManager is null, sensorDatas stays
     * null rather than becoming an empty list.
     */
    public static Track getSensorTrack(LocalInfo info, SensorInfoManager sensorInfoManager, String sdkVersion) {
        Track track = new Track();
        track.asset = new Asset();
        track.asset.id = info.deviceId;
        track.id = uuidGen();
        track.product = new Product();
        track.product.name = info.product;
        track.product.version = sdkVersion;
        if (sensorInfoManager != null) {
            track.sensorDatas = new ArrayList<>();
            // Each reading is cloned before resetList is called. The Track therefore keeps its own
            // copies, and the manager's buffer starts empty for the next call. Readings are sent
            // at most once through this path.
            List<SensorData> sensorDataArrayList = sensorInfoManager.getSensorData();
            for (SensorData data : sensorDataArrayList) {
                track.sensorDatas.add(data.clone());
            }
            sensorInfoManager.resetList();
        }

        return track;
    }

    /**
     * Fills the most asset fields of the factories, including tenant and application id.
     */
    public static Track getLocationTrack(LocalInfo info, LocationInfo location, String sdkVersion) {
        Track track = new Track();
        track.asset = new Asset();
        track.asset.id = info.deviceId;
        track.asset.macAddressMd5 = info.macMD5;
        track.asset.imeiMd5 = info.imeiMD5;
        track.asset.tenant = info.tenant;
        track.asset.product = info.applicationId;

        track.location = location;
        track.product = new Product();
        track.product.name = info.product;
        track.product.version = sdkVersion;
        // Encrypts a constant string with a constant key, so the hex signature is the same on
        // every call. It is stored as the single element of product.comment.
        String aesSign = AESUtil.encryptIntoHexString("YOUR_APP_SECRET_SDK", "YOUR_AES_KEY_16B");
        track.product.comment = new String[]{aesSign};
        track.id = uuidGen();
        return track;
    }


    /**
     * Takes identity from the Context at call time rather than from a prepared LocalInfo. The
     * product name is fixed.
     */
    public static Track getFastLocationTrack(Context context, LocationInfo location, String sdkVersion) {
        Track track = new Track();
        track.asset = new Asset();
        track.asset.id = DeviceIdUtil.getDeviceId(context);
        String macAddress = DeviceIdUtil.getMac(context);
        // The MAC digest is set only when a MAC string was obtained. Otherwise macAddressMd5 stays
        // unset.
        if (!TextUtils.isEmpty(macAddress)) {
            track.asset.macAddressMd5 = MDUtils.getMD5(macAddress);
        }

        track.location = location;
        track.product = new Product();
        track.product.name = "WzLocation";
        track.product.version = sdkVersion;
        track.id = uuidGen();
        return track;
    }

    private static String uuidGen() {
        return UUID.randomUUID().toString();
    }

}
