/*
 * Turns JSON arrays of complaint entries into Complaint objects and sums their unread counts.
 * Every value, the unread count included, is kept as a string.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Complaint {
    private String adate;
    private String id;
    private String msg;
    private String serviceId;
    private String unreadCount;

    public Complaint() {
    }

    /**
     * Sums UnreadCount over all entries, skipping JSON nulls because org.json's NULL equals null.
     * Example: "2", null and 3 give 5. A missing key or a non-numeric string makes the whole
     * result 0, not a partial sum.
     */
    public static int countUnread(JSONArray arr) {
        int count = 0;
        try {
            for (int idx = 0; idx < arr.length(); idx++) {
                if (!arr.getJSONObject(idx).get("UnreadCount").equals(null)) {
                    count += Integer.parseInt(arr.getJSONObject(idx).getString("UnreadCount"));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return count;
    }

    /**
     * Stops at the first entry missing a required key and returns the entries before it. Example:
     * if the third entry lacks msg, two complaints come back. An empty array gives an empty list.
     */
    public static List<Complaint> parse(JSONArray arr) {
        List<Complaint> complaintList = new ArrayList<>();
        try {
            for (int idx = 0; idx < arr.length(); idx++) {
                Complaint c = new Complaint();
                c.setAdate(arr.getJSONObject(idx).getString("adate"));
                c.setMsg(arr.getJSONObject(idx).getString("msg"));
                c.setId(arr.getJSONObject(idx).getString("id"));
                c.setServiceId(arr.getJSONObject(idx).getString("service_id"));
                // A JSON null unread count is stored as "0" instead of being read as a string.
                if (!arr.getJSONObject(idx).get("UnreadCount").equals(null)) {
                    c.setUnreadCount(arr.getJSONObject(idx).getString("UnreadCount"));
                } else {
                    c.setUnreadCount("0");
                }
                complaintList.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return complaintList;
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

    public String getServiceId() {
        return serviceId;
    }

    public String getUnreadCount() {
        return unreadCount;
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

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setUnreadCount(String unreadCount) {
        this.unreadCount = unreadCount;
    }
}
