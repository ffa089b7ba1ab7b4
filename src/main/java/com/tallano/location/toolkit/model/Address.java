/*
 * Holds a structured address parsed from a JSON object whose "components" array, or failing that
 * its "context" array, lists typed parts. AddressContext parses each part, and the part's type
 * routes it into the text fields, codes or Place values. makeJSONObject rebuilds a smaller JSON
 * with a "context" array from the non-empty administrative and street fields only.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address implements MakeJSONObject, Serializable {
    /**
     * Text fields default to empty strings so makePlaces and callers can test them with
     * TextUtils.isEmpty.
     */
    public String name = "";
    public String description = "";


    public String country = "";
    public String countryCode = "";
    public String floor = "";
    public String room = "";
    public String province = "";
    public String provinceCode = "";
    public String city = "";
    public String cityCode = "";
    public String district = "";
    public String districtCode = "";
    public String township = "";
    public String street = "";
    public String houseNumber = "";
    public String postCode = "";
    /**
     * Null unless the parsed array was non-empty; then holds every BusinessArea part in array
     * order.
     */
    public List<Place> businessAreas;
    public Place boundingArea;
    public Place building;

    public Address() {
    }

    public Address(JSONObject jsonAddress) {
        // A null JSON object leaves every field at its default.
        if (jsonAddress == null) {
            return;
        }
        name = jsonAddress.optString("name");
        description = jsonAddress.optString("description");
        JSONArray placesJson = jsonAddress.optJSONArray("components");
        if (placesJson == null || placesJson.length() == 0) {
            // "context" is used only when "components" is missing or empty; the two arrays are
            // never merged.
            placesJson = jsonAddress.optJSONArray("context");
        }
        if (placesJson != null && placesJson.length() > 0) {
            businessAreas = new ArrayList<>();
            for (int i = 0; i < placesJson.length(); i++) {
                // A null entry gives an AddressContext with a null type, which compareType
                // rejects, so the entry is skipped.
                JSONObject placeJson = (JSONObject) placesJson.opt(i);
                AddressContext place = new AddressContext(placeJson);
                // Each part takes one branch; a later part of the same type overwrites the earlier
                // value, except BusinessArea parts, which accumulate.
                if (compareType("Province", place.type)) {
                    province = place.name;
                    // A part without a code keeps the earlier code, so the name and the code can
                    // come from different parts.
                    if (!TextUtils.isEmpty(place.code)) {
                        provinceCode = place.code;
                    }
                } else if (compareType("City", place.type)) {
                    city = place.name;
                    if (!TextUtils.isEmpty(place.code)) {
                        cityCode = place.code;
                    }
                } else if (compareType("District", place.type)) {
                    district = place.name;
                    if (!TextUtils.isEmpty(place.code)) {
                        districtCode = place.code;
                    }
                } else if (compareType("Township", place.type)) {
                    township = place.name;
                } else if (compareType("Road", place.type)) {
                    street = place.name;
                } else if (compareType("HouseNumber", place.type)) {
                    houseNumber = place.name;
                } else if (compareType("Country", place.type)) {
                    country = place.name;
                    if (!TextUtils.isEmpty(place.code)) {
                        countryCode = place.code;
                    }
                } else if (compareType("BusinessArea", place.type)) {
                    // A missing category becomes id 0 and an empty name in the Place.
                    businessAreas.add(new Place(place.id, place.name, place.type, place.category == null ? 0 : place.category.id, place.category == null ? "" : place.category.name));
                } else if (compareType("BoundingArea", place.type)) {
                    boundingArea = new Place(place.id, place.name, place.type, place.category == null ? 0 : place.category.id, place.category == null ? "" : place.category.name);
                } else if (compareType("Floor", place.type)) {
                    floor = place.name;
                } else if (compareType("Room", place.type)) {
                    room = place.name;
                } else if (compareType("Building", place.type)) {
                    building = new Place(place.id, place.name, place.type, place.category == null ? 0 : place.category.id, place.category == null ? "" : place.category.name);
                }
            }
        }
    }

    /**
     * Matches exactly or as the last segment after a dot or slash: "admin.City" and "poi/City"
     * match City, "SubCity" does not. Empty or null on either side never matches.
     */
    private boolean compareType(String poiType, String placeType) {
        if (TextUtils.isEmpty(placeType) || TextUtils.isEmpty(poiType)) {
            return false;
        }
        return placeType.equals(poiType) || placeType.endsWith("." + poiType) ||
                placeType.endsWith("/" + poiType);
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            json.putOpt("description", description);

            // Codes, floor, room, business areas, bounding area and building are not written, so
            // parsing this output back loses them.
            List<AddressContext> placesJson = makePlaces();
            if (placesJson != null && placesJson.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (AddressContext placeJson : placesJson) {
                    jsonArray.put(placeJson.makeJSONObject());
                }
                // Written under "context", which the parsing constructor reads when "components"
                // is missing.
                json.putOpt("context", jsonArray);
            }
        } catch (JSONException e) {

        }
        return json;
    }

    /**
     * Order is fixed from country down to house number, using the same type strings the parser
     * matches.
     */
    private List<AddressContext> makePlaces() {
        List<AddressContext> list = new ArrayList<>();
        if (!TextUtils.isEmpty(country)) {
            list.add(new AddressContext("Country", country));
        }
        if (!TextUtils.isEmpty(province)) {
            list.add(new AddressContext("Province", province));
        }
        if (!TextUtils.isEmpty(city)) {
            list.add(new AddressContext("City", city));
        }
        if (!TextUtils.isEmpty(district)) {
            list.add(new AddressContext("District", district));
        }
        if (!TextUtils.isEmpty(township)) {
            list.add(new AddressContext("Township", township));
        }
        if (!TextUtils.isEmpty(street)) {
            list.add(new AddressContext("Road", street));
        }
        if (!TextUtils.isEmpty(houseNumber)) {
            list.add(new AddressContext("HouseNumber", houseNumber));
        }
        return list;
    }
}
