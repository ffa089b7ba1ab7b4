/*
 * Models one typed part of an address, read from JSON by the constructor and written back by
 * makeJSONObject; Address uses it in both directions.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;

import com.tallano.location.toolkit.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressContext implements MakeJSONObject, Serializable {

    public String type;
    public String id;
    public Category category;
    public String name;
    public String code;

    /**
     * Used for output only; id, code and category stay null.
     */
    public AddressContext(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public AddressContext(JSONObject json) {
        if (json != null) {
            type = json.optString("type");
            if (TextUtils.isEmpty(type)) {
                // Falls back to "@type" only when "type" is missing or empty.
                type = json.optString("@type");
            }
            category = new Category(json.optJSONObject("category"));
            // A category counts as present only with a non-zero id; a missing object gives id 0,
            // so the first entry of "categories" is tried next.
            if (category.id == 0) {
                JSONArray jsonArray = json.optJSONArray("categories");
                if (jsonArray != null && jsonArray.length() > 0) {
                    category = new Category((JSONObject) jsonArray.opt(0));
                }
            }
            if (category.id == 0) {
                // Left null when neither source has a non-zero id, which Address turns into id 0
                // and an empty name.
                category = null;
            }
            name = json.optString("name");
            code = json.optString("code");
            id = json.optString("id");
        }
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("type", type);
            json.putOpt("id", id);
            json.putOpt("name", name);
            json.putOpt("category", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(category));
            json.putOpt("code", code);
        } catch (JSONException e) {

        }
        return json;
    }
}
