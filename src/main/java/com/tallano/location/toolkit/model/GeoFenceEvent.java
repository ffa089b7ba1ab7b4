/*
 * Represents a geofence detection: the fence concerned, whether it was entered, stayed in or left,
 * and an offline or online tag. The JSON constructors map the "detection" and "tag" strings to
 * enums, and makeJSONObject maps them back, so those strings round-trip. toBase64 and fromBase64
 * carry the whole object as Java serialization encoded in Base64.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;
import android.util.Base64;

import com.tallano.location.toolkit.utils.SerializableUtils;

import java.io.Serializable;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceEvent implements MakeJSONObject, Serializable {
    public GeoFence fence;
    public GeoFenceEventType type;
    public GeoFenceTag tag;

    public GeoFenceEvent() {
    }

    public GeoFenceEvent(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        this(new JSONObject(json));
    }

    public GeoFenceEvent(JSONObject json) {
        // json must be non-null; only the fence id and name are read here.
        JSONObject geofenceJson = json.optJSONObject("geofence");
        if (geofenceJson != null) {
            fence = new GeoFence();
            fence.id = geofenceJson.optString("id");
            fence.name = geofenceJson.optString("name");
        }
        String eventType = json.optString("detection");
        // optString returns an empty string rather than null for a missing key, and any value
        // other than enter, inside or exit leaves type null.
        switch (eventType) {
            case "enter":
                type = GeoFenceEventType.ENTER;
                break;
            case "inside":
                type = GeoFenceEventType.STAY;
                break;
            case "exit":
                type = GeoFenceEventType.OUT;
                break;
        }
        String tagStr = json.optString("tag");
        // An unknown or missing tag leaves tag null.
        if (!TextUtils.isEmpty(tagStr)) {
            switch (tagStr) {
                case "offline":
                    tag = GeoFenceTag.OFFLINE;
                    break;
                case "online":
                    tag = GeoFenceTag.ONLINE;
                    break;
            }
        }
    }

    /**
     * Reads tenant, application and validTime as well, and takes the tag from the caller instead
     * of the JSON.
     */
    public GeoFenceEvent(JSONObject json, GeoFenceTag tag) {
        JSONObject geofenceJson = json.optJSONObject("geofence");
        if (geofenceJson != null) {
            fence = new GeoFence();
            fence.id = geofenceJson.optString("id");
            fence.name = geofenceJson.optString("name");
            fence.tenant = geofenceJson.optString("tenant");
            fence.application = geofenceJson.optString("application");
            fence.validTime = geofenceJson.optString("validTime");
        }
        String eventType = json.optString("detection");
        switch (eventType) {
            case "enter":
                type = GeoFenceEventType.ENTER;
                break;
            case "inside":
                type = GeoFenceEventType.STAY;
                break;
            case "exit":
                type = GeoFenceEventType.OUT;
                break;
        }
        this.tag = tag;
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // fence.makeJSONObject can return null, and put then drops the key.
            if (fence != null) json.put("geofence", fence.makeJSONObject());
            if (type != null) switch (type) {
                case ENTER:
                    json.put("detection", "enter");
                    break;
                case STAY:
                    json.put("detection", "inside");
                    break;
                case OUT:
                    json.put("detection", "exit");
                    break;
            }

            if (tag != null) switch (tag) {
                case OFFLINE:
                    json.put("tag", "offline");
                    break;
                case ONLINE:
                    json.put("tag", "online");
                    break;
            }
            return json;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Returns an empty string when serialization yields null; Base64.DEFAULT inserts line breaks,
     * which fromBase64 accepts by decoding with the same flag.
     */
    public String toBase64() {
        byte[] serializable = SerializableUtils.toSerializable(this);
        if (serializable == null) {
            return "";
        }
        byte[] base64 = Base64.encode(serializable, Base64.DEFAULT);
        return new String(base64, Charset.defaultCharset());
    }

    public static GeoFenceEvent fromBase64(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] serialized = Base64.decode(base64, Base64.DEFAULT);
        return SerializableUtils.getFromSerializableBytes(serialized, GeoFenceEvent.class);
    }
}
