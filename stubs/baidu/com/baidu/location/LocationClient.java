// Stand-in for the Baidu SDK (location): a device with a fixed position. start() delivers one
// BDLocation to the listener on the main thread, taken from the system property "stub.location"
// ("<latitude>,<longitude>"); without it the location is 0,0, which the app treats as unknown.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private BDLocationListener listener;
	private LocationClientOption option;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * The fix is posted, not delivered at once: callers start the client in onCreate before
	 * their listener's fields are ready.
	 */
	public void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (started && listener != null) {
					listener.onReceiveLocation(readLocation());
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private static BDLocation readLocation() {
		String setting = System.getProperty("stub.location");
		if (setting == null || setting.trim().length() == 0) {
			return new BDLocation(0, 0);
		}
		String[] parts = setting.split(",");
		return new BDLocation(Double.parseDouble(parts[0].trim()),
				Double.parseDouble(parts[1].trim()));
	}
}
