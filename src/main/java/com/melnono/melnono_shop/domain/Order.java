/*
 * Holds one order reply as plain fields with a getter and setter each, except sex, which only has
 * a setter; nothing is checked or derived. String and array fields stay null, and cartcount stays
 * 0, until a setter runs.
 */
package com.melnono.melnono_shop.domain;

/**
 * An order as the server answers it. error is "" on success, else the server's message.
 */
public class Order {

	/**
	 * Null means setError was never called.
	 */
	private String error;

	private String oid;

	private String priceCount;

	private int cartcount;

	private String[] title;

	private String psfangshi;

	private String truename;

	private String sex;

	private String idcard;

	private String tel;

	private String email;

	private String[] kcdd;

	private String[] sksj;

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

	public String getPriceCount() {
		return priceCount;
	}

	public void setPriceCount(String priceCount) {
		this.priceCount = priceCount;
	}

	public int getCartcount() {
		return cartcount;
	}

	public void setCartcount(int cartcount) {
		this.cartcount = cartcount;
	}

	/**
	 * Returns the array the setter stored, not a copy, so a caller's edits show in this order;
	 * getKcdd and getSksj behave the same way.
	 */
	public String[] getTitle() {
		return title;
	}

	public void setTitle(String[] title) {
		this.title = title;
	}

	public String getPsfangshi() {
		return psfangshi;
	}

	public void setPsfangshi(String psfangshi) {
		this.psfangshi = psfangshi;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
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

	public String[] getKcdd() {
		return kcdd;
	}

	public void setKcdd(String[] kcdd) {
		this.kcdd = kcdd;
	}

	public String[] getSksj() {
		return sksj;
	}

	public void setSksj(String[] sksj) {
		this.sksj = sksj;
	}
}
