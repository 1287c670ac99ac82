/*
 * Four String fields, each with a getter and setter and null until set; unlike Order it has no
 * error field and no buyer or course fields.
 */
package com.melnono.melnono_shop.domain;

public class Order2 {

	private String oid;

	private String state;

	private String priceCount;

	private String stime;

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

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}
}
