/*
 * Public view of a GeoFenceEvent. The model-based constructor translates the event's type, its tag
 * and its fence's first geometry into a WzGeoFenceEventType, an online flag and a round or polygon
 * WzGeoFence. fromBundle decodes a Bundle's Base64 string list into these wrappers. The fence id
 * and name are always read from the wrapped event's fence, not from the built WzGeoFence.
 */
package com.tallano.location;

import android.os.Bundle;

import com.tallano.location.toolkit.model.GeoFence;
import com.tallano.location.toolkit.model.GeoFenceEvent;
import com.tallano.location.toolkit.model.GeoFenceTag;
import com.tallano.location.toolkit.model.Geometry;
import com.tallano.location.toolkit.model.LineString;
import com.tallano.location.toolkit.model.LngLat;
import com.tallano.location.toolkit.model.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理围栏事件
 */
public class WzGeoFenceEvent {

    private GeoFenceEvent event;

    private String message;

    private WzGeoFenceEventType eventType;

    private boolean online;

    private WzGeoFence geoFence;

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    /**
     * Creates an empty event and fence, so getFenceId and getName return null instead of failing.
     */
    public WzGeoFenceEvent() {
        event = new GeoFenceEvent();
        event.fence = new GeoFence();
    }

    public WzGeoFenceEvent(String message, WzGeoFenceEventType eventType) {
        this();
        this.message = message;
        this.eventType = eventType;
    }

    public WzGeoFenceEvent(GeoFenceEvent event) {

        this.event = event;

        // Any type other than ENTER, STAY or OUT leaves eventType null.
        switch (event.type) {
            case ENTER:
                eventType = WzGeoFenceEventType.ENTER;
                break;
            case STAY:
                eventType = WzGeoFenceEventType.STAY;
                break;
            case OUT:
                eventType = WzGeoFenceEventType.OUT;
                break;
        }

        // online is true only for the ONLINE tag. Any other tag makes it false.
        online = event.tag == GeoFenceTag.ONLINE;

        List<Geometry> geometries = event.fence.geometries;

        // With no geometries, geoFence stays null and getGeoFence returns null.
        if (geometries != null && geometries.size() > 0) {

            Geometry geometry = geometries.get(0);

            // A positive pointRadius means a circle: the first geometry is cast to Point and used
            // as the centre. Otherwise the first geometry is cast to LineString and its points
            // become the polygon's vertices.
            if (event.fence.pointRadius > 0) {
                //生成圆形
                Point point = (Point) geometry;
                geoFence = new WzRoundGeoFence(new WzLatLng(point.getCoordinates()), event.fence.pointRadius);

            } else {
                LineString lineString = (LineString) geometry;

                List<WzLatLng> latLngList = new ArrayList<>();
                if (lineString.getCoordinates() != null) {
                    for (LngLat lngLat : lineString.getCoordinates()) {
                        // LngLat stores longitude first, so the fields are passed in
                        // latitude-then-longitude order for WzLatLng.
                        latLngList.add(new WzLatLng(lngLat.latitude, lngLat.longitude));
                    }
                }
                geoFence = new WzPolygonGeoFence(latLngList);
            }
            // Replaces the model built by the subclass constructor with the event's own fence. Id,
            // name and times on the wrapper then read and write that same object.
            geoFence.geoFence = event.fence;

        }
    }

    public String getFenceId() {
        return event.fence.id;
    }

    void setFenceId(String id) {
        event.fence.id = id;
    }

    public WzGeoFenceEventType getEventType() {
        return eventType;
    }

    void setEventType(WzGeoFenceEventType eventType) {
        this.eventType = eventType;
    }

    public boolean isOnlineGeoFence() {
        return online;
    }

    public void setOnlineGeoFence(boolean online) {
        this.online = online;
    }

    public WzGeoFence getGeoFence() {
        return geoFence;
    }

    /**
     * Returns an empty list when the key is missing or the list is empty, so callers never receive
     * null.
     */
    static List<WzGeoFenceEvent> fromBundle(Bundle bundle) {

        ArrayList<String> base64Data = bundle.getStringArrayList("BUNDLE_GEOFENCE_EVENT_LIST");
        List<WzGeoFenceEvent> geoFenceEvents = new ArrayList<>();
        if (base64Data != null && base64Data.size() > 0) {
            for (String str : base64Data) {
                // Entries that decode to null are skipped, so the result can be shorter than the
                // input list.
                GeoFenceEvent event = GeoFenceEvent.fromBase64(str);
                if (event != null) {
                    geoFenceEvents.add(new WzGeoFenceEvent(event));
                }
            }
        }

        return geoFenceEvents;
    }

    public String getName() {
        return this.event.fence.name;
    }

}
