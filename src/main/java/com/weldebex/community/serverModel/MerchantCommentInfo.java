/*
 * A read-only comment record without ids or score. It carries the commenter's icon and name, the
 * text and its date, the merchant's reply and a review state. The nine pictures are separate
 * fields rather than a list, so a caller walks Image1 to Image9 one getter at a time, and a slot
 * that was never set stays null. Unlike the image paths in MyCommentInfo, these need no site
 * prefix.
 */
package com.weldebex.community.serverModel;

/**
 * A comment as embedded in a merchant's detail; picture fields are full URLs.
 */
public class MerchantCommentInfo {
	private String CommUserIcon;
	private String CommUserName;
	private String CommContent;
	private String ModifiedDate;
	private String MerchantReply;
	private String Image1;
	private String Image2;
	private String Image3;
	private String Image4;
	private String Image5;
	private String Image6;
	private String Image7;
	private String Image8;
	private String Image9;
	private String VerifyState;

	public String getCommUserIcon() {
		return CommUserIcon;
	}

	public String getCommUserName() {
		return CommUserName;
	}

	public String getCommContent() {
		return CommContent;
	}

	public String getModifiedDate() {
		return ModifiedDate;
	}

	public String getMerchantReply() {
		return MerchantReply;
	}

	public String getImage1() {
		return Image1;
	}

	public String getImage2() {
		return Image2;
	}

	public String getImage3() {
		return Image3;
	}

	public String getImage4() {
		return Image4;
	}

	public String getImage5() {
		return Image5;
	}

	public String getImage6() {
		return Image6;
	}

	public String getImage7() {
		return Image7;
	}

	public String getImage8() {
		return Image8;
	}

	public String getImage9() {
		return Image9;
	}

	public String getVerifyState() {
		return VerifyState;
	}
}
