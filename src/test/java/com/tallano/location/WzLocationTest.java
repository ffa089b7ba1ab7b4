/*
 * Checks how WzLocation is built from a serialized TrackResponse held in a Bundle and from a
 * TrackResponse directly, what survives parceling and cloning, and the message WzException gives
 * for each error code. response() parses the shared ModelTest.RESPONSE text. fromBundle stores
 * that object, or raw bytes, under KEY. place flattens a WzPlace into a list so whole places
 * compare in one assertion. The tests set main and sub by hand, because ModelTest shows the
 * default parse leaves main unset.
 */
package com.tallano.location;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Parcel;

import com.tallano.location.toolkit.model.ModelTest;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.SerializableUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzLocationTest {
    /**
     * Bundle key that the WzLocation Bundle constructor reads the serialized response from; it has
     * to match the key that constructor looks up.
     */
    static final String KEY = "BUNDLE_TRACK_BYTE_ARRAY";

    /**
     * Parses a fresh copy on each call, so a test can change fields without affecting another
     * test.
     */
    static TrackResponse response() throws Exception {
        return new TrackResponse(new JSONObject(ModelTest.RESPONSE), null); // has events too
    }

    /**
     * Raw bytes are stored as they are, so a test can feed data that cannot be deserialized; any
     * other object is serialized with SerializableUtils first.
     */
    static WzLocation fromBundle(Object content) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY, content instanceof byte[] ? (byte[]) content : SerializableUtils.toSerializable(content));
        return new WzLocation(bundle);
    }

    /**
     * Orders a place as id, name, category id, category name and type, the same order as the
     * expected rows below.
     */
    static List<Object> place(WzPlace p) {
        return asList(p.getId(), p.getName(), p.getCategoryId(), p.getCategoryName(), p.getType());
    }

    @Test
    public void bundleConstructorDecodesTheSerializedResponse() throws Exception {
        TrackResponse r = response();
        // Copies the parent into main and the place into sub, the shape ModelTest shows mode 1
        // parsing produces, so that getMainScene and getSubScene have values.
        r.location.main = r.location.place.parent; // as service mode 1 would have it
        r.location.sub = r.location.place;
        WzLocation loc = fromBundle(r);
        // While position.timestamp is set, time comes from it (1650) and not from
        // location.timestamp (1700); provider is always WZ here.
        assertEquals(asList("WZ", 31.23, 121.47, 8.0, 1650L), asList(loc.getProvider(), loc.getLatitude(),
                loc.getLongitude(), loc.getAltitude(), loc.getTime()));
        assertArrayEquals(new float[] {25, 90, 1.5f, 0.75f},
                new float[] {loc.getAccuracy(), loc.getBearing(), loc.getSpeed(), loc.getConfidence()}, 0);
        assertEquals(asList("wifi", "r-1", "Rd 300", "Shanghai", "310100", "b1", "Block A"), asList(loc.getSource(),
                loc.getId(), loc.getAddress(), loc.getCity(), loc.getCityCode(), loc.getBuildingId(), loc.getBuildingName()));
        // Expected rows in order: bounding area, first business area, both nearby places, place,
        // main scene and sub scene. Park has an empty id because the response gives it none. Bare
        // has category 0 and an empty category name because it has no categories. The business
        // area keeps its full 'poi.BusinessArea' type.
        assertEquals(asList(asList("z1", "Zone", 7, "Z", "BoundingArea"), // business areas from the Address
                asList("ba-1", "Nanjing Rd", 500, "Shop", "poi.BusinessArea"), asList("", "Park", 200, "Green", "Park"),
                asList("", "Bare", 0, "", "Shop"), asList("p-2", "Coffee", 301, "Cafe", "Store"),
                asList("p-1", "Plaza", 100, "Mall", "Mall"), asList("p-2", "Coffee", 301, "Cafe", "Store")),
                asList(place(loc.getBoundingArea()), place(loc.getBusinessAreas().get(0)), place(loc.getNearbyPlaces().get(0)),
                        place(loc.getNearbyPlaces().get(1)), place(loc.getPlace()), place(loc.getMainScene()),
                        place(loc.getSubScene())));
        // Only the one Address business-area component appears, and the non-object nearbyPlaces
        // entry is skipped, which leaves two nearby places.
        assertEquals(asList(1, 2, "t-1", "shopping"), asList(loc.getBusinessAreas().size(), loc.getNearbyPlaces().size(),
                loc.getTags().get(0).getId(), loc.getTags().get(0).getName()));

        // With position.timestamp cleared, getTime falls back to location.timestamp, 1700.
        r.location.position.timestamp = 0; // falls back to the location timestamp
        assertEquals(1700, fromBundle(r).getTime());

        // Three bytes that do not deserialize still give an object: string getters return empty,
        // latitude returns 0, and tags, source and business areas return null.
        WzLocation broken = fromBundle(new byte[] {1, 2, 3});
        assertEquals(asList("", 0.0, "", null, null, null), asList(broken.getId(), broken.getLatitude(),
                broken.getCity(), broken.getTags(), broken.getSource(), broken.getBusinessAreas()));
    }

    @Test
    public void trackResponseConstructorMapsTheResponse() throws Exception {
        TrackResponse r = response();
        r.location.main = r.location.place.parent;
        r.location.sub = r.location.place;
        r.location.position.timestamp = 0;
        WzLocation loc = new WzLocation(r);
        assertEquals(asList(31.23, 121.47, 1700L), asList(loc.getLatitude(), loc.getLongitude(), loc.getTime()));
        // This constructor leaves bearing and speed at 0, while the Bundle path gives 90 and 1.5
        // for the same response.
        assertArrayEquals(new float[] {25, 0.75f, 0, 0},
                new float[] {loc.getAccuracy(), loc.getConfidence(), loc.getBearing(), loc.getSpeed()}, 0);
        assertEquals(asList("wifi", "r-1", "Shanghai", "Nanjing Rd", "Park"), asList(loc.getSource(), loc.getId(),
                loc.getCity(), loc.getBusinessAreas().get(0).getName(), loc.getNearbyPlaces().get(0).getName()));
        assertEquals(asList("p-1", "p-2"), asList(loc.getMainScene().getId(), loc.getSubScene().getId()));
        // Place and tags stay null from this constructor even though the response has both; main
        // and sub carry the scene instead.
        assertEquals(asList(null, null), asList(loc.getPlace(), loc.getTags()));
    }

    @Test
    public void parcelAndCloneKeepOnlyLocationFields() throws Exception {
        WzLocation loc = fromBundle(response());
        Parcel parcel = Parcel.obtain();
        loc.writeToParcel(parcel, 0);
        // Rewinds to the start before reading, otherwise createFromParcel would begin at the end
        // of the written data.
        parcel.setDataPosition(0);
        WzLocation fromParcel = WzLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Both the parcel copy and the clone keep the android Location fields and lose the
        // WzLocation extras, which fall back to empty strings, 0 and null.
        for (WzLocation copy : asList(fromParcel, loc.clone())) {
            assertEquals(asList(31.23, 121.47, 25f, 1650L, "WZ"), asList(copy.getLatitude(), copy.getLongitude(),
                    copy.getAccuracy(), copy.getTime(), copy.getProvider()));
            assertEquals(asList("", "", 0f, null, null, null), asList(copy.getId(), copy.getCity(),
                    copy.getConfidence(), copy.getSource(), copy.getNearbyPlaces(), copy.getPlace()));
        }
    }

    @Test
    public void exceptionMessages() {
        List<String> messages = new ArrayList<>();
        // Named constants and raw codes are mixed. 429 and 2003 each have their own message, both
        // server constants share one message, and 0 and 1015 both give UnknownError.
        for (int code : new int[] {WzException.CANT_CAL_BACK, WzException.SERVER_ERROR, WzException.SERVER_GATWAY_ERROR,
                WzException.WIFI_NOT_TURN_ON, 429, 2003, 0, 1015}) {
            messages.add(new WzException(code).getErrorMessage());
        }
        assertEquals(asList("URL路径异常", "服务器异常", "服务器异常", "Wi-Fi未开启", "API rate limit exceeded",
                "定位时无网络无GPS信息", "UnknownError", "UnknownError"), messages);
    }
}
