/*
 * Read-only promotion record. Both dates stay as the server's text, so callers must parse them
 * before sorting or comparing.
 */
package com.weldebex.community.serverModel;

/**
 * An approved promotion of a merchant.
 */
public class PromotionInfo {
	private String ImageURL;
	private String GroupPurName;
	private String CreatedDate;
	private String ModifiedDate;

	public String getImageURL() {
		return ImageURL;
	}

	public String getGroupPurName() {
		return GroupPurName;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getModifiedDate() {
		return ModifiedDate;
	}
}
