/*
 * Represents a GeoJSON-style Point holding one LngLat and writes it as a JSON object with type and
 * coordinates.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Point implements Geometry<LngLat> {

    public static final String TYPE="Point";
    private LngLat coordinates;

    public Point(){
    }

    /**
     * Keeps the given reference, so later changes to that LngLat show up in the output.
     */
    public Point(LngLat coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public LngLat getCoordinates() {
        return coordinates;
    }

    @Override
    public void setCoordinates(LngLat coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Null coordinates are left out.
     */
    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", getType());
            if (coordinates != null) {
                jsonObject.put("coordinates", coordinates.toJsonArray());
            }
        } catch (JSONException e) {
            // Returns null on a JSON failure rather than a partial object.
            return null;
        }
        return jsonObject;
    }
}
