/*
 * Read-only promotion of the user's own merchant. Unlike PromotionInfo, it carries an int id and a
 * description, and has no change date.
 */
package com.weldebex.community.serverModel;

/**
 * A promotion of the signed-in user's merchant.
 */
public class SalesPromotionInfo {
	private int GroupPurchaseId;
	private String ImageURL;
	private String GroupPurName;
	private String GroupPurDes;
	private String CreatedDate;

	public int getGroupPurchaseId() {
		return GroupPurchaseId;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public String getGroupPurName() {
		return GroupPurName;
	}

	public String getGroupPurDes() {
		return GroupPurDes;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}
}
