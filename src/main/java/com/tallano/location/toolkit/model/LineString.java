/*
 * Represents a GeoJSON-style LineString as an ordered list of LngLat points and writes it as a
 * JSON object with type and coordinates.
 */
package com.tallano.location.toolkit.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineString implements Geometry<List<LngLat>> {
    public static final String TYPE = "LineString";
    private List<LngLat> coordinates;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public List<LngLat> getCoordinates() {
        return coordinates;
    }

    @Override
    public void setCoordinates(List<LngLat> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", getType());
            // A null or empty list writes only the type key, so readers must treat coordinates as
            // optional.
            if(coordinates!=null && coordinates.size()>0){
                JSONArray jsonArray = new JSONArray();
                for(LngLat lngLat:coordinates){
                    jsonArray.put(lngLat.toJsonArray());
                }
                jsonObject.put("coordinates", jsonArray);
            }
        } catch (JSONException e) {
            // A JSON failure gives null instead of a partial object, so callers must check the
            // result.
            return null;
        }
        return jsonObject;
    }
}
