/*
 * A process-wide singleton that remembers the newest TrackResponse and, once a Handler is set,
 * posts it as serialized bytes or posts an error code. The same remembered response can be
 * replayed to the client or POSTed as JSON to a report address. The handler and last response are
 * volatile and read once into locals, so a concurrent update cannot swap the target between the
 * null check and the send.
 */
package com.tallano.location.toolkit.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tallano.location.toolkit.model.LocalInfo;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.task.SyncHttp;

/**
 * Hands locations and error codes to the client's handler and keeps the last location.
 */
public class MessageHelper {
    public static final int MSG_LOCATION = 1;
    public static final int MSG_ERROR = 2;
    public static final String BUNDLE_TRACK_BYTE_ARRAY = "BUNDLE_TRACK_BYTE_ARRAY";

    private static final MessageHelper instance = new MessageHelper();
    private volatile Handler handler;
    private volatile TrackResponse lastLocation;

    public static MessageHelper getInstance() {
        return instance;
    }

    /**
     * Where messages go: MSG_LOCATION with the serialized response in its Bundle, MSG_ERROR with
     * the code in arg1.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void sendLocationToClient(TrackResponse response) {
        if (response == null) {
            return;
        }
        // Cached before the handler check, so a response that arrives with no handler set can
        // still be replayed later by sendLastLocation.
        lastLocation = response;
        Handler target = handler;
        if (target == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByteArray(BUNDLE_TRACK_BYTE_ARRAY, SerializableUtils.toSerializable(response));
        Message message = target.obtainMessage(MSG_LOCATION);
        message.setData(bundle);
        target.sendMessage(message);
    }

    public void sendErrorToClient(int code) {
        Handler target = handler;
        if (target != null) {
            target.sendMessage(target.obtainMessage(MSG_ERROR, code, 0));
        }
    }

    public TrackResponse getLastLocation() {
        return lastLocation;
    }

    public boolean isCacheExisted() {
        return lastLocation != null;
    }

    public void sendLastLocation() {
        sendLocationToClient(lastLocation);
    }

    /**
     * Posts the last location's JSON to the report address.
     */
    public void sendLocationToServer(LocalInfo localInfo, String url) {
        TrackResponse response = lastLocation;
        if (response == null) {
            return;
        }
        // For url "/r?x=1" and key k this gives "/r?x=1&access_key=k", while "/r" gives
        // "/r?access_key=k". A null localInfo sends url unchanged.
        String reportUrl = localInfo == null ? url
                : url + (url.contains("?") ? "&" : "?") + "access_key=" + localInfo.apiKey;
        SyncHttp.request(reportUrl, "POST", 10000, response.toJsonString(), true);
    }
}
