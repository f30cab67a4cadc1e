// Stand-in for the Baidu Map SDK's MapView: a plain view (usable from layout XML) that draws a plain
// background and a dot for each marker around the centre its BaiduMap was given. No tiles, no network.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Needs no SDKInitializer.initialize call first, unlike the Baidu SDK's MapView, and has no
	 * onResume, onPause or onDestroy.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// pixels per degree at the status's zoom (256-pixel world at zoom 0)
		double scale = map.status == null ? 0 : 256 * Math.pow(2, map.status.zoom) / 360;
		paint.setColor(Color.rgb(0xD0, 0x30, 0x30));
		for (OverlayOptions o : map.overlays) {
			if (!(o instanceof MarkerOptions) || ((MarkerOptions) o).position == null) {
				continue;
			}
			MarkerOptions m = (MarkerOptions) o;
			float x = cx, y = cy;
			if (map.status != null && map.status.target != null) {
				x += (float) ((m.position.longitude - map.status.target.longitude) * scale);
				y -= (float) ((m.position.latitude - map.status.target.latitude) * scale);
			}
			// Marker icons are ignored.
			canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
		}
	}
}
