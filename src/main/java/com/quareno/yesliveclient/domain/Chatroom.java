/*
 * Plain holder for one chat line: its text, a time kept as a string, and an integer role, all set
 * through the constructor or setters.
 */
package com.quareno.yesliveclient.domain;

public class Chatroom {
    private String content;
    private String time;
    private int role;

    public Chatroom(String content, String time, int role) {
        this.content = content;
        this.time = time;
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public int getRole() {
        return role;
    }

    public String getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
