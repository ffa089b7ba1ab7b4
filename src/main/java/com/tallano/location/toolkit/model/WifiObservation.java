/*
 * One Wi-Fi reading as JSON. freq is written under "frequency" and isConnected under "connected".
 * A null MAC or SSID is omitted; numbers and the flag are always written.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiObservation extends Observation implements MakeJSONObject {
    public String macAddress;
    public String ssid;
    public int freq;
    public boolean isConnected = false;

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("macAddress", macAddress);
            json.putOpt("ssid", ssid);
            json.putOpt("signalStrength", signalStrength);
            json.putOpt("frequency", freq);
            json.putOpt("timestamp", timeStamp);
            json.putOpt("connected", isConnected);
        } catch (JSONException e) {
        }
        return json;
    }
}
