/*
 * Groups optional asset, platform and product parts and writes whichever are set into one JSON
 * object. isEmpty is true only when all three are null, and putOpt leaves null parts out of the
 * JSON.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Verify implements MakeJSONObject {
    public Asset asset;
    public Platform platform;
    public Product product;

    public String toJsonString() {
        return makeJSONObject().toString();
    }

    public boolean isEmpty() {
        return asset == null && platform == null && product == null;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("asset", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(asset));
            json.putOpt("platform", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(platform));
            json.putOpt("product", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(product));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
