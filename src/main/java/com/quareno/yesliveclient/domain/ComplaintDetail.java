/*
 * Represents one message in a complaint thread, with sender and recipient nicks and roles, all
 * kept as strings. parse builds the list from a JSON array using the empty constructor and
 * setters. The seven-argument constructor fills the same fields directly.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ComplaintDetail {
    private String adate;
    private String id;
    private String msg;
    private String reci_nick;
    private String reci_role;
    private String send_nick;
    private String send_role;

    public ComplaintDetail() {
    }

    /**
     * Each entry needs all seven keys. The first JSONException ends the loop and is printed, and
     * the entries already added are returned. Example: four entries where the third lacks
     * send_role give a list of two. A numeric value such as a role of 1 comes back as the string
     * "1".
     */
    public static List<ComplaintDetail> parse(JSONArray arr) {
        List<ComplaintDetail> list = new ArrayList<>();

        try {
            for (int idx = 0; idx < arr.length(); idx++) {
                ComplaintDetail d = new ComplaintDetail();
                d.setId(arr.getJSONObject(idx).getString("id"));
                d.setAdate(arr.getJSONObject(idx).getString("adate"));
                d.setMsg(arr.getJSONObject(idx).getString("msg"));
                d.setReci_nick(arr.getJSONObject(idx).getString("reci_nick"));
                d.setReci_role(arr.getJSONObject(idx).getString("reci_role"));
                d.setSend_nick(arr.getJSONObject(idx).getString("send_nick"));
                d.setSend_role(arr.getJSONObject(idx).getString("send_role"));
                list.add(d);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getAdate() {
        return adate;
    }

    public String getId() {
        return id;
    }

    public String getMsg() {
        return msg;
    }

    public String getReci_nick() {
        return reci_nick;
    }

    public String getReci_role() {
        return reci_role;
    }

    public String getSend_nick() {
        return send_nick;
    }

    public String getSend_role() {
        return send_role;
    }

    public void setAdate(String adate) {
        this.adate = adate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReci_nick(String reci_nick) {
        this.reci_nick = reci_nick;
    }

    public void setReci_role(String reci_role) {
        this.reci_role = reci_role;
    }

    public void setSend_nick(String send_nick) {
        this.send_nick = send_nick;
    }

    public void setSend_role(String send_role) {
        this.send_role = send_role;
    }

    /**
     * Takes adate before id, the reverse of the order parse sets them in, so positional arguments
     * must follow this signature.
     */
    public ComplaintDetail(String adate, String id, String msg, String reci_nick, String reci_role, String send_nick, String send_role) {
        this.adate = adate;
        this.id = id;
        this.msg = msg;
        this.reci_nick = reci_nick;
        this.reci_role = reci_role;
        this.send_nick = send_nick;
        this.send_role = send_role;
    }
}
