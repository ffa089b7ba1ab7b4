/*
 * Identifies a Bluetooth beacon by MAC address, with its observations and a timestamp; equality
 * and hashing use the MAC, while ordering uses the timestamp.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconInfo implements MakeJSONObject, Serializable, Comparable<BeaconInfo> {
    public String mac;
    public List<BlueToothObservation> blueList;
    public long timeStamp;

    public BeaconInfo() {
    }


    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public List<BlueToothObservation> getBlueList() {
        return blueList;
    }

    public void setBlueList(List<BlueToothObservation> blueList) {
        this.blueList = blueList;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BeaconInfo)) {
            return false;
        }
        BeaconInfo other = (BeaconInfo) obj;
        // An instance with a null or empty mac equals nothing, not even itself.
        if (TextUtils.isEmpty(this.mac)) {
            return false;
        } else {
            return this.mac.equals(other.mac);
        }
    }

    @Override
    public int hashCode() {
        // Built from mac alone, matching equals.
        return this.mac == null ? 0 : this.mac.hashCode();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("mac", mac);
            // Only mac and timeStamp are written; blueList is not serialized to JSON.
            json.putOpt("timeStamp", timeStamp);
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public int compareTo(BeaconInfo o) {
        // Sorting gives oldest first; beacons with different MACs but equal timestamps compare as
        // 0, so this order does not agree with equals.
        return Long.compare(this.timeStamp, o.timeStamp);
    }
}
