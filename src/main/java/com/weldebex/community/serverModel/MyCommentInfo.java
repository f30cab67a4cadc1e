/*
 * A read-only list entry that ties a comment to its merchant by CommentId and MerchantId. It
 * carries the commenter's name, the score, the text, both dates, the merchant's reply and the
 * review state. Pictures sit in nine separate fields, and a slot that was never set stays null.
 */
package com.weldebex.community.serverModel;

/**
 * A merchant comment in a comment list; CommScore is the score as text, pictures are paths relative to the site root.
 */
public class MyCommentInfo {
	private int CommentId;
	private int MerchantId;
	private String MerchantName;
	private String UserName;
	/**
	 * The score must be parsed before use as a number; for example, Float.parseFloat("4.5") gives
	 * 4.5.
	 */
	private String CommScore;
	private String CommContent;
	private String CommDateTime;
	private String ModifiedDate;
	private String MerchantReply;
	/**
	 * To show a picture, prepend the site root, as My_Modify_Header_Activity does with
	 * request_server_site for the uploaded icon.
	 */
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

	public int getCommentId() {
		return CommentId;
	}

	public int getMerchantId() {
		return MerchantId;
	}

	public String getMerchantName() {
		return MerchantName;
	}

	public String getUserName() {
		return UserName;
	}

	public String getCommScore() {
		return CommScore;
	}

	public String getCommContent() {
		return CommContent;
	}

	public String getCommDateTime() {
		return CommDateTime;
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
