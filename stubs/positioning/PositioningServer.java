/*
 * A small stand-in for the positioning service that the SDK posts tracks to.
 * It is used by the tests and the example only; it is not part of the SDK.
 *
 * It computes real answers from the posted track and the data file
 * /positioning/positioning-data.json: a GNSS point, else a signal-weighted
 * centroid of the known Wi-Fi/Bluetooth emitters heard, else a known cell, else
 * the passive fix (another app's location) that the track carries.
 * The position is then matched against the places of the data file.
 */
package positioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PositioningServer {

    public static final String TRACE_PATH = "/positioning/trace/v1/tracks";
    public static final String SCENE_PATH = "/positioning/scenario/v1/scenarios";
    public static final String REPORT_PATH = "/report";

    private static final String DATA_RESOURCE = "/positioning/positioning-data.json";
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final int MAX_NEARBY = 5;
    private static final List<String> ADDRESS_ORDER = Arrays.asList("Country", "Province", "City",
            "District", "Road", "HouseNumber", "Building", "Floor");
    private static final List<String> REGION_TYPES = ADDRESS_ORDER.subList(0, 4);

    /** One request as the server received it. */
    public static class Received {
        public final String path;
        public final String query;
        /** The decoded request body text. */
        public final String body;
        /** The answer sent back to a positioning request, once sent. */
        public volatile String answer;

        Received(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + "?" + query + " " + body;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<Received> received = new ArrayList<>();

    private PositioningServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static PositioningServer start(int port) throws IOException {
        JSONObject data;
        try (InputStream in = PositioningServer.class.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                throw new IOException("missing resource " + DATA_RESOURCE);
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad data file " + DATA_RESOURCE, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PositioningServer ps = new PositioningServer(http, data);
        http.createContext(TRACE_PATH, ps::handlePositioning);
        http.createContext(SCENE_PATH, ps::handlePositioning);
        http.createContext(REPORT_PATH, ps::handleReport);
        http.start();
        return ps;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    public void stop() {
        server.stop(0);
    }

    // ---- HTTP handlers ----

    private Received record(HttpExchange ex) throws IOException {
        Received request = new Received(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), readBody(ex));
        synchronized (received) {
            received.add(request);
        }
        return request;
    }

    private void handleReport(HttpExchange ex) throws IOException {
        try {
            record(ex);
            send(ex, 200, "{}");
        } finally {
            ex.close();
        }
    }

    private void handlePositioning(HttpExchange ex) throws IOException {
        try {
            Received request = record(ex);
            String answer;
            try {
                Set<String> fields = parseFields(ex.getRequestURI().getRawQuery());
                answer = answer(new JSONObject(request.body), fields).toString();
            } catch (JSONException e) {
                send(ex, 400, "{\"error\":\"body is not a JSON track\"}");
                return;
            }
            request.answer = answer;
            send(ex, 200, answer);
        } catch (RuntimeException e) {
            send(ex, 500, "{\"error\":\"internal\"}");
        } finally {
            ex.close();
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        InputStream in = ex.getRequestBody();
        if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The requested parts; an empty set means all parts. */
    private static Set<String> parseFields(String rawQuery) {
        Set<String> fields = new HashSet<>();
        if (rawQuery == null) {
            return fields;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("fields")) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                for (String f : value.split(",")) {
                    if (!f.trim().isEmpty()) {
                        fields.add(f.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        return fields;
    }

    // ---- Computing the answer ----

    private JSONObject answer(JSONObject track, Set<String> fields) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject loc = track.optJSONObject("location");
        JSONObject location = new JSONObject().put("timestamp", now);
        JSONObject result = new JSONObject().put("id", track.opt("id")).put("location", location);
        JSONObject position = loc == null ? null : locate(loc);
        if (position == null) {
            return result;
        }
        double lat = position.getDouble("lat");
        double lon = position.getDouble("lon");
        location.put("position", new JSONObject()
                .put("source", position.getString("source"))
                .put("timestamp", now)
                .put("accuracy", round1(position.getDouble("accuracy")))
                .put("confidence", position.getDouble("confidence"))
                .put("spatialReference", "wgs84")
                .put("point", new JSONObject().put("longitude", lon).put("latitude", lat)
                        .put("altitude", position.optDouble("altitude", 0))));

        // The smallest place containing the position, and the nearest top-level place.
        JSONArray places = data.getJSONArray("places");
        JSONObject inside = null;
        List<Nearby> nearby = new ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double distance = distanceTo(p, lat, lon);
            boolean contains = distance <= p.getDouble("radius");
            if (contains && (inside == null || p.getDouble("radius") < inside.getDouble("radius"))) {
                inside = p;
            }
            if (!contains && parentOf(p) == null) {
                nearby.add(new Nearby(p, distance));
            }
        }
        nearby.sort((a, b) -> Double.compare(a.distance, b.distance));

        boolean all = fields.isEmpty();
        if (all || fields.contains("address")) {
            JSONObject address = inside != null ? address(inside, false)
                    : nearby.isEmpty() ? null : address(nearby.get(0).place, true);
            if (address != null) {
                location.put("address", address);
            }
        }
        if (all || fields.contains("scenario")) {
            if (inside != null) {
                location.put("place", placeJson(inside));
            }
            JSONArray list = new JSONArray();
            for (Nearby n : nearby.subList(0, Math.min(MAX_NEARBY, nearby.size()))) {
                list.put(new JSONObject().put("name", n.place.getString("name"))
                        .put("type", n.place.getString("type"))
                        .put("categories", new JSONArray().put(n.place.getJSONObject("category")))
                        .put("distance", new JSONObject().put("line", round1(n.distance))));
            }
            if (list.length() > 0) {
                location.put("nearbyPlaces", list);
            }
        }
        if ((all || fields.contains("tag")) && inside != null) {
            Map<String, JSONObject> tags = new LinkedHashMap<>();
            for (JSONObject p = inside; p != null; p = parentOf(p)) {
                JSONArray t = p.optJSONArray("tags");
                for (int i = 0; t != null && i < t.length(); i++) {
                    tags.putIfAbsent(t.getJSONObject(i).getString("id"), t.getJSONObject(i));
                }
            }
            if (!tags.isEmpty()) {
                result.put("tags", new JSONArray(tags.values()));
            }
        }
        return result;
    }

    private record Nearby(JSONObject place, double distance) {
    }

    /** Returns {lat, lon, altitude, source, accuracy, confidence}, or null when nothing is known. */
    private JSONObject locate(JSONObject loc) throws JSONException {
        JSONObject gnss = loc.optJSONObject("gnss");
        JSONObject point = gnss == null ? null : gnss.optJSONObject("point");
        if (point != null) {
            return new JSONObject().put("lat", point.getDouble("latitude"))
                    .put("lon", point.getDouble("longitude"))
                    .put("altitude", point.optDouble("altitude", 0)).put("source", "gnss")
                    .put("accuracy", gnss.optDouble("accuracy", 0)).put("confidence", 0.9);
        }

        // Signal-weighted centroid of the known emitters heard: weight = 10^(-dBm/20).
        List<double[]> heard = new ArrayList<>(); // {lat, lon, weight}
        for (String key : new String[] {"wifis", "bluetooths"}) {
            JSONArray scans = loc.optJSONArray(key);
            for (int i = 0; scans != null && i < scans.length(); i++) {
                JSONObject scan = scans.getJSONObject(i);
                JSONObject emitter = findEmitter(scan.optString("macAddress", ""));
                if (emitter != null) {
                    double strength = Math.abs(scan.optDouble("signalStrength", 100));
                    heard.add(new double[] {emitter.getDouble("lat"), emitter.getDouble("lon"),
                            Math.pow(10, -strength / 20)});
                }
            }
        }
        if (!heard.isEmpty()) {
            double sum = 0, lat = 0, lon = 0;
            for (double[] h : heard) {
                sum += h[2];
                lat += h[0] * h[2];
                lon += h[1] * h[2];
            }
            lat /= sum;
            lon /= sum;
            double spread = 0;
            for (double[] h : heard) {
                spread += haversine(lat, lon, h[0], h[1]) * h[2];
            }
            return new JSONObject().put("lat", lat).put("lon", lon).put("source", "wifi")
                    .put("accuracy", Math.max(10, spread / sum)).put("confidence", 0.8);
        }

        // A known cell, preferring the connected one.
        JSONArray cells = loc.optJSONArray("cellulars");
        JSONObject best = null;
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject scan = cells.getJSONObject(i);
            JSONObject cell = findCell(scan);
            if (cell != null && (best == null || scan.optBoolean("connected"))) {
                best = cell;
                if (scan.optBoolean("connected")) {
                    break;
                }
            }
        }
        if (best != null) {
            return new JSONObject().put("lat", best.getDouble("lat")).put("lon", best.getDouble("lon"))
                    .put("source", "cell").put("accuracy", best.getDouble("radius")).put("confidence", 0.5);
        }

        // Another app's fix, as the device heard it passively.
        JSONObject passive = loc.optJSONObject("passive");
        point = passive == null ? null : passive.optJSONObject("point");
        if (point != null) {
            return new JSONObject().put("lat", point.getDouble("latitude"))
                    .put("lon", point.getDouble("longitude"))
                    .put("altitude", point.optDouble("altitude", 0)).put("source", "passive")
                    .put("accuracy", 100).put("confidence", 0.3);
        }
        return null;
    }

    private JSONObject findEmitter(String mac) throws JSONException {
        JSONArray emitters = data.getJSONArray("emitters");
        for (int i = 0; i < emitters.length(); i++) {
            if (emitters.getJSONObject(i).getString("mac").equalsIgnoreCase(mac.trim())) {
                return emitters.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findCell(JSONObject scan) throws JSONException {
        JSONArray cells = data.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            boolean same = c.getString("radioType").equalsIgnoreCase(scan.optString("radioType", ""));
            for (String key : new String[] {"mcc", "mnc", "lac", "cid"}) {
                same &= c.getLong(key) == scan.optLong(key, -1);
            }
            if (same) {
                return c;
            }
        }
        return null;
    }

    // ---- Places ----

    private JSONObject parentOf(JSONObject place) throws JSONException {
        String parentId = place.isNull("parent") ? null : place.optString("parent", null);
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; parentId != null && i < places.length(); i++) {
            if (places.getJSONObject(i).getString("id").equals(parentId)) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject placeJson(JSONObject p) throws JSONException {
        JSONObject json = new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                .put("type", p.getString("type")).put("category", p.getJSONObject("category"));
        JSONObject parent = parentOf(p);
        if (parent != null) {
            json.put("parent", placeJson(parent));
        }
        return json;
    }

    /** The place's address parts merged over its parents'; only the region parts when regionOnly. */
    private JSONObject address(JSONObject place, boolean regionOnly) throws JSONException {
        Map<String, JSONObject> parts = new LinkedHashMap<>();
        List<JSONObject> areas = new ArrayList<>();
        List<JSONObject> chain = new ArrayList<>();
        for (JSONObject p = place; p != null; p = parentOf(p)) {
            chain.add(p);
        }
        Collections.reverse(chain); // outermost first, so the place's own parts win
        for (JSONObject p : chain) {
            JSONArray own = p.optJSONArray("address");
            for (int i = 0; own != null && i < own.length(); i++) {
                JSONObject part = own.getJSONObject(i);
                if (!regionOnly || REGION_TYPES.contains(part.getString("type"))) {
                    parts.put(part.getString("type"), part);
                }
            }
            JSONArray ba = p.optJSONArray("businessAreas");
            for (int i = 0; !regionOnly && ba != null && i < ba.length(); i++) {
                areas.add(ba.getJSONObject(i));
            }
        }
        if (parts.isEmpty() && areas.isEmpty()) {
            return null;
        }
        JSONArray components = new JSONArray();
        StringBuilder name = new StringBuilder();
        String last = null;
        for (String type : ADDRESS_ORDER) {
            JSONObject part = parts.get(type);
            if (part == null) {
                continue;
            }
            components.put(new JSONObject(part.toString()));
            String text = part.getString("name");
            if (!text.equals(last)) { // "Shanghai, Shanghai" reads as "Shanghai"
                name.append(name.length() > 0 ? ", " : "").append(text);
            }
            last = text;
        }
        for (JSONObject area : areas) {
            components.put(new JSONObject(area.toString()).put("type", "BusinessArea"));
        }
        return new JSONObject().put("name", name.toString())
                .put("description", "near " + place.getString("name")).put("components", components);
    }

    // ---- Geometry ----

    private static double distanceTo(JSONObject p, double lat, double lon) throws JSONException {
        return haversine(lat, lon, p.getDouble("lat"), p.getDouble("lon"));
    }

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }
}
