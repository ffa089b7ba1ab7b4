/*
 * Bundles one upload record (asset, product, location snapshot, events and sensor data) into a
 * JSON object, turning each nested part into JSON through the JsonUtil helpers.
 */
package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.utils.JsonUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Track.
 */
public class Track implements MakeJSONObject, ToJson {
	/**
	 * The Asset.
	 */
	public Asset asset;
	/**
	 * The id
	 */
	public String id;
	/**
	 * The Timestamp.
	 */
	public long timestamp = 0;
	/**
	 * The Product.
	 */
	public Product product;
	/**
	 * The Event.
	 */
	public List<Event> event;
	/**
	 * The Location info.
	 */
	public LocationInfo location;

	/**
	 * The Sensor datas.
	 */
	public List<SensorData> sensorDatas;

	/**
	 * The Bluetooth datas.
	 */
	public List<BlueToothObservation> blueToothObservations;

	@Override
	public String toJsonString() {
		return makeJSONObject().toString();
	}

	@Override
	public JSONObject makeJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("asset", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(asset));
			jsonObject.putOpt("id", id);
			// Writes the time of this call, so serializing the same track twice can give different
			// timestamps.
			jsonObject.putOpt("timestamp", System.currentTimeMillis());
			jsonObject.putOpt("product", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(product));
			// location, events and sensorDatas are left out when the helper gives null, because
			// putOpt skips null values. The output carries no bluetooth key.
			jsonObject.putOpt("location",JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(location));
			jsonObject.putOpt("events",JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(event));
			jsonObject.putOpt("sensorDatas",JsonUtil.getJSONArrayFromMakeJSONObjectOrNull(sensorDatas));
		}catch (JSONException e){

		}
		return jsonObject;
	}
}
