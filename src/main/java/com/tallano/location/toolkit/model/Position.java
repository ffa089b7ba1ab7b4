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
			// The point is set only when both longitude and latitude exist and parse. Without them,
			// every other field keeps its default too.
			if (longitude != null && latitude != null) {
				try {
					point = new LngLat();
					try {
						point.longitude = Double.valueOf(String.valueOf(longitude));
						point.latitude = Double.valueOf(String.valueOf(latitude));
					} catch (Exception e) {
						point = null;
						return;
					}
					if (altitude != null) {
						// An unparsable altitude leaves it at 0.
						try {
							point.altitude = Double.valueOf(String.valueOf(altitude));
						} catch (Exception e) {
						}
					} else {
						point.altitude = 0;
					}

					timestamp = position.optLong("timestamp");

					try {
						source = position.optString("source");
					} catch (Exception e) {
					}

					spatialReference = position.optString("spatialReference");
					// A missing key keeps each field's declared default: 0, and -1 for heading.
					confidence = position.optDouble("confidence", 0);

					try {
						accuracy = position.optDouble("accuracy", 0);
					} catch (Exception e) {
					}

					try {
						verticalAccuracy = position.optDouble("verticalAccuracy", 0);
					} catch (Exception e) {
					}

					velocity = position.optDouble("velocity", 0);

					try {
						velocityAccuracy = position.optDouble("velocityAccuracy", 0);
					} catch (Exception e) {
					}

					heading = position.optDouble("heading", -1);

					headingAccuracy = position.optDouble("headingAccuracy", 0);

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
