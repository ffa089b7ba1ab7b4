/*
 * Longitude, latitude and altitude in that order, copied by clone and written to JSON either as a
 * three-element array or as a keyed object.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Lng lat.
 */
public class LngLat implements Serializable, Cloneable, MakeJSONObject {
    public double longitude;
    public double latitude;
    public double altitude;

    public LngLat() {
    }

    public LngLat(double longitude, double latitude, double altitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
    }

    @Override
    public LngLat clone() {
        // A field-by-field copy, so changing the clone leaves this point untouched.
        return new LngLat(longitude, latitude, altitude);
    }

    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        try {
            // Order is longitude first: (116.4, 39.9, 0) becomes [116.4, 39.9, 0.0]; a NaN or
            // infinite value makes put throw, leaving the array cut short.
            jsonArray.put(longitude);
            jsonArray.put(latitude);
            jsonArray.put(altitude);
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // As with the array, a non-finite value throws and ends the object early.
            jsonObject.putOpt("longitude", longitude);
            jsonObject.putOpt("latitude", latitude);
            jsonObject.putOpt("altitude", altitude);
        } catch (JSONException e) {
        }
        return jsonObject;
    }
}
