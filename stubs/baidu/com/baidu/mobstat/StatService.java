// Stand-in for the Baidu SDK (mobile statistics): page statistics are not collected, so
// onResume and onPause do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
