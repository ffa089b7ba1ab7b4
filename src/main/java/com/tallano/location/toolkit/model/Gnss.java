/*
 * Holds one satellite fix, which LocationInfo fills from an Android Location, and turns it into
 * JSON. clone gives a copy whose fields can be changed without touching the source.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Gnss implements MakeJSONObject, Cloneable {
    private static final int BEARING_MAX = 360;
    private static final int SPEED_MAX = 1000;

    public boolean valid = true;
    public LngLat lngLat = new LngLat();
    public float accuracy = 0f;
    public float velocity = 0f;
    /**
     * -1 means no bearing was reported; LocationInfo overwrites it only when the Location has a
     * bearing.
     */
    public int heading = -1;
    public long timestamp;
    public boolean mock = false;
    public float verticalAccuracy = 0f;

    @Override
    public Gnss clone() {
        // Primitives are copied by value and lngLat goes through LngLat.clone(). A null lngLat
        // makes this throw NullPointerException.
        Gnss gnss=new Gnss();
        gnss.timestamp=timestamp;
        gnss.valid=valid;
        gnss.lngLat=lngLat.clone();
        gnss.accuracy=accuracy;
        gnss.velocity=velocity;
        gnss.heading=heading;
        gnss.mock=mock;
        gnss.verticalAccuracy=verticalAccuracy;
        return gnss;
    }

    private static boolean isHeadingValid(int heading) {
        // Accepts 1 through 360, so both 0 and the -1 default are rejected.
        if (heading <= 0 || heading > BEARING_MAX) {
            return false;
        }
        return true;
    }
    private static boolean isAccuracyValid(float accuracy) {
        if (accuracy <= 0f) {
            return false;
        }
        return true;
    }
    private static boolean isVerticalAccuracyValid(float verticalAccuracy) {
        if (verticalAccuracy <= 0f) {
            return false;
        }
        return true;
    }
    private static boolean isVelocityValid(float velocity) {
        // Accepts speeds above 0 up to SPEED_MAX, so 0.5 passes and 1200 fails.
        if (velocity <= 0 || velocity > SPEED_MAX) {
            return false;
        }
        return true;
    }
    @Override
    public JSONObject makeJSONObject() {
        // Every primitive key is always written. point is left out when the helper gives null,
        // because putOpt skips null values. A NaN or infinite float makes putOpt throw
        // JSONException, and the empty catch then returns only the keys written before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("timestamp", timestamp);
            jsonObject.putOpt("valid", valid);
            jsonObject.putOpt("point", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(lngLat));
            jsonObject.putOpt("mock", mock);
            jsonObject.putOpt("velocity", velocity);
            jsonObject.putOpt("accuracy", accuracy);
            jsonObject.putOpt("heading", heading);
            jsonObject.putOpt("verticalAccuracy", verticalAccuracy);
        } catch (JSONException e) {

        }
        return jsonObject;
    }
}
