/*
 * Robolectric tests of MessageDetail.parse, which turns a JSON array of chat messages into a list
 * with a day header inserted before each new day.
 */
package com.quareno.yesliveclient.domain;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

    /**
     * Builds one message with fixed sender and receiver fields; msg is "hi " plus the id so an
     * entry can be recognised by its text, and media is a JSON null.
     */
    private static JSONObject message(String id, String adate) throws Exception {
        return new JSONObject().put("id", id).put("send_nick", "Mia").put("send_role", "1")
                .put("reci_nick", "me").put("reci_role", "0").put("msg", "hi " + id).put("adate", adate)
                .put("media", JSONObject.NULL);
    }

    /** A chat thread gets one day header (send_role "99") before each new day, labelled from the strings. */
    @Test
    public void parseInsertsOneDayLabelPerDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One second before now, in the adate format, so the third message falls on today.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 1000));
        JSONArray array = new JSONArray()
                .put(message("1", "2020-01-05 10:00:00"))
                .put(message("2", "2020-01-05 11:00:00"))
                .put(message("3", now));

        List<MessageDetail> list = MessageDetail.parse(array, context);

        // Three messages and two headers: the 5 January header, messages 1 and 2, the today
        // header, then message 3.
        assertEquals(5, list.size());
        assertEquals("99", list.get(0).getSend_role());
        // The label is the date, two spaces, then the English weekday.
        assertEquals("2020-01-05  Sunday", list.get(0).getAdate());
        assertEquals("hi 2", list.get(2).getMsg());
        assertEquals("Today", list.get(3).getAdate());
        assertEquals("3", list.get(4).getId());
    }

    /** A date without a time still gives its day header, labelled with the date as sent, and keeps the rest of the thread. */
    @Test
    public void dateWithoutTimeKeepsTheThread() throws Exception {
        JSONArray array = new JSONArray().put(message("1", "2020-01-05")).put(message("2", "2020-01-06 10:00:00"));

        List<MessageDetail> list = MessageDetail.parse(array, RuntimeEnvironment.getApplication());

        // The two messages fall on different days, so each gets its own header: 2 + 2 = 4.
        assertEquals(4, list.size());
        assertEquals("2020-01-05", list.get(0).getAdate());
        assertEquals("1", list.get(1).getId());
        // Index 3 because the 6 January header sits at index 2.
        assertEquals("2", list.get(3).getId());
    }
}
