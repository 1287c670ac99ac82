/*
 * Holds one advertisement entry as four strings with getters and setters, storing and returning
 * each value unchanged.
 */
package com.melnono.melnono_shop.domain;

public class Head {

	/**
	 * 学校名称（简称）
	 */
	private String name;
	
	/**
	 * 广告标题
	 */
	private String ad_title;
	
	/**
	 * 图片地址
	 */
	private String ad_image_url;
	
	/**
	 * 课程班次简介列表点击跳转
	 */
	private String ad_bclist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAd_title() {
		return ad_title;
	}

	public void setAd_title(String ad_title) {
		this.ad_title = ad_title;
	}

	public String getAd_image_url() {
		return ad_image_url;
	}

	public void setAd_image_url(String ad_image_url) {
		this.ad_image_url = ad_image_url;
	}

	public String getAd_bclist() {
		return ad_bclist;
	}

	public void setAd_bclist(String ad_bclist) {
		this.ad_bclist = ad_bclist;
	}
	
	/**
	 * All four fields are printed in declaration order, and any unset field shows as null.
	 */
	@Override
	public String toString() {
		return "Head [name=" + name + ", ad_title=" + ad_title
				+ ", ad_image_url=" + ad_image_url + ", ad_bclist="
				+ ad_bclist + "]";
	}
}
