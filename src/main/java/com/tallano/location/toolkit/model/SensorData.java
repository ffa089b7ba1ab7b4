/*
 * Holds one sensor's sampled integer values with its name, frequency, precision and time window,
 * and writes them as JSON. clone gives a copy whose value list can be changed separately.
 */
package com.tallano.location.toolkit.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Sensor data.
 */
public class SensorData implements MakeJSONObject, ToJson, Cloneable {
	/**
	 * The Name.
	 */
	public String name;
	/**
	 * The Frequency.
	 */
	public int frequency;
	/**
	 * The Precision.
	 */
	public int precision;
	/**
	 * The Start time.
	 */
	public long startTime;
	/**
	 * The End time.
	 */
	public long endTime;
	/**
	 * The Values.
	 */
	public List<Integer> values;

	@Override
	public SensorData clone() {
		SensorData sensorData = new SensorData();
		sensorData.name = name;
		sensorData.frequency = frequency;
		sensorData.precision = precision;
		sensorData.startTime = startTime;
		sensorData.endTime = endTime;
		// The clone gets its own list, so adding to or removing from it leaves the source list
		// untouched. A null source list becomes an empty one here.
		sensorData.values = new ArrayList<>();
		if (values != null) {
			sensorData.values.addAll(values);
		}
		return sensorData;
	}

	@Override
	public String toJsonString() {
		return makeJSONObject().toString();
	}

	@Override
	public JSONObject makeJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("name", name);
			jsonObject.putOpt("frequency", frequency);
			jsonObject.putOpt("precision", precision);
			jsonObject.putOpt("startTime", startTime);
			jsonObject.putOpt("endTime", endTime);
			// values is always written, as an empty array when the list is null or empty.
			JSONArray jsonArray = new JSONArray();
			if (values != null && values.size() > 0) {
				for (Integer i : values) {
					jsonArray.put(i);
				}
			}
			jsonObject.putOpt("values", jsonArray);
		} catch (JSONException e) {

		}
		return jsonObject;
	}
}
