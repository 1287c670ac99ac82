// Stand-in for the Baidu SDK (map): no map renderer. A plain view that shows only what it is
// given: a flat background and, once a centre is set, a marker in the middle with the centre's
// coordinates as text.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapView extends View {

	private MapController controller = new MapController(this);
	private GeoPoint center;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.parseColor("#e8e4d8"));
		if (center == null) {
			return;
		}
		float x = getWidth() / 2f;
		float y = getHeight() / 2f;
		float density = getResources().getDisplayMetrics().density;
		paint.setColor(Color.parseColor("#cd2626"));
		canvas.drawCircle(x, y, 8 * density, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(14 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		String text = String.format("纬度：%.6f  经度：%.6f",
				center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6);
		canvas.drawText(text, x, y + 30 * density, paint);
	}
}
