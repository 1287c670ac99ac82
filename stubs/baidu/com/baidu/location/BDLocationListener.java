// Stand-in for the Baidu SDK (location): the listener that LocationClient delivers a fix to.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
