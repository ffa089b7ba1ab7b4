package com.tallano.location.toolkit.model;

import org.json.JSONObject;

/**
 * The network the device is connected through; nothing fills it yet, so it is sent empty.
 */
public class Connection implements MakeJSONObject {

    @Override
    public JSONObject makeJSONObject() {
        // Always a new, empty object, never null.
        return new JSONObject();
    }
}
