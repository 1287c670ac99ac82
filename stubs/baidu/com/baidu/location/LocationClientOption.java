// Stand-in for the Baidu SDK (location): the options are kept but change nothing, since the
// stand-in's position comes from a setting.
package com.baidu.location;

public class LocationClientOption {

	private boolean openGps;
	private String coorType;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}
}
