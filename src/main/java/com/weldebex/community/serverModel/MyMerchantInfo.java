/*
 * Holds one merchant's fields as public data filled from outside. The two getters return the same
 * fields that callers may also read directly.
 */
package com.weldebex.community.serverModel;

/**
 * A merchant owned by the signed-in user. Callers read most fields directly; the spellings are
 * the server's.
 */
public class MyMerchantInfo {
	public int MerchantId;
	public String MerchantName;
	public String MerchantAddress;
	public String MerchatPhone;
	public String MerchatDescription;
	public String LogoUrl;
	public double Longitude;
	public double Latitude;

	public int getMerchantId() {
		return MerchantId;
	}

	public String getMerchantName() {
		return MerchantName;
	}
}
