/*
 * Wraps a location-service track result in an Android Location whose provider is "WZ", adding
 * confidence, a structured address, scene and place records, tags, nearby places, a track id and a
 * source. Data comes in through the constructors, either from a serialized TrackResponse inside a
 * Bundle or from a TrackResponse object, and is exposed through getters that return copies as
 * WzPlace and WzTag values. Only the base Location state travels through Parcel and clone(), so
 * the extra fields return to their defaults after either.
 */
package com.tallano.location;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.tallano.location.toolkit.model.Address;
import com.tallano.location.toolkit.model.NearbyPlace;
import com.tallano.location.toolkit.model.Place;
import com.tallano.location.toolkit.model.Tag;
import com.tallano.location.toolkit.model.TrackResponse;
import com.tallano.location.toolkit.utils.MessageHelper;
import com.tallano.location.toolkit.utils.SerializableUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 定位数据
 *
 */
public final class WzLocation extends Location implements Serializable, Cloneable {

    /**
     * 定位可信度
     */
    private float confidence = 0;

    /**
     * Starts as an empty Address, and the constructors only replace it with a non-null one, which
     * is why getBoundingArea can read it without a null check.
     */
    private Address address = new Address();

    /**
     * Raw scene and place records, kept as received and converted into a new WzPlace on every
     * getter call.
     */
    private Place mainScene;
    private Place subScene;
    private Place place;

    /**
     * Both lists stay null unless the response carries at least one entry, so callers get null
     * rather than an empty list when there is nothing.
     */
    private List<WzTag> tags;
    private List<WzPlace> nearbyPlaces;

    /**
     * Defaults to "", but the Bundle constructor can set it to null from the response; getId maps
     * both cases to "".
     */
    private String trackId = "";

    /**
     * Lazy cache filled on the first getBusinessAreas call.
     */
    private List<WzPlace> businessAreas;

    public WzLocation(Location location) {
        super(location);
    }

    public WzLocation(String id)
    {
        super(LOCATION_PROVIDER);
        this.trackId = id;
    }


    /**
     * The bundle must be non-null, because it is dereferenced before any check. If the bytes are
     * missing or do not deserialize, the response is null and the object keeps the "WZ" provider
     * and default values.
     */
    public WzLocation(Bundle bundle)
    {
        super(LOCATION_PROVIDER);
        TrackResponse response = SerializableUtils.getFromSerializableBytes(bundle.getByteArray(MessageHelper.BUNDLE_TRACK_BYTE_ARRAY), TrackResponse.class);
        if (response != null) {
            this.trackId = response.id;
            if (response.location != null) {
                if (response.location.position != null && response.location.position.point != null) {
                    setLatitude(response.location.position.point.latitude);
                    setLongitude(response.location.position.point.longitude);
                    setAltitude(response.location.position.point.altitude);
                    setBearing((float) response.location.position.heading);
                    setSpeed((float) response.location.position.velocity);
                    // A zero position timestamp means "not set". For example, a position timestamp
                    // of 0 with a location timestamp of 1500 gives a time of 1500.
                    long time = response.location.position.timestamp == 0 ? response.location.timestamp : response.location.position.timestamp;
                    setTime(time);
                    setAccuracy((float) response.location.position.accuracy);
                    this.confidence = (float) response.location.position.confidence;
                }
                if (response.location.address != null) {
                    this.address = response.location.address;
                }

                if (response.location.main != null) {
                    this.mainScene = response.location.main;
                }
                if (response.location.sub != null) {
                    this.subScene = response.location.sub;
                }
                if (response.location.place != null) {
                    this.place = response.location.place;
                }
                // Tags are copied only inside the response.location branch, so a response without
                // a location yields no tags even when it has some.
                if (response.tags != null && response.tags.size() > 0) {
                    this.tags = new ArrayList<>();
                    for (Tag tag : response.tags) {
                        this.tags.add(new WzTag(tag.id, tag.name));
                    }
                }
                if (response.location.nearbyPlaces != null && response.location.nearbyPlaces.size() > 0) {
                    this.nearbyPlaces = new ArrayList<>();
                    for (NearbyPlace place : response.location.nearbyPlaces) {
                        // Nearby places carry no id, so "" is used. Only the first category is
                        // kept, and a missing or empty category list gives 0 and "".
                        this.nearbyPlaces.add(new WzPlace("", place.name, place.categories != null && place.categories.size() > 0 ? place.categories.get(0).id : 0, place.categories != null && place.categories.size() > 0 ? place.categories.get(0).name : "", place.type));
                    }
                }
                this.source = response.source;
            }
        }
    }

    /**
     * Unlike the Bundle path, this constructor sets neither bearing nor speed, nor tags nor place.
     * Any Throwable is swallowed, so the fields assigned before a failure stay set and the rest
     * keep their defaults.
     */
    public WzLocation(TrackResponse trackResponse) {
        super(LOCATION_PROVIDER);
        try {
            if (trackResponse != null && trackResponse.location != null) {
                if (trackResponse.location.address != null) {
                    this.address = trackResponse.location.address;
                }

                if (trackResponse.location.main != null) {
                    this.mainScene = trackResponse.location.main;
                }
                if (trackResponse.location.sub != null) {
                    this.subScene = trackResponse.location.sub;
                }

                if (trackResponse.location.position != null) {
                    // A zero confidence or accuracy is treated as absent, so the field keeps its
                    // default instead of being overwritten.
                    if (trackResponse.location.position.confidence != 0) {
                        this.confidence = (float) trackResponse.location.position.confidence;
                    }
                    if (trackResponse.location.position.accuracy != 0) {
                        setAccuracy((float) trackResponse.location.position.accuracy);
                    }
                    if (trackResponse.location.position.point != null) {
                        setLongitude(trackResponse.location.position.point.longitude);
                        setLatitude(trackResponse.location.position.point.latitude);
                        setAltitude(trackResponse.location.position.point.altitude);
                    }

                    setTime(trackResponse.location.position.timestamp == 0 ? trackResponse.location.timestamp : trackResponse.location.position.timestamp);
                }
                // A null or empty id leaves trackId at its default of "".
                if (!TextUtils.isEmpty(trackResponse.id)) {
                    this.trackId = trackResponse.id;
                }

                if (trackResponse.location.nearbyPlaces != null && trackResponse.location.nearbyPlaces.size() > 0) {
                    nearbyPlaces = new ArrayList<>();

                    for (int i = 0; i < trackResponse.location.nearbyPlaces.size(); i++) {
                        NearbyPlace np = trackResponse.location.nearbyPlaces.get(i);
                        WzPlace place = new WzPlace("", np.name, np.categories != null && np.categories.size() > 0 ? np.categories.get(0).id : 0, np.categories != null && np.categories.size() > 0 ? np.categories.get(0).name : "", np.type);
                        nearbyPlaces.add(place);
                    }
                }
                this.source = trackResponse.source;
            }
        } catch (Throwable t) {

        }
    }

    /**
     * The Location getter overrides below only delegate to the superclass.
     */
    @Override
    public double getLatitude() {
        return super.getLatitude();
    }

    @Override
    public double getLongitude() {
        return super.getLongitude();
    }

    @Override
    public double getAltitude() {
        return super.getAltitude();
    }

    public float getConfidence() {
        return this.confidence;
    }

    @Override
    public float getAccuracy() {
        return super.getAccuracy();
    }

    @Override
    public float getBearing() {
        return super.getBearing();
    }

    @Override
    public float getSpeed() {
        return super.getSpeed();
    }

    @Override
    public String getProvider() {
        return super.getProvider();
    }

    /**
     * The address getters return the Address field as stored, so a field the response left null
     * comes back as null. The "" fallback applies only when the address itself is null.
     */
    public String getAddress() {
        return address != null ? address.name : "";
    }

    public String getAddressDescription() {
        return address != null ? address.description : "";
    }

    public String getCountry() {
        return address != null ? address.country : "";
    }

    public String getCountryCode() {
        return address != null ? address.countryCode : "";
    }

    public String getProvinceCode() {
        return address != null ? address.provinceCode : "";
    }

    public String getProvince() {
        return address != null ? address.province : "";
    }

    public String getCity() {
        return address != null ? address.city : "";
    }

    public String getCityCode() {
        return address != null ? address.cityCode : "";
    }

    public String getDistrict() {
        return address != null ? address.district : "";
    }

    public String getDistrictCode() {
        return address != null ? address.districtCode : "";
    }

    public String getTownship() {
        return address != null ? address.township : "";
    }

    public String getStreet() {
        return address != null ? address.street : "";
    }

    public String getHouseNumber() {
        return address != null ? address.houseNumber : "";
    }

    /**
     * Unlike the other record getters, bounding-area data lives inside the address, and the id
     * comes from the record rather than being "".
     */
    public WzPlace getBoundingArea() {
        try {
            if (address.boundingArea == null) {
                return null;
            }
            return new WzPlace(address.boundingArea.id, address.boundingArea.name, address.boundingArea.category != null ? address.boundingArea.category.id : 0, address.boundingArea.category != null ? address.boundingArea.category.name : "", address.boundingArea.type);
        } catch (Throwable t) {

        }
        return null;
    }

    public String getRoom() {
        return address != null ? address.room : "";
    }

    public String getFloor() {
        return address != null ? address.floor : "";
    }

    public String getBuildingId() {
        return address != null && address.building != null ? address.building.id : "";
    }

    public String getBuildingName() {
        return address != null && address.building != null ? address.building.name : "";
    }

    /**
     * The list is built once from address.businessAreas and then returned as the same mutable
     * instance on every call. It stays null, and is retried on the next call, while the address
     * has no business-area list; an empty source list gives an empty cached list.
     */
    public List<WzPlace> getBusinessAreas() {
        if (businessAreas == null && address != null && address.businessAreas != null) {
            businessAreas = new ArrayList<>();
            for (Place area : address.businessAreas) {
                businessAreas.add(new WzPlace(area.id, area.name, area.category == null ? 0 : area.category.id, area.category == null ? "" : area.category.name, area.type));
            }
        }
        return businessAreas;
    }

    public List<WzTag> getTags() {
        return tags;
    }

    public List<WzPlace> getNearbyPlaces() {
        return nearbyPlaces;
    }

    public String getId() {
        return TextUtils.isEmpty(this.trackId) ? "" : this.trackId;
    }

    public String getPostCode()
    {
        return address != null ? address.postCode : "";
    }

    /**
     * Returns the same value as getSubScene.
     */
    @Deprecated
    public WzPlace getScenario() {
        try {
            if (subScene == null) {
                return null;
            }
            return new WzPlace(subScene.id, subScene.name, subScene.category == null ? 0 : subScene.category.id, subScene.category == null ? "" : subScene.category.name, subScene.type);
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Each call builds a new WzPlace, so changing the returned object does not affect this
     * location. A missing category becomes id 0 and name "".
     */
    public WzPlace getPlace() {
        try {
            if (place == null) {
                return null;
            }
            return new WzPlace(place.id, place.name, place.category == null ? 0 : place.category.id, place.category == null ? "" : place.category.name, place.type);
        } catch (Throwable t) {

        }
        return null;
    }

    public WzPlace getSubScene() {
        try {
            if (subScene == null) {
                return null;
            }
            return new WzPlace(subScene.id, subScene.name, subScene.category == null ? 0 : subScene.category.id, subScene.category == null ? "" : subScene.category.name, subScene.type);
        } catch (Throwable t) {

        }
        return null;
    }

    public WzPlace getMainScene() {
        try {
            if (mainScene == null) {
                return null;
            }
            return new WzPlace(mainScene.id, mainScene.name, mainScene.category == null ? 0 : mainScene.category.id, mainScene.category == null ? "" : mainScene.category.name, mainScene.type);
        } catch (Throwable t) {

        }
        return null;
    }

    /**
     * Set from the response's source by both TrackResponse-based constructors, and null for the
     * other constructors.
     */
    private String source;

    public WzLocation() {
        super(LOCATION_PROVIDER);
    }

    /**
     * A static compile-time constant, so it is already available to the constructors declared
     * above it.
     */
    private static final String LOCATION_PROVIDER = "WZ";

    public String getSource() {
        return source;
    }

    /**
     * Package-private, so only code in com.tallano.location can change the source after construction.
     */
    void setSource(String source) {
        this.source = source;
    }

    /**
     * Only the base Location state is written. Confidence, address, scenes, tags, places, track id
     * and source are not carried through a Parcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Rebuilds the object through WzLocation(Location), so after a round trip the extra getters
     * return their defaults, for example getId() returns "" and getSource() returns null.
     */
    public static final Creator<WzLocation> CREATOR
            = new Creator<WzLocation>() {
        public WzLocation createFromParcel(Parcel in) {
            Location sysLoc = Location.CREATOR.createFromParcel(in);
            return new WzLocation(sysLoc);
        }

        public WzLocation[] newArray(int size) {
            return new WzLocation[size];
        }
    };


    /**
     * The copy produced by super.clone() is passed through WzLocation(Location), which keeps only
     * the Location state. The returned object therefore has a fresh empty address and none of the
     * track-specific fields.
     */
    @Override
    public WzLocation clone() {
        Location location = null;
        try {
            location = (Location) super.clone();
        } catch (Throwable t) {
        }
        return new WzLocation(location);
    }
}
