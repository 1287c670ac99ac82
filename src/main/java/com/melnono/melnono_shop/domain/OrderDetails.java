/*
 * Plain holder for one order reply: every field has a setter, and all but paytype and stime also
 * have a getter, so those two can be stored here but not read back. Every field is a String and
 * stays null until set; nothing here splits the joined course strings.
 */
package com.melnono.melnono_shop.domain;

/**
 * One order with its buyer. The course fields list the order's courses in turn, joined by "；";
 * kcbb is the place.
 */
public class OrderDetails {

	/**
	 * Null until setError runs; no method here inspects it.
	 */
	private String error;

	private String oid;

	private String state;

	private String priceCount;

	private String paytype;

	private String consignee;

	private String tel;

	private String email;

	private String stime;

	private String aid;

	private String title;

	private String sksj;

	private String bc;

	private String kcbb;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPriceCount() {
		return priceCount;
	}

	public void setPriceCount(String priceCount) {
		this.priceCount = priceCount;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSksj() {
		return sksj;
	}

	public void setSksj(String sksj) {
		this.sksj = sksj;
	}

	public String getBc() {
		return bc;
	}

	public void setBc(String bc) {
		this.bc = bc;
	}

	public String getKcbb() {
		return kcbb;
	}

	public void setKcbb(String kcbb) {
		this.kcbb = kcbb;
	}
}
