/*
 * Models one message in a private conversation and builds the list shown for it from either of two
 * JSON layouts. Both parse and parseHG walk the array in order. Whenever an entry's date part
 * differs from the previous entry's, they first insert a separator row whose send_role is "99",
 * whose other text fields are empty and whose adate holds a label from formatDateTime.
 * formatDateTime picks the today or yesterday resource, or a date followed by a weekday from
 * date2Day. The Context is used only to read these string resources.
 */
package com.quareno.yesliveclient.domain;

import android.content.Context;

import com.quareno.yesliveclient.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 與某人的私訊內容
 */
public class MessageDetail {
    private String id;//訊息編號
    private String send_nick;//寄出者暱稱
    private String send_role;//寄出者身分
    private String reci_nick;//接收者暱稱
    private String reci_role;//接收者身分
    private String msg;//訊息
    private String adate;//發信時間
    private JSONObject media;//媒體檔, 沒有時為 null

    public MessageDetail() {
    }

    public MessageDetail(String id, String send_nick, String send_role, String reci_nick, String reci_role, String msg, String adate) {
        this.id = id;
        this.send_nick = send_nick;
        this.send_role = send_role;
        this.reci_nick = reci_nick;
        this.reci_role = reci_role;
        this.msg = msg;
        this.adate = adate;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss timestamp and maps Calendar.DAY_OF_WEEK, which runs from 1 for
     * Sunday to 7 for Saturday, to the matching weekday resource; for example a value of 4 selects
     * R.string.wednesday, and the result always starts with a space.
     */
    public static String date2Day(String date, Context context) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date value = null;
        try {
            value = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(value);
        String week = "";
        // The weekday number is turned into text so the switch can match its string cases.
        String oldDay = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
        switch (oldDay) {
            case "1":
                week = context.getResources().getString(R.string.sunday);
                break;
            case "2":
                week = context.getResources().getString(R.string.monday);
                break;
            case "3":
                week = context.getResources().getString(R.string.tuesday);
                break;
            case "4":
                week = context.getResources().getString(R.string.wednesday);
                break;
            case "5":
                week = context.getResources().getString(R.string.thursday);
                break;
            case "6":
                week = context.getResources().getString(R.string.friday);
                break;
            case "7":
                week = context.getResources().getString(R.string.saturday);
                break;
        }
        return " " + week;
    }

    /**
     * Labels a timestamp as today, yesterday, or "yyyy-MM-dd weekday"; null or empty input gives
     * an empty string, and input that does not match yyyy-MM-dd HH:mm:ss is returned unchanged.
     */
    private static String formatDateTime(String date, Context context) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date value = null;
        if(date != null && !"".equals(date))
        {
            try {
                value = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                return date;
            }

            // zeroToday is the current date at 00:00:00, built by copying the current date fields
            // and clearing hour, minute and second.
            Calendar today = Calendar.getInstance();
            Calendar zeroToday = Calendar.getInstance();
            zeroToday.set(Calendar.YEAR, today.get(Calendar.YEAR));
            zeroToday.set(Calendar.MONTH, today.get(Calendar.MONTH));
            zeroToday.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
            zeroToday.set(Calendar.HOUR_OF_DAY, 0);
            zeroToday.set(Calendar.MINUTE, 0);
            zeroToday.set(Calendar.SECOND, 0);

            Calendar yesterday = Calendar.getInstance();
            yesterday.set(Calendar.YEAR, today.get(Calendar.YEAR));
            yesterday.set(Calendar.MONTH, today.get(Calendar.MONTH));
            // On the first of a month this sets day 0, which a default lenient Calendar rolls back
            // to the last day of the previous month, so yesterday stays correct across month and
            // year boundaries.
            yesterday.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) - 1);
            yesterday.set(Calendar.HOUR_OF_DAY, 0);
            yesterday.set(Calendar.MINUTE, 0);
            yesterday.set(Calendar.SECOND, 0);

            // From here on, today holds the parsed message time, not the current time.
            today.setTime(value);

            // Any time after today's midnight, including a future one, is labelled today; a time
            // between yesterday's midnight and today's is labelled yesterday.
            if (today.after(zeroToday)) {
                return context.getResources().getString(R.string.today);
            } else if (today.before(zeroToday) && today.after(yesterday)) {
                return context.getResources().getString(R.string.yesterday);
            } else {
                // Otherwise the date part before the space is joined with a space and date2Day's
                // result, which starts with its own space, so the label has two spaces before the
                // weekday.
                return date.split(" ")[0] + " " + date2Day(date, context);
            }
        }
        else
        {
            return "";
        }
    }

    /**
     * 把JSONArray轉成ArrayList<MessageDetail>可以使用的型態, 日期變換時先插入一筆日期列(send_role "99")
     */
    public static List<MessageDetail> parse(JSONArray array, Context context) {

        List<MessageDetail> messageDetailList = new ArrayList<MessageDetail>();
        // Date part of the last entry that got a separator; starting empty makes the first entry
        // get one unless its own date part is empty.
        String allDate = "";
        for (int i = 0; i < array.length(); i++) {
            MessageDetail messageDetail = new MessageDetail();

            try {
                // Compares only the text before the first space of adate, so entries are grouped
                // by day; a later entry that returns to an earlier day gets a fresh separator
                // because only the previous date is remembered.
                if (!array.getJSONObject(i).getString("adate").split(" ")[0].equals(allDate)) {
                    allDate = array.getJSONObject(i).getString("adate").split(" ")[0];
                    // The separator is added before the entry's other keys are read, so if a later
                    // key is missing the separator stays while the entry itself is dropped by the
                    // catch.
                    messageDetailList.add(new MessageDetail("", "", "99", "", "", "", formatDateTime(array.getJSONObject(i).getString("adate"), context)));
                }
                messageDetail.setId(array.getJSONObject(i).getString("id"));
                messageDetail.setSend_nick(array.getJSONObject(i).getString("send_nick"));
                messageDetail.setSend_role(array.getJSONObject(i).getString("send_role"));
                messageDetail.setReci_nick(array.getJSONObject(i).getString("reci_nick"));
                messageDetail.setReci_role(array.getJSONObject(i).getString("reci_role"));
                messageDetail.setMsg(array.getJSONObject(i).getString("msg"));
                messageDetail.setAdate(array.getJSONObject(i).getString("adate"));
                // media is optional: a missing or JSON null value leaves the field null.
                if (!array.getJSONObject(i).isNull("media")) {
                    messageDetail.setMedia(array.getJSONObject(i).getJSONObject("media"));
                }
                // Reached only when every required key was read, so incomplete entries are logged
                // and skipped.
                messageDetailList.add(messageDetail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messageDetailList;
    }

    /**
     * 把JSONArray轉成ArrayList<MessageDetail>可以使用的型態 (mess_* 欄位格式)
     */
    public static List<MessageDetail> parseHG(JSONArray array, Context context) {

        List<MessageDetail> messageDetailList = new ArrayList<MessageDetail>();
        String allDate = "";
        for (int i = 0; i < array.length(); i++) {
            MessageDetail messageDetail = new MessageDetail();

            try {
                // Same day-separator logic as parse, driven by mess_date instead of adate.
                if (!array.getJSONObject(i).getString("mess_date").split(" ")[0].equals(allDate)) {
                    allDate = array.getJSONObject(i).getString("mess_date").split(" ")[0];
                    messageDetailList.add(new MessageDetail("", "", "99", "", "", "", formatDateTime(array.getJSONObject(i).getString("mess_date"), context)));
                }
                // This layout carries no nicknames or media, so both nicks are set empty and media
                // stays null.
                messageDetail.setId(array.getJSONObject(i).getString("mess_no"));
                messageDetail.setSend_nick("");
                // Roles come from mess_from_type: "member" makes the sender role "1" and the
                // receiver role "0", and any other value swaps them, so exactly one side is "1".
                if(array.getJSONObject(i).getString("mess_from_type").equals("member")){
                    messageDetail.setSend_role("1");//會員
                    messageDetail.setReci_role("0");
                }else{
                    messageDetail.setSend_role("0");
                    messageDetail.setReci_role("1");
                }

                messageDetail.setReci_nick("");
                messageDetail.setMsg(array.getJSONObject(i).getString("mess_cont"));
                messageDetail.setAdate(array.getJSONObject(i).getString("mess_date"));
                messageDetailList.add(messageDetail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messageDetailList;
    }

    public String getAdate() {
        return adate;
    }

    public String getId() {
        return id;
    }

    public JSONObject getMedia() {
        return media;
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

    public void setMedia(JSONObject media) {
        this.media = media;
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


}
