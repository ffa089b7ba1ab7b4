/*
 * Describes a place near a location and writes a flat JSON object with its name, type and the
 * first category's name and id.
 */
package com.tallano.location.toolkit.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Nearby place.
 */
public class NearbyPlace implements MakeJSONObject,ToJson, Serializable {
	public String name;
	public String type;
	public List<Category> categories;
	public double distance=0;

	@Override
	public String toJsonString() {
		return makeJSONObject().toString();
	}

	@Override
	public JSONObject makeJSONObject() {
		JSONObject jsonObject=new JSONObject();
		try {
			jsonObject.putOpt("name", name);
			jsonObject.putOpt("type", type);
			// Only the first category is written. An empty list or a null first entry adds no
			// category keys.
			if(categories!=null && categories.size()>0){
				if(categories.get(0)!=null){
					jsonObject.putOpt("categoryName",categories.get(0).name);
					jsonObject.putOpt("categoryId",categories.get(0).id);
				}
			}
		}catch (JSONException e){

		}
		return jsonObject;
	}
}
