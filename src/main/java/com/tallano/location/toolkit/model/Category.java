/*
 * Pairs a numeric category id with its name, read from and written to JSON.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements MakeJSONObject, Serializable {
    public int id = 0;
    public String name;

    public Category() {
    }

    public Category(JSONObject json) {
        if (json != null) {
            // id stays 0 when the key is missing or not numeric; AddressContext treats 0 as no
            // category.
            id = json.optInt("id", 0);
            name = json.optString("name");
        }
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
