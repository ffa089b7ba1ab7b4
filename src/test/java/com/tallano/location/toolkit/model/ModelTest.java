package com.tallano.location.toolkit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallano.location.toolkit.utils.OptionHolder;
import com.tallano.location.toolkit.wifi.DefaultWifiNetwork;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    static final String PLACE = "{'@type':'Store','id':'p-2','name':'Lantern Coffee','code':'c2',"
            + "'categories':[{'id':301,'name':'Coffee'}],"
            + "'parent':{'type':'Mall','id':'p-1','name':'Riverside Plaza','category':{'id':100,'name':'Mall'}}}";
    static final String RESPONSE = "{'id':'r-1','location':{'timestamp':1700,"
            + "'position':{'source':'wifi','timestamp':1650,'point':{'longitude':'121.47','latitude':31.23},"
            + "'accuracy':25.5,'heading':90,'hasGnss':true},"
            + "'address':{'name':'Nanjing Rd 300','components':[{'type':'City','name':'Shanghai','code':'310100'}]},"
            + "'place':" + PLACE + ","
            + "'nearbyPlaces':[{'name':'Park','type':'Park','categories':[{'id':200,'name':'Green'}],"
            + "'distance':{'line':1200.5}},'junk',{'name':'NoLine','distance':{}}]},"
            + "'tags':[{'id':'t-1','name':'shopping'}],"
            + "'events':[{'id':'e-1','name':'enter','type':'geofence','timestamp':5,'startTime':1,'endTime':9}]}";

    @Test
    public void trackResponsePositionAndPlaceParse() throws Exception {
        TrackResponse r = new TrackResponse(new JSONObject(RESPONSE), "ignored");
        assertEquals("r-1", r.id);
        assertEquals("wifi", r.source);
        assertEquals(1700, r.location.timestamp);
        Position p = r.location.position;
        assertEquals(121.47, p.point.longitude, 1e-9); // numeric strings accepted
        assertEquals(31.23, p.point.latitude, 1e-9);
        assertEquals(0, p.point.altitude, 0);
        assertEquals(1650, p.timestamp);
        assertEquals(25.5, p.accuracy, 0);
        assertEquals(90, p.heading, 0);
        assertEquals(0, p.velocity, 0);
        assertTrue(Double.isNaN(p.confidence));
        assertTrue(p.hasGnss);
        assertEquals("Shanghai", r.location.address.city);

        // service mode 0: the place stays a place, its parent parsed into Place.parent
        Place place = r.location.place;
        assertNull(r.location.main);
        assertEquals("Store", place.type); // from "@type"
        assertEquals(301, place.category.id); // from "categories"
        assertEquals("c2", place.code);
        assertEquals("Riverside Plaza", place.parent.name);
        assertEquals(100, place.parent.category.id);
        assertNull(place.parent.parent);
        assertNull(new Place(new JSONObject("{'name':'x','category':{'id':0}}")).category);

        assertEquals(2, r.location.nearbyPlaces.size()); // the non-object entry is skipped
        NearbyPlace np = r.location.nearbyPlaces.get(0);
        assertEquals(1200.5, np.distance, 0);
        assertEquals("Green", np.categories.get(0).name);
        assertTrue(Double.isNaN(r.location.nearbyPlaces.get(1).distance));
        assertEquals("shopping", r.tags.get(0).name);
        Event e = r.events.get(0);
        assertEquals(Arrays.asList("e-1", "enter", "geofence"), Arrays.asList(e.id, e.name, e.type));
        assertEquals(Arrays.asList(5L, 1L, 9L), Arrays.asList(e.timestamp, e.startTime, e.endTime));

        // no point: Position keeps every default
        Position empty = new Position(new JSONObject("{'source':'cell','timestamp':5,'point':{'latitude':1}}"));
        assertNull(empty.point);
        assertEquals("", empty.source);
        assertEquals(0, empty.timestamp);
        TrackResponse bare = new TrackResponse(new JSONObject("{'id':'b','location':{'nearbyPlaces':[]}}"), null);
        assertNull(bare.location.position);
        assertNull(bare.source);
        assertNull(bare.location.nearbyPlaces);
        assertNull(bare.tags);

        // service mode 1: parent becomes main, the place sub; a parentless place is main alone
        LocationOption mode1 = new LocationOption();
        mode1.serviceMode = 1;
        OptionHolder.getInstance().setOption(mode1);
        try {
            TrackResponse scene = new TrackResponse(new JSONObject(RESPONSE), null);
            assertEquals("p-1", scene.location.main.id);
            assertEquals("p-2", scene.location.sub.id);
            assertNull(scene.location.place);
            TrackResponse top = new TrackResponse(new JSONObject(
                    "{'location':{'place':{'id':'p-1','name':'Mall'}}}"), null);
            assertEquals("p-1", top.location.main.id);
            assertNull(top.location.sub);
        } finally {
            OptionHolder.getInstance().setOption(new LocationOption());
        }
    }

    @Test
    public void addressReadsComponentsByTypeSuffix() throws Exception {
        Address a = new Address(new JSONObject("{'name':'n','description':'d','components':["
                + "{'type':'Country','name':'China','code':'CN'},"
                + "{'type':'geo.admin.Province','name':'Shanghai','code':'310000'},"
                + "{'type':'a.b.City','name':'Shanghai City','code':'310100'},"
                + "{'type':'x/District','name':'Huangpu'},"
                + "{'type':'a.SubCity','name':'ignored'},"
                + "{'@type':'Road','name':'Nanjing East Road'},"
                + "{'type':'HouseNumber','name':'300'},{'type':'Township','name':'T'},"
                + "{'type':'Floor','name':'2F'},{'type':'Room','name':'201'},"
                + "{'type':'Building','id':'b1','name':'Block A'},"
                + "{'type':'BoundingArea','id':'ba','name':'Zone','category':{'id':7,'name':'Z'}},"
                + "{'type':'poi.BusinessArea','id':'ba-1','name':'Nanjing Road','categories':[{'id':500,'name':'Shopping'}]},"
                + "{'type':'BusinessArea','id':'ba-2','name':'Bund'}],"
                + "'context':[{'type':'City','name':'from context'}]}"));
        assertEquals("n", a.name);
        assertEquals("d", a.description);
        assertEquals(Arrays.asList("China", "CN", "Shanghai", "310000", "Shanghai City", "310100"),
                Arrays.asList(a.country, a.countryCode, a.province, a.provinceCode, a.city, a.cityCode));
        assertEquals("Huangpu", a.district);
        assertEquals("", a.districtCode); // no code: default kept
        assertEquals(Arrays.asList("Nanjing East Road", "300", "T", "2F", "201"),
                Arrays.asList(a.street, a.houseNumber, a.township, a.floor, a.room));
        assertEquals("Block A", a.building.name);
        assertEquals(7, a.boundingArea.category.id);
        assertEquals(2, a.businessAreas.size());
        assertEquals(500, a.businessAreas.get(0).category.id);
        assertEquals("Shopping", a.businessAreas.get(0).category.name);
        assertEquals("poi.BusinessArea", a.businessAreas.get(0).type);
        assertEquals(0, a.businessAreas.get(1).category.id);

        // empty components: the context list is read instead
        Address fallback = new Address(new JSONObject(
                "{'components':[],'context':[{'type':'City','name':'Hangzhou','code':'330100'}]}"));
        assertEquals("Hangzhou", fallback.city);
        assertEquals("330100", fallback.cityCode);
        assertNull(new Address(new JSONObject("{'name':'x'}")).businessAreas);
    }

    private static Vector<WifiNetwork> scan(int... levels) {
        Vector<WifiNetwork> v = new Vector<>();
        for (int i = 0; i < levels.length; i++) {
            v.add(new DefaultWifiNetwork("m" + i, levels[i], 100 + i, "s" + i, 2412));
        }
        return v;
    }

    private static List<String> macs(LocationInfo info) {
        Vector<String> out = new Vector<>();
        for (WifiObservation o : info.wifiObservations) out.add(o.macAddress);
        return out;
    }

    @Test
    public void locationInfoSelectsWifiAndCells() {
        // strongest first, capped at maxWifi, signal as absolute value
        LocationInfo info = new LocationInfo(null, scan(-80, -40, -60, -90, -70), null, 3, "", false);
        assertEquals(Arrays.asList("m1", "m2", "m4"), macs(info));
        assertEquals(40, info.wifiObservations.get(0).signalStrength);
        assertEquals(101, info.wifiObservations.get(0).timeStamp);
        assertEquals("s1", info.wifiObservations.get(0).ssid);
        assertNull(info.gnss);
        assertNull(info.cellObservations);

        // the connected AP inside the cap is flagged
        info = new LocationInfo(null, scan(-80, -40, -60, -90, -70), null, 3, "m2", false);
        assertEquals(Arrays.asList("m1", "m2", "m4"), macs(info));
        assertFalse(info.wifiObservations.get(0).isConnected);
        assertTrue(info.wifiObservations.get(1).isConnected);

        Cellular serving = new Cellular();
        serving.radioType = "lte";
        serving.mcc = 460;
        serving.mnc = 1;
        serving.lac = 6100;
        serving.cid = 10001;
        serving.signalStrength = -85;
        Cellular neighbour = new Cellular();
        neighbour.radioType = "gsm";
        neighbour.cid = 7;
        info = new LocationInfo(null, new Vector<>(), Arrays.asList(serving, neighbour), 10, null, false);
        assertNull(info.wifiObservations);
        assertEquals(2, info.cellObservations.size());
        CellObservation first = info.cellObservations.get(0);
        assertTrue(first.connected);
        assertFalse(info.cellObservations.get(1).connected);
        assertEquals(85, first.signalStrength);
        assertEquals(Arrays.asList(460L, 1L, 6100L, 10001L), Arrays.asList(first.mcc, first.mnc, first.lac, first.cid));
        assertEquals("lte", first.radioType);
        assertEquals(7, info.cellObservations.get(1).cid);
    }
}
