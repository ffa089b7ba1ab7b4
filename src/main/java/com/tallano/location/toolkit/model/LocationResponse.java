/*
 * Server answer's location part: address, time, position, the main/sub/place entries and a list of
 * nearby places. makeJSONObject writes each through JsonUtil and omits any part that maps to null.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location part of a server answer.
 */
public class LocationResponse implements Serializable, MakeJSONObject {
    public Address address;
    public long timestamp = 0;
    public Position position;
    // In service mode 1, main is the level 1 place and sub the level 2 place
    public Place main;
    public Place sub;
    public Place place;
    public List<NearbyPlace> nearbyPlaces;

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("address", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(address));
            // Always written, as 0 when the answer carried no time.
            json.putOpt("timestamp", timestamp);
            json.putOpt("position", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(position));
            json.putOpt("main", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(main));
            json.putOpt("sub", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(sub));
            json.putOpt("place", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(place));
            // The nearby list becomes a JSON array of each place's own object.
            JSONArray nearby = JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(nearbyPlaces);
            json.putOpt("nearbyPlaces", nearby);
        } catch (JSONException e) {
        }
        return json;
    }
}
