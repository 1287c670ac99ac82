/*
 * Plain holder for one branch, read by the list adapters: getName, getAddress and getPhone fill
 * SchoolInfoAdapter rows, and getInitial supplies the letter ClassInfoAdapter shows above the
 * first row of each index section. coordinate and place are kept as single strings and not parsed
 * here.
 */
package com.melnono.melnono_shop.domain;

/**
 * 校区信息
 */
public class School {

	private String name;// 校区名称

	private String initial;// 首字母

	private String address;// 地址

	private String phone;// 电话

	private String coordinate;// 坐标 "经度,纬度"

	private String place;// 上课地点，逗号分隔

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(String coordinate) {
		this.coordinate = coordinate;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}
}
