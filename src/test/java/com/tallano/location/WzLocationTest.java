package com.tallano.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.SerializableUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WzLocationTest {
    private static final String JSON = "{'id':'r-1','tags':[{'id':'t-1','name':'shopping'}],"
            + "'events':[{'id':'e-1','name':'enter','type':'geofence','timestamp':5}],"
            + "'location':{'timestamp':1700,"
            + "'position':{'source':'wifi','timestamp':0,'point':{'longitude':121.47,'latitude':31.23,'altitude':8},"
            + "'accuracy':25,'confidence':0.75,'heading':90,'velocity':1.5},"
            + "'address':{'name':'Nanjing Rd 300','description':'near the mall','components':["
            + "{'type':'Country','name':'China','code':'CN'},{'type':'Province','name':'SH','code':'310000'},"
            + "{'type':'City','name':'Shanghai','code':'310100'},{'type':'District','name':'Huangpu','code':'310101'},"
            + "{'type':'Township','name':'Nanjing East'},{'type':'Road','name':'Nanjing Rd'},"
            + "{'type':'HouseNumber','name':'300'},{'type':'Floor','name':'2F'},{'type':'Room','name':'201'},"
            + "{'type':'Building','id':'b1','name':'Block A'},"
            + "{'type':'BoundingArea','id':'z1','name':'Zone','category':{'id':7,'name':'Z'}},"
            + "{'type':'BusinessArea','id':'ba-1','name':'Nanjing Road','category':{'id':500,'name':'Shopping'}}]},"
            + "'place':{'type':'Store','id':'p-2','name':'Coffee','category':{'id':301,'name':'Cafe'},"
            + "'parent':{'type':'Mall','id':'p-1','name':'Plaza','category':{'id':100,'name':'Mall'}}},"
            + "'nearbyPlaces':[{'name':'Park','type':'Park','categories':[{'id':200,'name':'Green'}],"
            + "'distance':{'line':1200}},{'name':'Bare','type':'Shop'}]}}";

    private static TrackResponse response() throws Exception {
        return new TrackResponse(new JSONObject(JSON), null);
    }

    private static List<Object> place(WzPlace p) {
        return Arrays.asList(p.getId(), p.getName(), p.getCategoryId(), p.getCategoryName(), p.getType());
    }

    @Test
    public void bundleConstructorDecodesTheSerializedResponse() throws Exception {
        TrackResponse r = response();
        r.location.main = r.location.place.parent; // as service mode 1 would have it
        r.location.sub = r.location.place;
        Bundle bundle = new Bundle();
        bundle.putByteArray("BUNDLE_TRACK_BYTE_ARRAY", SerializableUtils.toSerializable(r));
        WzLocation loc = new WzLocation(bundle);

        assertEquals("WZ", loc.getProvider());
        assertEquals(31.23, loc.getLatitude(), 1e-9);
        assertEquals(121.47, loc.getLongitude(), 1e-9);
        assertEquals(8, loc.getAltitude(), 1e-9);
        assertEquals(25f, loc.getAccuracy(), 0);
        assertEquals(90f, loc.getBearing(), 0);
        assertEquals(1.5f, loc.getSpeed(), 0);
        assertEquals(0.75f, loc.getConfidence(), 0);
        assertEquals(1700, loc.getTime()); // position timestamp 0 falls back
        assertEquals("wifi", loc.getSource());
        assertEquals("r-1", loc.getId());
        assertEquals(Arrays.asList("Nanjing Rd 300", "near the mall", "China", "CN", "SH", "310000",
                "Shanghai", "310100", "Huangpu", "310101", "Nanjing East", "Nanjing Rd", "300", "2F", "201",
                "b1", "Block A", ""), Arrays.asList(loc.getAddress(), loc.getAddressDescription(),
                loc.getCountry(), loc.getCountryCode(), loc.getProvince(), loc.getProvinceCode(),
                loc.getCity(), loc.getCityCode(), loc.getDistrict(), loc.getDistrictCode(), loc.getTownship(),
                loc.getStreet(), loc.getHouseNumber(), loc.getFloor(), loc.getRoom(), loc.getBuildingId(),
                loc.getBuildingName(), loc.getPostCode()));
        assertEquals(Arrays.asList("z1", "Zone", 7, "Z", "BoundingArea"), place(loc.getBoundingArea()));
        assertEquals(1, loc.getBusinessAreas().size());
        assertEquals(Arrays.asList("ba-1", "Nanjing Road", 500, "Shopping", "BusinessArea"),
                place(loc.getBusinessAreas().get(0)));
        assertEquals("shopping", loc.getTags().get(0).getName());
        assertEquals("t-1", loc.getTags().get(0).getId());
        assertEquals(Arrays.asList("", "Park", 200, "Green", "Park"), place(loc.getNearbyPlaces().get(0)));
        assertEquals(Arrays.asList("", "Bare", 0, "", "Shop"), place(loc.getNearbyPlaces().get(1)));
        assertEquals(Arrays.asList("p-2", "Coffee", 301, "Cafe", "Store"), place(loc.getPlace()));
        assertEquals(Arrays.asList("p-1", "Plaza", 100, "Mall", "Mall"), place(loc.getMainScene()));
        assertEquals(Arrays.asList("p-2", "Coffee", 301, "Cafe", "Store"), place(loc.getSubScene()));
        assertEquals(place(loc.getSubScene()), place(loc.getScenario()));

        // a position timestamp of its own wins
        r.location.position.timestamp = 1650;
        bundle.putByteArray("BUNDLE_TRACK_BYTE_ARRAY", SerializableUtils.toSerializable(r));
        assertEquals(1650, new WzLocation(bundle).getTime());

        // an undecodable array leaves the defaults
        bundle.putByteArray("BUNDLE_TRACK_BYTE_ARRAY", new byte[] {1, 2, 3});
        WzLocation broken = new WzLocation(bundle);
        assertEquals("", broken.getId());
        assertEquals(0, broken.getLatitude(), 0);
        assertEquals("", broken.getCity());
        assertNull(broken.getTags());
        assertNull(broken.getSource());
        assertNull(broken.getBusinessAreas());
    }

    @Test
    public void trackResponseConstructorMapsMainIntoSubScene() throws Exception {
        TrackResponse r = response();
        r.location.main = r.location.place.parent;
        WzLocation loc = new WzLocation(r);
        assertEquals(31.23, loc.getLatitude(), 1e-9);
        assertEquals(121.47, loc.getLongitude(), 1e-9);
        assertEquals(25f, loc.getAccuracy(), 0);
        assertEquals(0.75f, loc.getConfidence(), 0);
        assertEquals(1700, loc.getTime());
        assertEquals(0f, loc.getBearing(), 0); // bearing and speed are not copied here
        assertEquals(0f, loc.getSpeed(), 0);
        assertEquals("wifi", loc.getSource());
        assertEquals("r-1", loc.getId());
        assertEquals("Shanghai", loc.getCity());
        assertEquals("Nanjing Road", loc.getBusinessAreas().get(0).getName());
        assertEquals("Park", loc.getNearbyPlaces().get(0).getName());
        assertEquals("p-1", loc.getSubScene().getId()); // main lands in subScene
        assertNull(loc.getMainScene());
        assertNull(loc.getPlace());
        assertNull(loc.getTags());
    }

    @Test
    public void parcelAndCloneKeepOnlyLocationFields() throws Exception {
        TrackResponse r = response();
        Bundle bundle = new Bundle();
        bundle.putByteArray("BUNDLE_TRACK_BYTE_ARRAY", SerializableUtils.toSerializable(r));
        WzLocation loc = new WzLocation(bundle);

        Parcel parcel = Parcel.obtain();
        loc.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WzLocation fromParcel = WzLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        for (WzLocation copy : Arrays.asList(fromParcel, loc.clone())) {
            assertEquals(31.23, copy.getLatitude(), 1e-9);
            assertEquals(121.47, copy.getLongitude(), 1e-9);
            assertEquals(25f, copy.getAccuracy(), 0);
            assertEquals(1700, copy.getTime());
            assertEquals("WZ", copy.getProvider());
            assertEquals("", copy.getId());
            assertEquals("", copy.getCity());
            assertEquals(0f, copy.getConfidence(), 0);
            assertNull(copy.getSource());
            assertNull(copy.getTags());
            assertNull(copy.getNearbyPlaces());
            assertNull(copy.getPlace());
        }
    }

    @Test
    public void exceptionMessages() {
        assertEquals("URL路径异常", new WzException(WzException.CANT_CAL_BACK).getErrorMessage());
        assertEquals("URL路径异常", new WzException(404).getErrorMessage());
        assertEquals("服务器异常", new WzException(WzException.SERVER_ERROR).getErrorMessage());
        assertEquals("服务器异常", new WzException(WzException.SERVER_GATWAY_ERROR).getErrorMessage());
        assertEquals("Wi-Fi未开启", new WzException(WzException.WIFI_NOT_TURN_ON).getErrorMessage());
        assertEquals("API rate limit exceeded", new WzException(429).getErrorMessage());
        assertEquals("没有定位权限。", new WzException(1001).getErrorMessage());
        assertEquals("定位时无网络无GPS信息", new WzException(2003).getErrorMessage());
        WzException unknown = new WzException(0);
        assertEquals("UnknownError", unknown.getErrorMessage());
        assertEquals(0, unknown.getErrorCode());
        assertEquals("UnknownError", new WzException(1015).getErrorMessage());
    }
}
