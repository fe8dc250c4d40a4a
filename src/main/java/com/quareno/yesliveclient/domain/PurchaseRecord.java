/*
 * Holds one point-spending record and converts a JSON array of them into a list. While converting,
 * it replaces one fixed kind value from the API with a localized string resource. Every element
 * yields a record, even when reading that element fails.
 */
package com.quareno.yesliveclient.domain;

import android.content.Context;

import com.quareno.yesliveclient.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 購買紀錄domain
 */
public class PurchaseRecord   {
    /**
     * API回傳的資料
     */

    private String id;                  // 紀錄編號
    private String puber_nick;          // 公播主暱稱
    private String point;               // 消耗點數
    private String adate;               // 交易日期
    private String kind;               // 項目

    public PurchaseRecord() {

    }

    /**
     * Parameters run adate, id, kind, point, puber_nick, which is alphabetical rather than the
     * field order, so callers must match that order.
     */
    public PurchaseRecord(String adate, String id, String kind, String point, String puber_nick) {
        this.adate = adate;
        this.id = id;
        this.kind = kind;
        this.point = point;
        this.puber_nick = puber_nick;
    }

    /**
     * 把JSONArray轉成ArrayList<PurchaseRecord>可以使用的型態
     */
    public static List<PurchaseRecord> parse( JSONArray array , Context context) {

        List<PurchaseRecord> purchaseRecordList = new ArrayList<PurchaseRecord>();

        for( int i = 0 ; i < array.length() ; i++ ) {
            PurchaseRecord purchaseRecord = new PurchaseRecord();

            // Keys are read in the order id, adate, kind, point, puber_nick; a missing key leaves
            // that field and every later field null.
            try {
                purchaseRecord.setId(array.getJSONObject(i).getString("id"));
                purchaseRecord.setAdate(array.getJSONObject(i).getString("adate"));
                // Only this exact kind text is swapped for R.string.menu_charged_message, which is
                // why parse needs a Context; any other kind is stored as received.
                if(array.getJSONObject(i).getString("kind").equals("付費簡訊")) {
                    purchaseRecord.setKind(context.getResources().getString(R.string.menu_charged_message));
                } else {
                    purchaseRecord.setKind(array.getJSONObject(i).getString("kind"));
                }
                purchaseRecord.setPoint(array.getJSONObject(i).getString("point"));
                purchaseRecord.setPuber_nick(array.getJSONObject(i).getString("puber_nick"));
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            // Sits after the catch, so a record is added for each element even when parsing threw,
            // unlike Message.parse which drops such entries; the list therefore has one record per
            // array element.
            purchaseRecordList.add(purchaseRecord);
        }

        return purchaseRecordList;

    }

    public String getAdate() {
        return adate;
    }

    public String getId() {
        return id;
    }

    public String getPoint() {
        return point;
    }

    public String getPuber_nick() {
        return puber_nick;
    }

    public void setAdate(String adate) {
        this.adate = adate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setPuber_nick(String puber_nick) {
        this.puber_nick = puber_nick;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

}
