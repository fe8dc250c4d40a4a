/*
 * Turns a JSON array of gallery items for a streamer's post into objects holding ext, id, isPay,
 * price and a src URL. parseArray rewrites src from ext and isPay. A paid item, video or not, gets
 * a payPic.php URL built from the host and the file name. A free video has its .jpg swapped for
 * .mp4, and any other free item keeps src as given.
 */
package com.quareno.yesliveclient.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 쇼호수들이 자신의 포스팅에 대해 가지고 있는 갤러리 아이템들
public class StreamerPostGallery {
	/**
	 * ext and isPay stay strings because parseArray only compares them to "1".
	 */
	private String src, id, isPay, ext, price;

	static public List<StreamerPostGallery> parseArray(JSONArray jsonArray) {
		List<StreamerPostGallery> list = new ArrayList<>();

		// Each element has its own try, so an element with a missing key is logged and left out
		// while the rest are still parsed.
		for(int i=0; i<jsonArray.length(); i++) {
			try {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				StreamerPostGallery gallery = new StreamerPostGallery();
				gallery.setExt(jsonObj.getString("ext"));
				gallery.setId(jsonObj.getString("id"));
				gallery.setIsPay(jsonObj.getString("isPay"));
				gallery.setPrice(jsonObj.getString("price"));

				// 비디오인 경우에, 썸네일이 비디오 url로 설정되도록 하드코딩한다.
				if(gallery.getExt().equals("1"))
				{
                    if(gallery.getIsPay().equals("1"))
                    {
                        String thumbUrl;
                        try {
                            thumbUrl = jsonObj.getString("src").split("/")[0] + "//" +
                                    jsonObj.getString("src").split("/")[2] + "/" +
                                    jsonObj.getString("src").split("/")[3] + "/payPic.php?id=" + jsonObj.getString("src").split("/")[5].split(".jpg")[0];
                            gallery.setSrc(thumbUrl);
						} catch (Exception e) {
                            thumbUrl = jsonObj.getString("src").split("/")[0] + "//" +
                                    jsonObj.getString("src").split("/")[2] + "/payPic.php?id=" + jsonObj.getString("src").split("/")[4].split(".jpg")[0];
                            gallery.setSrc(thumbUrl);
						}
                    }
                    else
                    {
                        String videoUrl = jsonObj.getString("src").split(".jpg")[0] + ".mp4";
                        gallery.setSrc(videoUrl);
                    }
				}
				else if(!gallery.getIsPay().equals("1"))
				{
					// 비디오도 아니고, 페이도 아닌 경우엔 추출되는 url로 전달!!
					gallery.setSrc(jsonObj.getString("src"));
				}
				else // 비디오가 아니고, 페이 이미지인 경우
				{
                    // Same payPic.php rewrite as the paid video branch, with the same fallback
                    // from index 5 to index 4.
                    String thumbUrl;
                    try {
                        thumbUrl = jsonObj.getString("src").split("/")[0] + "//" +
                                jsonObj.getString("src").split("/")[2] + "/" +
                                jsonObj.getString("src").split("/")[3] + "/payPic.php?id=" + jsonObj.getString("src").split("/")[5].split(".jpg")[0];
                        gallery.setSrc(thumbUrl);
                    } catch (Exception e) {
                        thumbUrl = jsonObj.getString("src").split("/")[0] + "//" +
                                jsonObj.getString("src").split("/")[2] +
                                "/payPic.php?id=" + jsonObj.getString("src").split("/")[4].split(".jpg")[0];
                        gallery.setSrc(thumbUrl);
                    }
				}
				list.add(gallery);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public String getExt() {
		return ext;
	}

	public String getId() {
		return id;
	}

	public String getIsPay() {
		return isPay;
	}

	public String getPrice() {
		return price;
	}

	public String getSrc() {
		return src;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsPay(String isPay) {
		this.isPay = isPay;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setSrc(String src) {
		this.src = src;
	}


}
