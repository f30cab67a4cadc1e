package com.weldebex.community.serverModel;

/**
 * A merchant in a list. Distance is not sent by the server; the screens set it from the coordinates.
 */
public class MerchantListInfo {
	private int MerchantId;
	private String MerchantName;
	private String Logo;
	private String GroupTitile;
	private String CreatedDate;
	private double Longitude;
	private double Latitude;
	private double Distance;

	public int getMerchantId() {
		return MerchantId;
	}

	public String getMerchantName() {
		return MerchantName;
	}

	public String getLogo() {
		return Logo;
	}

	public String getGroupTitile() {
		return GroupTitile;
	}

	public String getCreatedDate() {
		return CreatedDate;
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
}
