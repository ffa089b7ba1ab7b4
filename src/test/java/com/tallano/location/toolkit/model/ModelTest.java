/*
 * Checks how the response model classes parse JSON, how the service mode read from the
 * OptionHolder singleton splits a place into main and sub, how Address picks components by type,
 * BeaconInfo ordering and SensorData cloning, and how LocationInfo chooses Wi-Fi and cell
 * observations. RESPONSE is a full server answer written with single quotes, which the JSON parser
 * accepts, and WzLocationTest reuses it. Each test builds its own objects, and the one test that
 * changes the shared option puts a default back afterwards.
 */
package com.tallano.location.toolkit.model;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.tallano.location.toolkit.utils.OptionHolder;
import com.tallano.location.toolkit.wifi.DefaultWifiNetwork;
import com.tallano.location.toolkit.wifi.WifiNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /** A server answer; also used by WzLocationTest. */
    public static final String RESPONSE = "{'id':'r-1','location':{'timestamp':1700,"
            + "'position':{'source':'wifi','timestamp':1650,'point':{'longitude':'121.47','latitude':31.23,"
            + "'altitude':8},'accuracy':25,'confidence':0.75,'heading':90,'velocity':1.5},"
            + "'address':{'name':'Rd 300','components':[{'type':'City','name':'Shanghai','code':'310100'},"
            + "{'type':'Building','id':'b1','name':'Block A'},"
            + "{'type':'BoundingArea','id':'z1','name':'Zone','category':{'id':7,'name':'Z'}},"
            + "{'type':'poi.BusinessArea','id':'ba-1','name':'Nanjing Rd','categories':[{'id':500,'name':'Shop'}]}]},"
            + "'place':{'@type':'Store','id':'p-2','name':'Coffee','code':'c2','categories':[{'id':301,'name':'Cafe'}],"
            + "'parent':{'type':'Mall','id':'p-1','name':'Plaza','category':{'id':100,'name':'Mall'}}},"
            + "'nearbyPlaces':[{'name':'Park','type':'Park','categories':[{'id':200,'name':'Green'}],"
            + "'distance':{'line':1200.5}},'junk',{'name':'Bare','type':'Shop','distance':{}}]},"
            + "'tags':[{'id':'t-1','name':'shopping'}],"
            + "'events':[{'id':'e-1','name':'enter','type':'geofence','timestamp':5,'startTime':1,'endTime':9}]}";

    @Test
    public void trackResponsePositionAndPlaceParse() throws Exception {
        // The second argument does not become source; r.source comes out as the position's 'wifi'.
        TrackResponse r = new TrackResponse(new JSONObject(RESPONSE), "ignored");
        Position p = r.location.position;
        assertEquals(asList("r-1", "wifi", 1700L, 121.47, 31.23, 8.0, 1650L, 25.0, 0.75, 90.0, 1.5), asList(r.id,
                r.source, r.location.timestamp, p.point.longitude, p.point.latitude, p.point.altitude, p.timestamp,
                p.accuracy, p.confidence, p.heading, p.velocity)); // numeric strings accepted
        // Missing fields take defaults: altitude, velocity and accuracy 0, and heading -1.
        Position sparse = new Position(new JSONObject("{'point':{'longitude':1,'latitude':2}}"));
        assertEquals(asList(0.0, 0.0, -1.0, 0.0), asList(sparse.point.altitude, sparse.velocity, sparse.heading, sparse.accuracy));
        // A point without a longitude is dropped, and source and timestamp then stay at their
        // defaults even though the JSON has them.
        Position noPoint = new Position(new JSONObject("{'source':'cell','timestamp':5,'point':{'latitude':1}}"));
        assertEquals(asList(null, "", 0L), asList(noPoint.point, noPoint.source, noPoint.timestamp));

        Place place = r.location.place; // service mode 0
        assertNull(r.location.main);
        // Type comes from @type, and the category id from the first categories entry; the parent
        // uses a plain type and a single category object.
        assertEquals(asList("Store", 301, "Plaza", 100, null), asList(place.type, place.category.id, // @type, categories
                place.parent.name, place.parent.category.id, place.parent.parent));
        // A category with id 0 is treated as no category.
        assertNull(new Place(new JSONObject("{'name':'x','category':{'id':0}}")).category);
        List<NearbyPlace> nearby = r.location.nearbyPlaces; // the non-object entry is skipped
        // Distance is read from distance.line, so the empty distance object gives NaN.
        assertEquals(asList(2, 1200.5, "Green", Double.NaN), asList(nearby.size(), nearby.get(0).distance,
                nearby.get(0).categories.get(0).name, nearby.get(1).distance)); // NaN: distance without line
        Event e = r.events.get(0);
        assertEquals(asList("shopping", "e-1", "enter", "geofence", 5L, 1L, 9L),
                asList(r.tags.get(0).name, e.id, e.name, e.type, e.timestamp, e.startTime, e.endTime));
        // An empty nearbyPlaces array gives null rather than an empty list, and with no position
        // both position and source stay null.
        TrackResponse bare = new TrackResponse(new JSONObject("{'location':{'nearbyPlaces':[]}}"), null);
        assertEquals(asList(null, null, null), asList(bare.location.position, bare.source, bare.location.nearbyPlaces));

        LocationOption mode1 = new LocationOption();
        mode1.serviceMode = 1;
        // OptionHolder is a singleton, so the finally block puts a default option back for other
        // tests.
        OptionHolder.getInstance().setOption(mode1);
        try { // parent becomes main and the place sub; a parentless place is main alone
            TrackResponse scene = new TrackResponse(new JSONObject(RESPONSE), null);
            // A place without a parent becomes main, and sub stays null.
            TrackResponse top = new TrackResponse(new JSONObject("{'location':{'place':{'id':'p-1'}}}"), null);
            assertEquals(asList("p-1", "p-2", null, "p-1", null), asList(scene.location.main.id,
                    scene.location.sub.id, scene.location.place, top.location.main.id, top.location.sub));
        } finally {
            OptionHolder.getInstance().setOption(new LocationOption());
        }
    }

    @Test
    public void addressReadsComponentsByTypeSuffix() throws Exception {
        Address a = new Address(new JSONObject("{'name':'n','components':[{'type':'Country','name':'China',"
                + "'code':'CN'},{'type':'a.b.City','name':'SH','code':'3101'},{'type':'x/District','name':'HP'},"
                + "{'type':'a.SubCity','name':'no'},{'@type':'Road','name':'Rd'},{'type':'Floor','name':'2F'},"
                + "{'type':'BusinessArea','name':'Bund'}],'context':[{'type':'Province','name':'ctx'}]}"));
        // a.b.City and x/District are matched by the part after the dot or slash. a.SubCity does
        // not replace SH, and Road read through @type fills street. Province stays empty even
        // though context has one.
        assertEquals(asList("n", "China", "CN", "SH", "3101", "HP", "", "Rd", "2F", ""), asList(a.name, a.country,
                a.countryCode, a.city, a.cityCode, a.district, a.districtCode, a.street, a.floor, a.province));
        // A BusinessArea component also lands in businessAreas, with category id 0 when it has no
        // category.
        assertEquals(asList("Bund", 0), asList(a.businessAreas.get(0).name, a.businessAreas.get(0).category.id));
        // With no City component, city is taken from context.
        Address fallback = new Address(new JSONObject("{'components':[],'context':[{'type':'City','name':'HZ'}]}"));
        assertEquals("HZ", fallback.city);
        // Without components, businessAreas stays null.
        assertNull(new Address(new JSONObject("{'name':'x'}")).businessAreas);
    }

    @Test
    public void beaconsSortByTimeAndSensorDataCopiesWithoutValues() {
        BeaconInfo early = new BeaconInfo(), late = new BeaconInfo(), same = new BeaconInfo();
        early.timeStamp = 1;
        late.timeStamp = same.timeStamp = 5;
        // compareTo orders by timeStamp, ascending, and returns 0 for equal times in both
        // directions.
        assertEquals(asList(-1, 1, 0, 0), asList(early.compareTo(late), late.compareTo(early),
                late.compareTo(same), same.compareTo(late)));
        SensorData empty = new SensorData();
        empty.name = "gyroscope";
        // A SensorData whose values were never set still clones, and the clone keeps the name.
        assertEquals("gyroscope", empty.clone().name); // no values to copy
    }

    @Test
    public void locationInfoSelectsWifiAndCells() {
        Vector<WifiNetwork> scan = new Vector<>();
        int[] levels = {-80, -40, -60, -90, -70};
        // The third argument becomes timeStamp (100 + i). By level, m1 is strongest, then m2, m4,
        // m0 and m3.
        for (int i = 0; i < levels.length; i++) scan.add(new DefaultWifiNetwork("m" + i, levels[i], 100 + i, "s", 1));
        for (String connected : asList("", "m2")) {
            List<String> kept = new ArrayList<>();
            // The cap of 3 keeps m1, m2 and m4. When m2 is the connected AP it is already among
            // them, so it is flagged rather than added twice.
            for (WifiObservation o : new LocationInfo(null, scan, null, 3, connected, false).wifiObservations) {
                kept.add(o.macAddress + (o.isConnected ? "*" : "") + o.signalStrength + "@" + o.timeStamp);
            }
            // strongest first, capped at 3, absolute signal, the connected AP flagged
            assertEquals(asList("m140@101", "m2" + (connected.isEmpty() ? "" : "*") + "60@102", "m470@104"), kept);
        }
        // past the cap only the connected AP is added
        List<String> kept = new ArrayList<>();
        // With a cap of 2 and m0 connected but outside the top two, m0 is appended after m1 and
        // m2.
        for (WifiObservation o : new LocationInfo(null, scan, null, 2, "m0", false).wifiObservations) {
            kept.add(o.macAddress + (o.isConnected ? "*" : ""));
        }
        assertEquals(asList("m1", "m2", "m0*"), kept);
        Cellular serving = new Cellular();
        serving.radioType = "lte";
        serving.cid = 10001;
        serving.signalStrength = -85;
        // An empty scan gives null wifiObservations rather than an empty list. The serving cell is
        // marked connected with its signal turned positive, and the blank Cellular is not
        // connected.
        LocationInfo info = new LocationInfo(null, new Vector<>(), asList(serving, new Cellular()), 10, null, false);
        CellObservation first = info.cellObservations.get(0);
        assertEquals(asList(null, null, true, 85, 10001L, "lte", false), asList(info.gnss, info.wifiObservations,
                first.connected, first.signalStrength, first.cid, first.radioType, info.cellObservations.get(1).connected));
    }
}
