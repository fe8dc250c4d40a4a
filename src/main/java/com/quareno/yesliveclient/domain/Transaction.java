/*
 * Holds one point transaction with every field kept as a string. It is built either through the
 * full constructor or in bulk by parse from a JSON array. parse needs an Android Context only to
 * load the R.string.point_purchase text, which stands in for a charge_date that arrives as "null".
 */
package com.quareno.yesliveclient.domain;

import android.content.Context;

import com.quareno.yesliveclient.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// 포인트 거래의 정보를 담고 있는 객체
public class Transaction {
	private String id, Tcode, pay_title, point, money, status, charge_date, adate;

	/**
	 * Any exception while reading an element, such as a missing key or a non-object entry,
	 * silently drops that element. The result can be shorter than the array or empty, but is never
	 * null.
	 */
	static public List<Transaction> parse(JSONArray jsonArr, Context context) {
		List<Transaction> list = new ArrayList<Transaction>();
		for(int i=0; i<jsonArr.length(); i++) {
			try {
				Transaction transaction = new Transaction();
				transaction.setAdate(jsonArr.getJSONObject(i).getString("adate"));
				// A charge_date equal to the text "null" is replaced by the localized
				// point-purchase label, so callers always get displayable text.
				if(jsonArr.getJSONObject(i).getString("charge_date").equals("null")) {
					transaction.setCharge_date(context.getResources().getString(R.string.point_purchase));
				} else transaction.setCharge_date(jsonArr.getJSONObject(i).getString("charge_date"));
				transaction.setMoney(jsonArr.getJSONObject(i).getString("money"));
				transaction.setPay_title(jsonArr.getJSONObject(i).getString("pay_title"));
				transaction.setPoint(jsonArr.getJSONObject(i).getString("point"));
				transaction.setStatus(jsonArr.getJSONObject(i).getString("status"));
				transaction.setTcode(jsonArr.getJSONObject(i).getString("Tcode"));
				transaction.setId(jsonArr.getJSONObject(i).getString("id"));
				list.add(transaction);
			} catch(Exception e) {			}
		}
		return list;
	}

	public Transaction() {
		super();
	}
	/**
	 * Arguments are stored as given, in the same order the fields are declared; tcode goes into
	 * the field Tcode.
	 */
	public Transaction(String id, String tcode, String pay_title, String point, String money, String status,String charge_date,String adate) {
		super();
		this.id = id;
		Tcode = tcode;
		this.pay_title = pay_title;
		this.point = point;
		this.money = money;
		this.status = status;
		this.charge_date = charge_date;
		this.adate = adate;
	}

	public String getAdate() {
		return adate;
	}
	public String getCharge_date() {return charge_date;}

	public String getId() {
		return id;
	}

	public String getMoney() {
		return money;
	}
	public String getPay_title() {
		return pay_title;
	}
	public String getPoint() {
		return point;
	}
	public String getStatus() {
		return status;
	}
	public String getTcode() {
		return Tcode;
	}
	public void setAdate(String adate) {
		this.adate = adate;
	}
	public void setCharge_date(String charge_date) {this.charge_date = charge_date;}
	public void setId(String id) {
		this.id = id;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public void setPay_title(String pay_title) {
		this.pay_title = pay_title;
	}
	public void setPoint(String point) {
		this.point = point;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTcode(String tcode) {
		Tcode = tcode;
	}
}
