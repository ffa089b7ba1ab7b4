package com.tallano.location.toolkit.model;

import android.text.TextUtils;

import com.tallano.location.toolkit.utils.JsonUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Place
 */
public class Place implements MakeJSONObject,ToJson, Serializable {
    /**
     * The id
     */
    public String id;
    /**
     * The type
     */
    public String type;
    /**
     * The name
     */
    public String name;
    /**
     * The category
     */
    public Category category;
    /**
     * The code
     */
    public String code;
    /**
     * The parent
     */
    public Place parent;

    /**
     * Instantiates a new Place.
     */
    public Place() {

    }

    /**
     * Instantiates a new Place.
     *
     * @param id           the id
     * @param name         the name
     * @param type         the type
     * @param categoryId   the category id
     * @param categoryName the category name
     */
    public Place(String id,String name, String type, int categoryId ,String categoryName) {
        this.id=id;
        category=new Category();
        category.id=categoryId;
        category.name=categoryName;
        this.type=type;
        this.name=name;
    }

    /**
     * Instantiates a new Place.
     *
     * @param jsonObject the json object
     */
    public Place(JSONObject jsonObject) {
        // Reads "type" and falls back to "@type" when it is empty. A null object leaves every
        // field null.
        if (jsonObject != null) {
            type=	jsonObject.optString("type");
            if(TextUtils.isEmpty(type)){
                type=jsonObject.optString("@type");
            }
            category = new Category(jsonObject.optJSONObject("category"));
            // A category id of 0 is treated as absent. The code then tries the first entry of
            // "categories", and if the id is still 0, category becomes null.
            if(category.id==0){
                JSONArray array=jsonObject.optJSONArray("categories");
                if(array!=null && array.length()>0){
                    category=new Category((JSONObject)array.opt(0));
                }
            }
            if(category.id==0){
                category=null;
            }
            name = jsonObject.optString("name");
            code = jsonObject.optString("code");
            id = jsonObject.optString("id");
            JSONObject parentJson = jsonObject.optJSONObject("parent");
            parent = parentJson == null ? null : new Place(parentJson);
        }
    }

    @Override
    public String toJsonString() {
        return makeJSONObject().toString();
    }

    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.putOpt("id",id);
            jsonObject.putOpt("type",type);
            jsonObject.putOpt("name",name);
            jsonObject.putOpt("category", JsonUtil.getJSONObjectFromMakeJSONObjectOrNull(category));
            jsonObject.putOpt("code",code);
        }catch (JSONException e){

        }
        return jsonObject;
    }
}
