/*
 * Holds a user's nickname, point balance, token and integer status, filled either by setters after
 * the empty constructor or all at once.
 */
package com.quareno.yesliveclient.domain;

public class User {
	private String nick, point, token;
	private int status;

	public User() {
		super();
	}
	/**
	 * Parameters come in the order status, point, nick, token, unlike the field declarations.
	 */
	public User(int status, String point, String nick, String token) {
		super();
		this.status = status;
		this.point = point;
		this.nick = nick;
		this.token = token;
	}
	public String getNick() {
		return nick;
	}
	public String getPoint() {
		return point;
	}
	public int getStatus() {
		return status;
	}
	public String getToken() {
		return token;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public void setPoint(String point) {
		this.point = point;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
