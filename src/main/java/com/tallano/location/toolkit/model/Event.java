/*
 * Represents a named, typed event with start, end and timestamp times and an id, convertible to
 * and from JSON.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements MakeJSONObject, ToJson, Serializable {
    public String name = "";
    public String type;
    public long startTime = 0;
    public long endTime = 0;
    public long timestamp = 0;
    public String id = "";

    public Event() {

    }


    /**
     * jsonObject must be non-null; missing string keys become empty strings and missing times 0.
     */
    public Event(JSONObject jsonObject) {
        this.name = jsonObject.optString("name");
        this.type = jsonObject.optString("type");
        this.startTime = jsonObject.optLong("startTime");
        this.endTime = jsonObject.optLong("endTime");
        this.timestamp = jsonObject.optLong("timestamp");
        this.id = jsonObject.optString("id");
    }

    @Override
    public String toJsonString() {
        return makeJSONObject().toString();
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", id);
            json.putOpt("name", name);
            // type is null on a default-constructed Event, and putOpt then omits the key.
            json.putOpt("type", type);
            json.putOpt("startTime", startTime);
            json.putOpt("endTime", endTime);
            json.putOpt("timestamp", timestamp);

        } catch (JSONException e) {

        }
        return json;
    }
}
