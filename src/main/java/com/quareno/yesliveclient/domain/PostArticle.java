/*
 * Represents one post in the feed and builds it from a JSON object. parse fills a fresh instance
 * through its setters and turns the photo array into a list through
 * PostArticlePhoto.parseJsonArray. It returns null instead of a partial object when any step
 * throws. all_favorite is the only key that may be absent; it is read only when present and
 * otherwise stays null.
 */
package com.quareno.yesliveclient.domain;

import java.util.List;

import org.json.JSONObject;

/**
 * 動態貼文domain
 */
public class PostArticle{
    /**
     * API回傳的資料
     */
    private String id;//貼文編號
    private String puber_id;//公播主編號
    private String content;//貼文的內容
    /**
     * Filled in parse from the JSON key photo, not photos.
     */
    private List<JSONObject> photos;//貼文所使用到的圖片
    private String adate;//貼文的PO時間
    private String all_like;                    // 某公播主的讚數
    private String my_like;                     // 某會員是否按過此讚(0:未按, 1:已按)
    private String favorite;                     // 收藏(0:未加到favorite, 1:已加到)
    private String nick;//貼文主的暱稱
    private String headpic;//貼文主的頭像
    private String all_favorite;//貼文主收到加入favorite次數


    /**
     * Sets every field except all_favorite, which stays null unless setAll_favorite is called.
     */
    public PostArticle(String id, String puber_id, String content, List<JSONObject> photos, String adate, String all_like, String my_like, String favorite, String nick, String headpic) {
        this.id = id;
        this.puber_id = puber_id;
        this.content = content;
        this.photos = photos;
        this.adate = adate;
        this.all_like = all_like;
        this.my_like = my_like;
        this.favorite = favorite;
        this.nick = nick;
        this.headpic = headpic;
    }

    public PostArticle() {
    }

    public static PostArticle parse(JSONObject json) {
        // Any exception, including one raised while converting the photos, is caught, logged and
        // turned into a null result, so callers must check for null.
        try {
            PostArticle postArticle = new PostArticle();

            postArticle.setId(json.getString("id"));
            postArticle.setContent(json.getString("content"));
            // The JSON key is photo, singular; a missing key or a non-array value throws and makes
            // the whole post null.
            postArticle.setPhotos(PostArticlePhoto.parseJsonArray(json.getJSONArray("photo")));
            postArticle.setAdate(json.getString("adate"));
            postArticle.setAll_like(json.getString("all_like"));
            postArticle.setMy_like(json.getString("my_like"));
            postArticle.setFavorite(json.getString("favorite"));
            postArticle.setHeadpic(json.getString("headpic"));
            postArticle.setNick(json.getString("nick"));
            // puber_id is read last among the required keys, so its absence still discards
            // everything read before it.
            postArticle.setPuber_id(json.getString("puber_id"));
            // Guarded with has because all_favorite is the only optional key; without the check an
            // absent value would throw and discard the post.
            if(json.has("all_favorite")) {
                postArticle.setAll_favorite(json.getString("all_favorite"));
            }
            return postArticle;

        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only through the catch.
        return null;
    }


    public String getAdate() {
        return adate;
    }

    public String getAll_favorite() {
        return all_favorite;
    }

    public String getAll_like() {
        return all_like;
    }

    public String getContent() {
        return content;
    }

    public String getFavorite() {
        return favorite;
    }

    public String getHeadpic() {
        return headpic;
    }

    public String getId() {
        return id;
    }

    public String getMy_like() {
        return my_like;
    }

    public String getNick() {
        return nick;
    }

    public List<JSONObject> getPhotos() {
        return photos;
    }

    public String getPuber_id() {
        return puber_id;
    }

    public void setAdate(String adate) {
        this.adate = adate;
    }

    public void setAll_favorite(String all_favorite) {
        this.all_favorite = all_favorite;
    }

    public void setAll_like(String all_like) {
        this.all_like = all_like;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    public void setHeadpic(String headpic) {
        this.headpic = headpic;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMy_like(String my_like) {
        this.my_like = my_like;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPhotos(List<JSONObject> photos) {
        this.photos = photos;
    }

    public void setPuber_id(String puber_id) {
        this.puber_id = puber_id;
    }

}
