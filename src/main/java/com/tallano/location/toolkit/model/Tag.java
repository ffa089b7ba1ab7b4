/*
 * Tag model holding id and name. Both are set by the constructor but stay public and mutable;
 * makeJSONObject writes them and omits null values.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Serializable, MakeJSONObject {
    public String id;
    public String name;

    public Tag(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", id);
            json.putOpt("name", name);
        } catch (JSONException e) {
        }
        return json;
    }
}
