/*
 * One cell reading as JSON: radio type, mcc, mnc, lac, cid, signal strength, connected flag and
 * time. Only radioType can be null and so left out; numbers and the flag are always written, as 0
 * and false when unset.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CellObservation extends Observation implements MakeJSONObject {
    public boolean connected = false;
    public long cid;
    public long lac;
    public long mcc;
    public long mnc;
    public String radioType;

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("radioType", radioType);
            json.putOpt("mcc", mcc);
            json.putOpt("mnc", mnc);
            json.putOpt("lac", lac);
            json.putOpt("cid", cid);
            json.putOpt("signalStrength", signalStrength);
            json.putOpt("connected", connected);
            json.putOpt("timestamp", timeStamp);
        } catch (JSONException e) {
        }
        return json;
    }
}
