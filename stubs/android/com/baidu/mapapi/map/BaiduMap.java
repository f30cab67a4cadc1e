// Stand-in for the Baidu Map SDK's BaiduMap: keeps the overlays added to it and the status last set,
// and asks its MapView to redraw. No tiles, no network.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	MapStatusUpdate status;
	private final MapView view;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	/**
	 * Returns nothing here; the Baidu SDK's addOverlay returns the Overlay it adds.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update;
		view.invalidate();
	}
}
