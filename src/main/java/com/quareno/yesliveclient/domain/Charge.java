/*
 * Holds one charge option with its id, region, title and list of prices, built from a JSON object
 * by parse.
 */
package com.quareno.yesliveclient.domain;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Charge {
    private String id;
    private List<Price> prices;
    private String region;
    private String title;

    public Charge() {
    }

    /**
     * Keys are read in order, so a missing or mistyped key stops filling at that point. Example:
     * with no region, id and prices are set while region and title stay null. The Charge is
     * returned either way, never null.
     */
    public static Charge parse(JSONObject obj) {
        Charge c = new Charge();
        try {
            c.setId(obj.getString("id"));
            c.setPrices(Price.parse(obj.getJSONArray("price")));
            c.setRegion(obj.getString("region"));
            c.setTitle(obj.getString("title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return c;
    }

    public String getId() {
        return id;
    }

    public List<Price> getPrices() {
        return prices;
    }

    public String getRegion() {
        return region;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrices(List<Price> prices) {
        this.prices = prices;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
