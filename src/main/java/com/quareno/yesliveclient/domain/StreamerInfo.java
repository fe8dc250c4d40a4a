/*
 * Flat string record of a streamer's profile built from one JSON object, with life_pic kept as a
 * single string rather than a list. parseJsonObj fills it, and each field except _id has a getter
 * and setter.
 */
package com.quareno.yesliveclient.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamerInfo {
	private String id, nick, headpic, rank, life_pic, multi_point, one_point, online;
	private int _id;

	public StreamerInfo(){

	}

	/**
	 * Keys are read in order; the first missing one throws a JSONException, which is logged. The
	 * object is still returned, with that field and every later one left null. rank becomes ""
	 * only when every earlier key was found.
	 */
	public static StreamerInfo parseJsonObj(JSONObject jsonObj){
		StreamerInfo streamerInfo = new StreamerInfo();

		try{
			streamerInfo.setNick(jsonObj.getString("nick"));
			streamerInfo.setHeadpic(jsonObj.getString("headpic"));
			streamerInfo.setId(jsonObj.getString("id"));
			streamerInfo.setLife_pic(jsonObj.getString("life_pic"));
			streamerInfo.setMulti_point(jsonObj.getString("multi_point"));
			streamerInfo.setOne_point(jsonObj.getString("one_point"));
			streamerInfo.setOnline(jsonObj.getString("online"));
			streamerInfo.setRank("");
		}catch (JSONException e){
			e.printStackTrace();
		}

		return streamerInfo;

	}

	public String getHeadpic() {
		return headpic;
	}
	public String getId() {
		return id;
	}
	public String getLife_pic() {
		return life_pic;
	}
	public String getMulti_point() {
		return multi_point;
	}
	public String getNick() {
		return nick;
	}
	public String getOne_point() {
		return one_point;
	}
	public String getOnline() {
		return online;
	}
	public String getRank() {
		return rank;
	}
	public void setHeadpic(String headpic) {
		this.headpic = headpic;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLife_pic(String life_pic) {
		this.life_pic = life_pic;
	}
	public void setMulti_point(String multi_point) {
		this.multi_point = multi_point;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public void setOne_point(String one_point) {
		this.one_point = one_point;
	}
	public void setOnline(String online) {
		this.online = online;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	
}
