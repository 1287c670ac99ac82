/*
 * Shows a campus address and centres a Baidu map on that campus's coordinates, both taken from the
 * intent extras "address" and "coordinate". The return button and the back key close the screen
 * with the backward transition, and resume and pause are reported to Baidu statistics.
 */
package com.melnono.melnono_shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mobstat.StatService;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 校区位置：显示地址，地图以校区坐标为中心
 */
public class SchoolLocationActivity extends Activity implements View.OnClickListener {

	private Button btn_return;
	private TextView tv_address;
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schoollocation);
		init();
		btn_return.setOnClickListener(this);
	}

	private void init() {
		btn_return = (Button) findViewById(R.id.btn_return);
		tv_address = (TextView) findViewById(R.id.tv_address);
		mMapView = (MapView) findViewById(R.id.bmapView);

		String address = getIntent().getStringExtra("address");
		// 坐标格式为 "经度,纬度"
		String coordinate = getIntent().getStringExtra("coordinate");
		tv_address.setText(address);

		// GeoPoint takes latitude first, in millionths of a degree, so the second field comes
		// first. For example, "116.4,39.9" gives latitude 39900000 and longitude 116400000, and
		// the int cast drops any further fraction.
		String[] coordinates = coordinate.split(",");
		GeoPoint point = new GeoPoint(
				(int) (Double.parseDouble(coordinates[1]) * 1E6),
				(int) (Double.parseDouble(coordinates[0]) * 1E6));
		mMapView.getController().setCenter(point);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			returnPre();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnPre();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This is the single exit path shared by the return button and the back key.
	 */
	private void returnPre() {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);// 百度统计
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);// 百度统计
		super.onPause();
	}
}
