/*
 * Holds one streamer's profile as read from a JSON object, plus a list of life picture URLs and a
 * Bitmap that callers set later. Two static factories read differently shaped JSON. parseJsonObj
 * reads the basic keys and leaves the point fields empty. parseJsonObjFrom44 also reads the two
 * point prices and the gift minimum. Both log and swallow parse failures, so a returned object may
 * be only partly filled.
 */
package com.quareno.yesliveclient.domain;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Streamer {
	private String id, nick, headPic, rank, roomViewer, isOfflineCall, multiPoint, onePoint, online;
	private int favor, giftPointsMinimum;
	/**
	 * Starts as an empty list so addLifePic works without a prior setLifePic; getLifePic hands out
	 * this same list, so a caller's changes to it show up here.
	 */
	private List<String> lifePic = new ArrayList<>();
	private Bitmap bmp;

	/**
	 * Keys are read in order, and the first missing key ends reading, leaving every later field
	 * null. room_viewer is the exception: it has its own try, so if it is absent only roomViewer
	 * stays null. multiPoint, onePoint and rank are set to "" instead of being read.
	 */
	public static Streamer parseJsonObj(JSONObject jsonObj) {
		Streamer streamer = new Streamer();

		try {
			streamer.setNick(jsonObj.getString("nick"));
			streamer.setHeadPic(jsonObj.getString("headpic"));
			streamer.setId(jsonObj.getString("id"));
			streamer.setIsOfflineCall(jsonObj.getString("isOfflineCall"));
			try {
				streamer.setRoomViewer(jsonObj.getString("room_viewer"));
			}catch (Exception e){}
			streamer.setMultiPoint("");
			streamer.setOnePoint("");
			streamer.setOnline(jsonObj.getString("online"));
			streamer.setRank("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return streamer;
	}

	/**
	 * Reads multi_point, one_point and giftPointsMinimum from the JSON and skips room_viewer. If
	 * giftPointsMinimum is missing or not an int, parsing stops there, so giftPointsMinimum stays
	 * 0 and rank stays null.
	 */
	public static Streamer parseJsonObjFrom44(JSONObject jsonObj)
	{
		Streamer streamer = new Streamer();

		try {
			streamer.setNick(jsonObj.getString("nick"));
			streamer.setHeadPic(jsonObj.getString("headpic"));
			streamer.setId(jsonObj.getString("id"));
			streamer.setIsOfflineCall(jsonObj.getString("isOfflineCall"));
			streamer.setMultiPoint(jsonObj.getString("multi_point"));
			streamer.setOnePoint(jsonObj.getString("one_point"));
			streamer.setOnline(jsonObj.getString("online"));
			streamer.setGiftPointsMinimum(jsonObj.getInt("giftPointsMinimum"));

			streamer.setRank("");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return streamer;
	}



	public void addLifePic(String url) {
		this.lifePic.add(url);
	}

	public Bitmap getBmp() {
		return bmp;
	}

	public int getFavor() {
		return favor;
	}

	public int getGiftPointsMinimum() {
		return giftPointsMinimum;
	}

	public String getHeadPic() {
		return headPic;
	}

	public String getId() {
		return id;
	}

	public String getIsOfflineCall() {
		return isOfflineCall;
	}

	public List<String> getLifePic() {
		return lifePic;
	}

	public String getMultiPoint() {
		return multiPoint;
	}

	public String getNick() {
		return nick;
	}

	public String getOnePoint() {
		return onePoint;
	}

	public String getOnline() {
		return online;
	}

	public String getRank() {
		return rank;
	}

	public String getRoomViewer() {
		return roomViewer;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public void setFavor(int favor) {
		this.favor = favor;
	}

	public void setGiftPointsMinimum(int giftPointsMinimum) {
		this.giftPointsMinimum = giftPointsMinimum;
	}

	public void setHeadPic(String headPic) {
		this.headPic = headPic;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsOfflineCall(String isOfflineCall) {
		this.isOfflineCall = isOfflineCall;
	}

	/**
	 * Keeps the caller's list itself, so later addLifePic calls add to that same list.
	 */
	public void setLifePic(List<String> lifePic) {
		this.lifePic = lifePic;
	}

	public void setMultiPoint(String multiPoint) {
		this.multiPoint = multiPoint;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setOnePoint(String onePoint) {
		this.onePoint = onePoint;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public void setRoomViewer(String roomViewer) {
		this.roomViewer = roomViewer;
	}

}
