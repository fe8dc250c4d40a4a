/*
 * Holds one row of the private-message list returned by the API, keeping each field as received,
 * and turns a JSON array of such rows into a list. parse builds each Message through its setters
 * and reads every field from the same array element. It adds the Message only after all eleven
 * keys were read. An element missing any key, or with an isOtherPuber that is not an integer, is
 * logged and left out, while later elements are still processed.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 通訊錄domain - 私訊清單
 */
public class Message{
    /**
     * API回傳的資料
     */
    private String id;
    private String msg_id;
    private String msg;
    private String adate;
    /**
     * Only field whose name starts upper case; the constructor and setUnreadCount assign it
     * without this because their parameter is spelled unreadCount, so the two names do not clash.
     */
    private String UnreadCount;
    private String pic;
    private String nick;
    private String room;
    private String isBlock;
    private String isMute;
    /**
     * Only non-string field; parse reads it with getInt, so the API value must convert to an int.
     */
    private int isOtherPuber;


    /**
     * Takes isMute before isBlock, the reverse of the field order, and assigns them by name, so
     * callers must pass mute then block or the two flags swap.
     */
    public Message(String id, String msg_id, String msg, String adate, String unreadCount, String pic, String nick, String room, String isMute, String isBlock, int isOtherPuber) {
        this.id = id;
        this.msg_id = msg_id;
        this.msg = msg;
        this.adate = adate;
        UnreadCount = unreadCount;
        this.pic = pic;
        this.nick = nick;
        this.room = room;
        this.isBlock = isBlock;
        this.isMute = isMute;
        this.isOtherPuber = isOtherPuber;
    }
    /**
     * Used by parse, which fills every field through the setters.
     */
    public Message(){}

    /**
     * 把JSONArray轉成ArrayList<Message>可以使用的型態, 解析失敗的項目不加入
     */
    public static List<Message> parse( JSONArray array ) {

        List<Message> messageList = new ArrayList<Message>();

        // Each element is handled on its own, and an empty array gives an empty list.
        for( int i = 0 ; i < array.length() ; i++ ) {
            Message message = new Message();

            try {
                message.setId(array.getJSONObject(i).getString("id"));
                message.setMsg_id(array.getJSONObject(i).getString("msg_id"));
                message.setMsg(array.getJSONObject(i).getString("msg"));
                message.setAdate(array.getJSONObject(i).getString("adate"));
                message.setUnreadCount(array.getJSONObject(i).getString("UnreadCount"));
                message.setPic(array.getJSONObject(i).getString("pic"));
                message.setNick(array.getJSONObject(i).getString("nick"));
                message.setRoom(array.getJSONObject(i).getString("room"));
                message.setIsBlock(array.getJSONObject(i).getString("isBlock"));
                message.setIsMute(array.getJSONObject(i).getString("isMute"));
                message.setIsOtherPuber(array.getJSONObject(i).getInt("isOtherPuber"));
                // Added only after every getter above succeeded, so a half-filled Message never
                // reaches the list.
                messageList.add(message);
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
        return messageList;
    }


    public String getAdate() {
        return adate;
    }

    public String getId() {
        return id;
    }

    public String getIsBlock() {
        return isBlock;
    }

    public String getIsMute() {
        return isMute;
    }

    public int getIsOtherPuber() {return isOtherPuber;}

    public String getMsg() {
        return msg;
    }

    public String getMsg_id() {
        return msg_id;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    public String getRoom() {
        return room;
    }

    public String getUnreadCount() {
        return UnreadCount;
    }

    public void setAdate(String adate) {
        this.adate = adate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsBlock(String isBlock) {
        this.isBlock = isBlock;
    }

    public void setIsMute(String isMute) {
        this.isMute = isMute;
    }

    public void setIsOtherPuber(int isOtherPuber) {
        this.isOtherPuber = isOtherPuber;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsg_id(String msg_id) {
        this.msg_id = msg_id;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setUnreadCount(String unreadCount) {
        UnreadCount = unreadCount;
    }

}
