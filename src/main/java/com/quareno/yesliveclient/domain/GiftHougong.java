/*
 * Describes one gift: an index, a label in three forms, a point cost, image, icon and animation
 * strings, and an integer toy value. parse reads a whole JSON array and parseJson reads a single
 * object. Both require all nine keys but handle failure differently.
 */
package com.quareno.yesliveclient.domain;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftHougong {
    private int index;
    private String label;
    private String labelCn;
    private String labelEn;
    private int points;
    private String imgUrl;
    private String iconUrl;
    private String animation;
    private int toy;

    public GiftHougong() {
    }

    /**
     * One try wraps the whole loop, so the first entry with a missing key, or with an index,
     * points or toy that can't be read as a number, ends parsing. The error is logged and the
     * gifts read so far are returned. Example: five entries where the fourth lacks toy give three
     * gifts. Empty input gives an empty list, never null.
     */
    public static List<GiftHougong> parse(JSONArray arr) {
        List<GiftHougong> list = new ArrayList<>();
        try {
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject o = arr.getJSONObject(idx);
                GiftHougong gift = new GiftHougong();
                gift.setIconUrl(o.getString("iconUrl"));
                gift.setImgUrl(o.getString("imgUrl"));
                gift.setIndex(o.getInt("index"));
                gift.setLabel(o.getString("label"));
                gift.setLabelCn(o.getString("labelCn"));
                gift.setLabelEn(o.getString("labelEn"));
                gift.setPoints(o.getInt("points"));
                gift.setAnimation(o.getString("animation"));
                gift.setToy(o.getInt("toy"));
                list.add(gift);
            }
        } catch (Exception e) {
            Log.e("json error", "parse gift fail");
        }


        return list;
    }

    /**
     * A missing key or a value that is not a number gives null rather than a partly filled gift.
     */
    public static GiftHougong parseJson(JSONObject o) {
        GiftHougong g = new GiftHougong();
        try {
            g.setIconUrl(o.getString("iconUrl"));
            g.setIndex(o.getInt("index"));
            g.setImgUrl(o.getString("imgUrl"));
            g.setLabelEn(o.getString("labelEn"));
            g.setLabelCn(o.getString("labelCn"));
            g.setLabel(o.getString("label"));
            g.setPoints(o.getInt("points"));
            g.setAnimation(o.getString("animation"));
            g.setToy(o.getInt("toy"));
        } catch (Exception e) {
            // Callers must check for null, and unlike parse nothing is logged.
            return null;
        }
        return g;
    }

    public String getAnimation() {
        return animation;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelCn() {
        return labelCn;
    }

    public String getLabelEn() {
        return labelEn;
    }

    public int getPoints() {
        return points;
    }

    public int getToy() {
        return toy;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLabelCn(String labelCn) {
        this.labelCn = labelCn;
    }

    public void setLabelEn(String labelEn) {
        this.labelEn = labelEn;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setToy(int toy) {
        this.toy = toy;
    }

    /**
     * Arguments follow field order; parse and parseJson use the empty constructor and setters
     * instead.
     */
    public GiftHougong(int index, String label, String labelCn, String labelEn, int points, String imgUrl, String iconUrl, String animation, int toy) {
        this.index = index;
        this.label = label;
        this.labelCn = labelCn;
        this.labelEn = labelEn;
        this.points = points;
        this.imgUrl = imgUrl;
        this.iconUrl = iconUrl;
        this.animation = animation;
        this.toy = toy;
    }
}
