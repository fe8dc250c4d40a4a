/*
 * Holds one pricing option (uid, money and point, all kept as text) and parses a JSON array of
 * them into a list.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 價格方案, 解析失敗時保留已解析的項目
 */

public class Price {
    private String uid;
    private String money;
    private String point;

    public static List<Price> parse( JSONArray array ) {
        List<Price> priceList = new ArrayList<Price>();
        // The try wraps the whole loop, so the first element missing a key ends parsing; for
        // example if the third element lacks point, the returned list holds only the first two.
        try {
            for (int i = 0; i < array.length(); i++) {
                Price price = new Price();
                price.setUid(array.getJSONObject(i).getString("uid"));
                price.setMoney(array.getJSONObject(i).getString("money"));
                price.setPoint(array.getJSONObject(i).getString("point"));
                priceList.add(price);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Never null; an empty array, or a failure on the first element, gives an empty list.
        return priceList;
    }

    public String getMoney() {
        return money;
    }

    public String getPoint() {
        return point;
    }

    public String getUid() {
        return uid;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
