package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 貼文的圖片: the "photo" array of a post, one JSONObject an item
 */
public class PostArticlePhoto {

    /**
     * An empty array gives an empty list; an item that is not an object throws JSONException.
     */
    public static List<JSONObject> parseJsonArray(JSONArray array) throws JSONException {
        List<JSONObject> photos = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            photos.add(array.getJSONObject(i));
        }
        return photos;
    }
}
