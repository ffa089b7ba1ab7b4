package com.tallano.location.toolkit.model;

import org.json.JSONObject;

/**
 * Implemented by every model that is sent to or cached from the server as JSON.
 */
public interface MakeJSONObject {
    /**
     * The implementations shown swallow JSONException and return whatever was built so far.
     */
    JSONObject makeJSONObject();
}
