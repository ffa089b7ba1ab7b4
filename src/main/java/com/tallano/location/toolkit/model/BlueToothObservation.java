/*
 * One BLE reading. Its JSON carries macAddress, signalStrength and timestamp; a null MAC is
 * omitted, and the two inherited numbers are always written.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueToothObservation extends Observation implements MakeJSONObject, Serializable {
    public String macAddress;

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("macAddress", macAddress);
            json.putOpt("signalStrength", signalStrength);
            json.putOpt("timestamp", timeStamp);
        } catch (JSONException e) {
        }
        return json;
    }
}
