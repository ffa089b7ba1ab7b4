/*
 * Bundles a timestamp with location and sensor payload strings for export as JSON.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DataBean implements MakeJSONObject {
    public long timeStamp = 0;
    public String locationData = "";
    public String sensorData = "";
    /**
     * Set only by the four-argument constructor and not written by makeJSONObject.
     */
    public int count;

    public DataBean() {

    }


    public DataBean(long timeStamp, String locationData) {
        this.timeStamp = timeStamp;
        this.locationData = locationData;
    }

    public DataBean(long timeStamp, String locationData, String sensorData, int count) {
        this.timeStamp = timeStamp;
        this.locationData = locationData;
        this.sensorData = sensorData;
        this.count = count;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt drops a key only when its value is null, so the empty-string defaults are
            // still written.
            json.putOpt("timeStamp", timeStamp);
            json.putOpt("locationData", locationData);
            json.putOpt("sensorData", sensorData);
        } catch (JSONException e) {

        }
        return json;
    }
}
