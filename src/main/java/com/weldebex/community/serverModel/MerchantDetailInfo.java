package com.weldebex.community.serverModel;

import java.util.ArrayList;

/**
 * A merchant's detail: its approved promotions (PurchaseInfo, null when there are none) and its
 * newest comments. Distance is not sent by the server; the screen sets it from the coordinates.
 */
public class MerchantDetailInfo {
	private String MerchantName;
	private String ImageURL;
	private String AvgScore;
	private String MobileNumber;
	private String MerchantAddress;
	private String MerchantDes;
	private double Longitude;
	private double Latitude;
	private double Distance;
	private ArrayList<PromotionInfo> PurchaseInfo;
	private ArrayList<MerchantCommentInfo> CommentInfo;

	public String getMerchantName() {
		return MerchantName;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public String getAvgScore() {
		return AvgScore;
	}

	public String getMobileNumber() {
		return MobileNumber;
	}

	public String getMerchantAddress() {
		return MerchantAddress;
	}

	public String getMerchantDes() {
		return MerchantDes;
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

	public ArrayList<PromotionInfo> getPurchaseInfo() {
		return PurchaseInfo;
	}

	public ArrayList<MerchantCommentInfo> getCommentInfo() {
		return CommentInfo;
	}
}
