package com.tallano.location.toolkit.control;

import android.text.TextUtils;

import com.tallano.location.toolkit.model.LocationOption;
import com.tallano.location.toolkit.model.Track;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析定位服务的返回
 */
public class ResponseUtil {

    /**
     * @return the answer as a TrackResponse, or null when it is not JSON; an answer without an id
     * takes the track's
     */
    public static TrackResponse parseResponse(String json, LocationOption option, Track track) {
        try {
            TrackResponse response = new TrackResponse(new JSONObject(json), "");
            // The track id is used only when the answer has none. With a null track the id stays
            // empty.
            if (TextUtils.isEmpty(response.id) && track != null) {
                response.id = track.id;
            }
            return response;
        } catch (JSONException e) {
            // Callers get null for a non-JSON body and must check for it.
            LogUtil.e("WzException", "[定位]返回不是JSON:" + e.toString());
        }
        return null;
    }
}
