/*
 * Holds one course record as plain strings plus one int, each reachable through a getter and
 * setter pair. Values are stored and returned exactly as given, with nothing parsed, checked or
 * converted, so any meaning or format of the strings is left to the code that fills and reads
 * them.
 */
package com.melnono.melnono_shop.domain;

public class Course {

	private String aid;

	private String title;

	private String bc;
	
	private String bb;
	
	private String bx;
	
	private String kksj;
	
	private String sksj;
	
	private String kcdd;
	
	private String zsrs;
	
	private String xs;
	
	private String kcts;
	
	private String km;
	
	private String kcsm;
	
	private String sqfx;
	
	/**
	 * 方学坐标维度信息
	 */
	private String fx_zuobiao;
	
	/**
	 * 方学详细地址
	 */
	private String fx_dizhi;
	
	/**
	 * 方学联系电话
	 */
	private String fx_dianhua;
	
	/**
	 * 课程费用
	 */
	private String feiyong;
	
	/**
	 * 考点情况
	 */
	private String kbqk;
	
	/**
	 * 招生情况
	 */
	private String zsqk;

	/**
	 * 学员分享
	 */
	private String other;

	/**
	 * As a primitive int this is 0 until setIs_collect is called, unlike the string fields, which
	 * start as null.
	 */
	private int is_collect;
	
	/**
	 * Each string getter returns the field as it stands, which is null until its setter has run,
	 * so callers must allow for null.
	 */
	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}
	
	public String getKm() {
		return km;
	}

	public void setKm(String km) {
		this.km = km;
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
	
	public String getBc() {
		return bc;
	}
	
	public void setBc(String bc) {
		this.bc = bc;
	}
	
	public String getBb() {
		return bb;
	}
	
	public void setBb(String bb) {
		this.bb = bb;
	}
	
	
	public String getBx() {
		return bx;
	}
	
	public void setBx(String bx) {
		this.bx = bx;
	}
	
	
	public String getKksj() {
		return kksj;
	}

	public void setKksj(String kksj) {
		this.kksj = kksj;
	}

	public String getSksj() {
		return sksj;
	}
	
	public void setSksj(String sksj) {
		this.sksj = sksj;
	}
	
	public String getKcdd() {
		return kcdd;
	}
	
	public void setKcdd(String kcdd) {
		this.kcdd = kcdd;
	}
	
	public String getZsrs() {
		return zsrs;
	}
	
	public void setZsrs(String zsrs) {
		this.zsrs = zsrs;
	}
	
	public String getXs() {
		return xs;
	}
	
	public void setXs(String xs) {
		this.xs = xs;
	}
	
	public String getKcts() {
		return kcts;
	}
	
	public void setKcts(String kcts) {
		this.kcts = kcts;
	}
	
	public String getKcsm() {
		return kcsm;
	}

	public void setKcsm(String kcsm) {
		this.kcsm = kcsm;
	}

	public String getSqfx() {
		return sqfx;
	}
	
	public void setSqfx(String sqfx) {
		this.sqfx = sqfx;
	}

	public String getFx_zuobiao() {
		return fx_zuobiao;
	}

	public void setFx_zuobiao(String fx_zuobiao) {
		this.fx_zuobiao = fx_zuobiao;
	}
	
	public String getFx_dizhi() {
		return fx_dizhi;
	}

	public void setFx_dizhi(String fx_dizhi) {
		this.fx_dizhi = fx_dizhi;
	}

	public String getFx_dianhua() {
		return fx_dianhua;
	}

	public void setFx_dianhua(String fx_dianhua) {
		this.fx_dianhua = fx_dianhua;
	}

	public String getFeiyong() {
		return feiyong;
	}

	public void setFeiyong(String feiyong) {
		this.feiyong = feiyong;
	}

	public String getKbqk() {
		return kbqk;
	}

	public void setKbqk(String kbqk) {
		this.kbqk = kbqk;
	}

	public String getZsqk() {
		return zsqk;
	}

	public void setZsqk(String zsqk) {
		this.zsqk = zsqk;
	}

	/**
	 * Fields appear in declaration order, but other and is_collect are not part of the output; a
	 * field that was never set prints as the text null.
	 */
	@Override
	public String toString() {
		return "Course [aid=" + aid + ", title=" + title + ", bc=" + bc
				+ ", bb=" + bb + ", bx=" + bx + ", kksj=" + kksj + ", sksj="
				+ sksj + ", kcdd=" + kcdd + ", zsrs=" + zsrs + ", xs=" + xs
				+ ", kcts=" + kcts + ", km=" + km + ", kcsm=" + kcsm
				+ ", sqfx=" + sqfx + ", fx_zuobiao=" + fx_zuobiao
				+ ", fx_dizhi=" + fx_dizhi + ", fx_dianhua=" + fx_dianhua
				+ ", feiyong=" + feiyong + ", kbqk=" + kbqk + ", zsqk=" + zsqk
				+ "]";
	}


	/**
	 * Returns the stored value unchanged; any int is accepted by the setter below.
	 */
	public int getIs_collect() {
		return is_collect;
	}

	public void setIs_collect(int is_collect) {
		this.is_collect = is_collect;
	}
}
