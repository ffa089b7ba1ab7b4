/*
 * Turns objects that build their own JSON into org.json values, carrying null through instead of
 * failing.
 */
package com.tallano.location.toolkit.utils;

import com.tallano.location.toolkit.model.MakeJSONObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    public static JSONObject getJSONObjectFromMakeJSONObjectOrNull(MakeJSONObject object) {
        return object == null ? null : object.makeJSONObject();
    }

    /**
     * A null list gives null, while a null element becomes JSONObject.NULL, so [a, null, b] still
     * gives a three-entry array in the same order.
     */
    public static JSONArray getJSONArrayFromMakeJSONObjectOrNull(List<? extends MakeJSONObject> list) {
        if (list == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (MakeJSONObject object : list) {
            jsonArray.put(object == null ? JSONObject.NULL : object.makeJSONObject());
        }
        return jsonArray;
    }
}
