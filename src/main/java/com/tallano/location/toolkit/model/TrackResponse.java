/*
 * Builds a track result from a JSON object and turns it back into JSON. The JSON constructor fills
 * id, location, tags and events from keys of the same names. It takes source from
 * location.position. Depending on the global service mode read through OptionHolder, it either
 * splits the place into main and sub or keeps it whole. Missing or empty parts leave their fields
 * null, and makeJSONObject emits only the fields that are set, with source at the top level rather
 * than under position.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;
import com.tallano.location.toolkit.utils.OptionHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackResponse implements MakeJSONObject, Serializable {
    public String id;
    public String source;
    /**
     * Null, not an empty list, when the JSON has no tags array or the array is empty; events
     * follows the same rule.
     */
    public List<Tag> tags;
    public List<Event> events;
    // In service mode 1, level 1 place is main (the parent), level 2 place is sub
    public LocationResponse location;

    /**
     * Leaves source, tags, events and location null, so makeJSONObject on such an instance carries
     * only id.
     */
    public TrackResponse(String id) {
        this.id = id;
    }

    public TrackResponse(JSONObject json, String source) {
        // A null json leaves every field null, including id.
        if (json == null) return;

        this.id = json.optString("id");

        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            this.location = new LocationResponse();
            JSONObject address = location.optJSONObject("address");
            if (address != null) {
                this.location.address = new Address(address);
            }
            // optLong yields 0 when timestamp is missing or not numeric.
            this.location.timestamp = location.optLong("timestamp");

            JSONObject position = location.optJSONObject("position");
            if (position != null) {
                this.location.position = new Position(position);

                // This is the only place source is filled, so a location without a position
                // object, or no location at all, leaves it null.
                this.source = position.optString("source");
            }

            JSONObject place = location.optJSONObject("place");
            if (place != null) {
                Place parsedPlace = new Place(place);

                // The mode is read at parse time, not stored. For example, in mode 1 a place with
                // parent P gives main = P and sub = the place, while a place without a parent
                // becomes main alone. Any other mode stores it unsplit in place.
                if (OptionHolder.getInstance().getOption().serviceMode == 1) {
                    if (parsedPlace.parent != null) {
                        this.location.main = parsedPlace.parent;
                        this.location.sub = parsedPlace;
                    } else {
                        this.location.main = parsedPlace;
                        this.location.sub = null;
                    }
                } else {
                    this.location.place = parsedPlace;
                }
            }

            JSONArray nearbyPlaces = location.optJSONArray("nearbyPlaces");
            // An empty array leaves nearbyPlaces null rather than an empty list.
            if (nearbyPlaces != null && nearbyPlaces.length() > 0) {
                this.location.nearbyPlaces = new ArrayList<NearbyPlace>();
                for (int i = 0; i < nearbyPlaces.length(); i++) {
                    // The try covers one element at a time. A non-object entry, or a non-object
                    // category inside it, throws ClassCastException and drops only that nearby
                    // place while the loop goes on.
                    try {
                        JSONObject nearbyPlace = (JSONObject) nearbyPlaces.opt(i);
                        if (nearbyPlace != null) {
                            NearbyPlace np = new NearbyPlace();
                            np.name = nearbyPlace.optString("name");
                            np.type = nearbyPlace.optString("type");

                            JSONArray categories = nearbyPlace.optJSONArray("categories");
                            if (categories != null && categories.length() > 0) {
                                np.categories = new ArrayList<Category>();
                                for (int j = 0; j < categories.length(); j++) {
                                    JSONObject category = (JSONObject) categories.opt(j);
                                    if (category != null) {
                                        Category cat = new Category();
                                        cat.id = category.optInt("id", 0);
                                        cat.name = category.optString("name");
                                        np.categories.add(cat);
                                    }
                                }
                            }

                            JSONObject distance = nearbyPlace.optJSONObject("distance");
                            if (distance != null) {
                                // Only the straight-line value is kept; optDouble gives NaN when
                                // line is absent, and a missing distance object leaves distance
                                // unset.
                                np.distance = distance.optDouble("line");
                            }

                            this.location.nearbyPlaces.add(np);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        JSONArray tags = json.optJSONArray("tags");
        if (tags != null && tags.length() > 0) {
            this.tags = new ArrayList<Tag>();
            for (int i = 0; i < tags.length(); i++) {
                // Unlike the nearbyPlaces loop there is no catch here, so a non-object element
                // throws ClassCastException out of the constructor; the events loop below behaves
                // the same way.
                JSONObject tag = (JSONObject) tags.opt(i);
                if (tag != null) {
                    // optString turns a missing id or name into an empty string.
                    Tag t = new Tag(tag.optString("id"), tag.optString("name"));
                    this.tags.add(t);
                }
            }
        }

        JSONArray events = json.optJSONArray("events");
        if (events != null && events.length() > 0) {
            this.events = new ArrayList<Event>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = (JSONObject) events.opt(i);
                if (event != null) {
                    Event e = new Event();
                    e.id = event.optString("id");
                    e.name = event.optString("name");
                    e.type = event.optString("type");
                    // optLong turns missing times into 0.
                    e.timestamp = event.optLong("timestamp");
                    e.startTime = event.optLong("startTime");
                    e.endTime = event.optLong("endTime");
                    this.events.add(e);
                }
            }
        }
    }

    public String toJsonString() {
        return makeJSONObject().toString();
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so unset fields are left out of the output instead of
            // being written as null.
            json.putOpt("id", id);
            json.putOpt("source", source);
            json.putOpt("tags", JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(tags));
            json.putOpt("events", JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(events));
            json.putOpt("location", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(location));
        } catch (JSONException ignored) {
        }
        return json;
    }
}
