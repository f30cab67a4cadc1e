// Stand-in for the Baidu Map SDK's BitmapDescriptor: the icon of a marker, kept as its resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
