/*
 * Holds one gift as five strings, its point value included, and builds a list of them from a JSON
 * array.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftObj {
    private String id;
    private String text;
    private String point;
    private String img;
    private String ani;

    public GiftObj() {
    }

    /**
     * The try sits inside the loop, so a bad entry is printed and skipped while later entries are
     * still read. Example: three entries where the second lacks img give the first and third. The
     * JSON key animation is stored as ani.
     */
    public static List<GiftObj> parseGiftObjs(JSONArray arr) {
        List<GiftObj> objs = new ArrayList<>();

        for (int idx = 0; idx < arr.length(); idx++) {
            try {
                JSONObject o = arr.getJSONObject(idx);
                GiftObj obj = new GiftObj();
                obj.setId(o.getString("id"));
                obj.setImg(o.getString("img"));
                obj.setPoint(o.getString("point"));
                obj.setText(o.getString("text"));
                obj.setAni(o.getString("animation"));
                objs.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return objs;
    }

    public String getAni() {
        return ani;
    }

    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getPoint() {
        return point;
    }

    public String getText() {
        return text;
    }

    public void setAni(String ani) {
        this.ani = ani;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * ani stays null unless setAni is called afterwards.
     */
    public GiftObj(String id, String text, String point, String img) {
        this.id = id;
        this.text = text;
        this.point = point;
        this.img = img;
    }
}
