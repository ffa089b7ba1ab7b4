/*
 * Describes a product by name, version and optional comment strings. It is parsed from a
 * slash-separated string and written as JSON.
 */
package com.tallano.location.toolkit.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements MakeJSONObject {
    public String name;
    public String version;
    public String[] comment;
    public Product() {

    }
    public Product(String product){
        if (!TextUtils.isEmpty(product)) {
            // Only exactly one slash is accepted. "abc/1.0" gives name abc and version 1.0, while
            // "abc" or "a/b/c" leave both null.
            String[] productArray = product.split("/");
            if (productArray.length == 2) {
                name=productArray[0].trim();
                version=productArray[1].trim();
            }
        }
    }
    @Override
    public JSONObject makeJSONObject() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.putOpt("name",name);
            jsonObject.putOpt("version",version);
            // comment is always written, as an empty array when there are no comments.
            JSONArray jsonArray=new JSONArray();
            if(comment!=null && comment.length>0){
                for(String str:comment){
                    jsonArray.put(str);
                }
            }
            jsonObject.putOpt("comment", jsonArray);
        }catch (JSONException e){

        }
        return jsonObject;
    }


}
