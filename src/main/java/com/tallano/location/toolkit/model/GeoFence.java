/*
 * Describes a geofence with its owner, validity, radius and geometries, and serializes those
 * fields to JSON.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFence implements MakeJSONObject, Serializable {
    public static final int STATE_IN = 0;
    public static final int STATE_OUT = 1;
    public String id;
    public String tenant;
    public String application;
    public String name;
    public String description;
    public String validTime;
    public int pointRadius;
    public long createTime;
    public String[] activeTime;
    public List<Geometry> geometries;
    public boolean isNew = false;

    public GeoFence() {
    }

    @Override
    public JSONObject makeJSONObject() {
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so unset string fields are absent
            // from the output.
            json.put("id", id);
            json.put("tenant", tenant);
            json.put("application", application);
            json.put("name", name);
            json.put("description", description);
            json.put("pointRadius", pointRadius);
            json.put("validTime", validTime);
            // The geometries array is written only when non-empty; createTime, activeTime and
            // isNew are never written.
            if (null != geometries && geometries.size() > 0) {
                JSONArray array = new JSONArray();
                for (Geometry geometry : geometries) {
                    array.put(geometry.makeJSONObject());
                }
                json.put("geometries", array);
            }
            return json;
        } catch (JSONException e) {
        }
        // Null on a JSONException, so callers must handle a missing object.
        return null;
    }
}
