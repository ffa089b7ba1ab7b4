/*
 * Represents a GeoJSON-style Polygon as a list of rings, each a list of LngLat, and writes it as
 * nested JSON arrays under coordinates.
 */
package com.tallano.location.toolkit.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Polygon implements Geometry<List<List<LngLat>>> {

    public static final String TYPE="Polygon";
    private List<List<LngLat>> coordinates;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public List<List<LngLat>> getCoordinates() {
        return coordinates;
    }

    @Override
    public void setCoordinates(List<List<LngLat>> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", getType());
            // A null or empty outer list writes only the type key.
            if(coordinates!=null && coordinates.size()>0){
                JSONArray jsonArray = new JSONArray();
                // Each ring becomes its own array. An empty ring still adds an empty array, so
                // ring count and order match the list.
                for(List<LngLat> list:coordinates){
                    JSONArray ja = new JSONArray();
                    for(LngLat lngLat:list){
                        ja.put(lngLat.toJsonArray());
                    }
                    jsonArray.put(ja);
                }
                jsonObject.put("coordinates", jsonArray);
            }
        } catch (JSONException e) {
            // A JSON failure returns null instead of a partial object.
            return null;
        }
        return jsonObject;
    }
}
