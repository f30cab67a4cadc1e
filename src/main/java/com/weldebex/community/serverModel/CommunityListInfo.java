package com.weldebex.community.serverModel;

/**
 * A community with its coordinates. Distance is not sent by the server; the screens set it, and
 * the natural order is by distance, nearest first.
 */
public class CommunityListInfo implements Comparable<CommunityListInfo> {
	private int CommunityId;
	private String CommunityName;
	private double Longitude;
	private double Latitude;
	private double Distance;

	public int getCommunityId() {
		return CommunityId;
	}

	public String getCommunityName() {
		return CommunityName;
	}

	public double getLongitude() {
		return Longitude;
	}

	public double getLatitude() {
		return Latitude;
	}

	public double getDistance() {
		return Distance;
	}

	public void setDistance(double distance) {
		this.Distance = distance;
	}

	@Override
	public int compareTo(CommunityListInfo other) {
		return Double.compare(Distance, other.Distance);
	}
}
