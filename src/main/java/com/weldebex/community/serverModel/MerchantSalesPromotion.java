package com.weldebex.community.serverModel;

/**
 * An approved promotion as listed on a merchant's detail. Callers read the fields directly.
 */
public class MerchantSalesPromotion {
	public String ImageURL;
	public String GroupPurName;
	public String GroupPurDes;
	public String CreatedDate;
	public String ModifiedDate;
}
