package com.weldebex.community.serverModel;

/**
 * A home carousel entry: Address is the picture, PictureUrl an optional link, DetailInfo the text shown without a link.
 */
public class HomeCarousel {
	private String Name;
	private String Address;
	private String PictureUrl;
	private String DetailInfo;

	public String getName() {
		return Name;
	}

	public String getAddress() {
		return Address;
	}

	public String getPictureUrl() {
		return PictureUrl;
	}

	public String getDetailInfo() {
		return DetailInfo;
	}
}
