/*
 * Device description that makeJSONObject turns into a JSON object. putOpt skips any key whose
 * value is null, so unset fields are left out instead of being sent as null.
 */
package com.tallano.location.toolkit.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device a track comes from.
 */
public class Asset implements MakeJSONObject {
    public String id;
    public String imeiMd5;
    public String macAddressMd5;
    public String tenant;
    public String product;

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", id);
            json.putOpt("imeiMd5", imeiMd5);
            json.putOpt("macAddressMd5", macAddressMd5);
            json.putOpt("tenant", tenant);
            json.putOpt("product", product);
        } catch (JSONException e) {
        }
        return json;
    }
}
