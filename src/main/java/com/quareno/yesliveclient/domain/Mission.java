/*
 * Holds one mission as text fields and offers two ways to build it from a JSON object.
 * parseDoingJson reads all fifteen keys for a mission the account has already taken.
 * parseNeverJson reads only the seven shared keys and fills the account-specific fields with empty
 * strings and an executed count of "0". Both swallow every exception without logging and still
 * return the object, so a caller always gets a non-null Mission whose fields after the first
 * failing key are null.
 */
package com.quareno.yesliveclient.domain;

import org.json.JSONObject;

/**
 * 任務domain
 */
public class Mission{
    private String title;           // 任務title
    private String content;         // 任務內容
    private String kind;            // 任務種類
    private String dateStart;       // 任務開始日期
    private String dateEnd;         // 任務結束日期
    private String point;           // 此任務所獲點數
    private String count;           // 此任務總體可接帳號數
    private String id;              // 已建任務編號
    private String missionId;       // 大任務編號
    private String userId;          // 此任務創建者編號
    private String exeCount;        // 此任務總體已接帳號數
    private String isOK;            // 有此任務時，本帳號是否已接此任務
    private String isExpire;        // 有此任務時，本帳號是否過期
    private String isGetPoint;      // 有此任務時，本帳號是否已領點數
    private String aDate;           // 任務創建日


    /**
     * 已接的任務
     */
    public static Mission parseDoingJson( JSONObject object ) {

        // Created before the try so the partly filled object can still be returned when a key is
        // missing.
        Mission mission = new Mission();

        try {
            mission.setTitle(object.getString("title"));
            mission.setContent(object.getString("content"));
            mission.setKind(object.getString("kind"));
            // The start and end keys are spelled DateStart and DateEnd with capitals, unlike the
            // lower-case keys around them, and org.json lookups are case sensitive.
            mission.setDateStart(object.getString("DateStart"));
            mission.setDateEnd(object.getString("DateEnd"));
            mission.setPoint(object.getString("point"));
            mission.setCount(object.getString("count"));
            mission.setId(object.getString("id"));
            // JSON keys use underscores (mission_id, user_id, exe_count) while the setters use
            // camel case.
            mission.setMissionId(object.getString("mission_id"));
            mission.setUserId(object.getString("user_id"));
            mission.setExeCount(object.getString("exe_count"));
            mission.setIsOK(object.getString("isOK"));
            mission.setIsExpire(object.getString("isExpire"));
            mission.setIsGetPoint(object.getString("isGetPoint"));
            // The creation date comes from the lower-case adate key.
            mission.setaDate(object.getString("adate"));
        } catch( Exception e ) {
        }

        // Reached even after a failure because the catch is empty; for example a missing point key
        // leaves point, count and every later field null while title through DateEnd are set.
        return mission;

    }
    /**
     * 尚未接的任務，本帳號相關欄位填預設值
     */
    public static Mission parseNeverJson( JSONObject object ) {

        Mission mission = new Mission();

        try {
            mission.setTitle(object.getString("title"));
            mission.setContent(object.getString("content"));
            mission.setKind(object.getString("kind"));
            mission.setDateStart(object.getString("DateStart"));
            mission.setDateEnd(object.getString("DateEnd"));
            mission.setPoint(object.getString("point"));
            mission.setCount(object.getString("count"));
            // No account has taken this mission yet, so the ids, status flags and creation date
            // are empty strings rather than null.
            mission.setId("");
            mission.setMissionId("");
            mission.setUserId("");
            // The executed count starts at "0" so it reads as zero accounts rather than an empty
            // value.
            mission.setExeCount("0");
            mission.setIsOK("");
            mission.setIsExpire("");
            mission.setIsGetPoint("");
            mission.setaDate("");
        } catch( Exception e ) {
        }

        // As in parseDoingJson, a missing shared key leaves that field and every field after it
        // null; the defaults above are skipped as well, since they follow the shared reads inside
        // the same try.
        return mission;

    }
    public String getContent() {
        return content;
    }

    public String getCount() {
        return count;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getExeCount() {
        return exeCount;
    }

    public String getId() {
        return id;
    }

    public String getIsExpire() {
        return isExpire;
    }

    public String getIsGetPoint() {
        return isGetPoint;
    }

    public String getIsOK() {
        return isOK;
    }

    public String getKind() {
        return kind;
    }

    public String getMissionId() {
        return missionId;
    }

    public String getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getaDate() {
        return aDate;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public void setExeCount(String exeCount) {
        this.exeCount = exeCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsExpire(String isExpire) {
        this.isExpire = isExpire;
    }

    public void setIsGetPoint(String isGetPoint) {
        this.isGetPoint = isGetPoint;
    }

    public void setIsOK(String isOK) {
        this.isOK = isOK;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setaDate(String aDate) {
        this.aDate = aDate;
    }
}
