/*
 * Plain holder for one chat message. It keeps the sender's nick, a numeric uuid and role, a colour
 * string, a speechTxt string and a time kept as a long. Values come only through the constructor
 * or setters. Nothing here parses or checks them, so each field is exactly what the caller passed.
 */
package com.quareno.yesliveclient.domain;

public class ChatroomHougong {
    private String msg;
    private long time;
    private int role;
    private String nick;
    private int uuid;
    private String color;
    private String speechTxt;

    public ChatroomHougong(String msg, long time, int role, String nick, int uuid, String color, String speechTxt) {
        this.msg = msg;
        this.time = time;
        this.role = role;
        this.nick = nick;
        this.uuid = uuid;
        this.color = color;
        this.speechTxt = speechTxt;
    }

    public String getColor() {
        return color;
    }

    public String getMsg() {
        return msg;
    }

    public String getNick() {
        return nick;
    }

    public int getRole() {
        return role;
    }

    public String getSpeechTxt() {
        return speechTxt;
    }

    public long getTime() {
        return time;
    }

    public int getUuid() {
        return uuid;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setSpeechTxt(String speechTxt) {
        this.speechTxt = speechTxt;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUuid(int uuid) {
        this.uuid = uuid;
    }
}
