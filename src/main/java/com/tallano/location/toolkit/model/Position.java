package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Position.
 */
public class Position implements MakeJSONObject, Serializable {

	/**
	 * The Timestamp.
	 */
	public long timestamp = 0;
	/**
	 * The Source.
	 */
	public String source = "";
	/**
	 * The Point.
	 */
	public LngLat point = null;
	/**
	 * The Confidence.
	 */
	public double confidence = 0;
	/**
	 * The Accuracy.
	 */
	public double accuracy = 0;
	/**
	 * The Vertical accuracy.
	 */
	public double verticalAccuracy = 0;
	/**
	 * The Velocity.
	 */
	public double velocity = 0;
	/**
	 * The Velocity accuracy.
	 */
	public double velocityAccuracy = 0;
	/**
	 * The Heading.
	 */
	public double heading = -1;
	/**
	 * The Heading accuracy.
	 */
	public double headingAccuracy = 0;
	/**
	 * The spatialReference.
	 */
	public String spatialReference;
	/**
	 * The hasGnss.
	 */
	public boolean hasGnss;


	public Position() {
	}

	/**
	 * Instantiates a new Position.
	 *
	 * @param position the position
	 */
	public Position(JSONObject position) {
		// Requires a non-null object. A "point" that is not a JSONObject throws
		// ClassCastException.
		JSONObject pointJsonObject = (JSONObject) position.opt("point");
		if (pointJsonObject != null) {
			Object longitude = pointJsonObject.opt("longitude");
			Object latitude = pointJsonObject.opt("latitude");
			Object altitude = pointJsonObject.opt("altitude");
			// The point is set only when both longitude and latitude exist. Without them, every
			// other field keeps its default too.
			if (longitude != null && latitude != null) {
				try {
					point = new LngLat();
					try {
						point.longitude = Double.valueOf(String.valueOf(longitude));
						point.latitude = Double.valueOf(String.valueOf(latitude));
					} catch (Exception e) {

					}
					if (altitude != null) {
						// An unparsable altitude throws and jumps to the outer catch, which skips
						// all the fields read after it while point stays set.
						point.altitude = Double.valueOf(String.valueOf(altitude));
					} else {
						point.altitude = 0;
					}

					timestamp = position.optLong("timestamp");

					try {
						source = position.optString("source");
					} catch (Exception e) {
					}

					spatialReference = position.optString("spatialReference");
					// optDouble returns NaN when a key is missing, so confidence, accuracy and the
					// other plain optDouble fields can end up NaN. velocity and heading use
					// explicit defaults of 0 and -1.
					confidence = position.optDouble("confidence");

					try {
						accuracy = position.optDouble("accuracy");
					} catch (Exception e) {
					}

					try {
						verticalAccuracy = position.optDouble("verticalAccuracy");
					} catch (Exception e) {
					}

					velocity = position.optDouble("velocity", 0);

					try {
						velocityAccuracy = position.optDouble("velocityAccuracy");
					} catch (Exception e) {
					}

					heading = position.optDouble("heading", -1);

					headingAccuracy = position.optDouble("headingAccuracy");

					hasGnss = position.optBoolean("hasGnss");
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public JSONObject makeJSONObject() {
		// Only source, timestamp and point are serialized.
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.putOpt("source",source);
			jsonObject.putOpt("timestamp", timestamp);
			jsonObject.putOpt("point", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(point));
		}catch (JSONException e){

		}
		return jsonObject;
	}

}
