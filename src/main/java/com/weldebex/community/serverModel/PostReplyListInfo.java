/*
 * Holds one reply's display data as private fields with getters only, so instances come from
 * reflective deserialization and do not change afterwards.
 */
package com.weldebex.community.serverModel;

/**
 * One reply to a post, with up to nine picture paths relative to the site root.
 */
public class PostReplyListInfo {
	private String UserIcon;
	private String ReplyUserName;
	private String Content;
	private String RepDate;
	/**
	 * Join each image path to the site root before loading it. A slot missing from the data stays
	 * null.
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
	/**
	 * The verify state is kept as raw text, and nothing in this class interprets its values.
	 */
	private String VerifyState;

	public String getUserIcon() {
		return UserIcon;
	}

	public String getReplyUserName() {
		return ReplyUserName;
	}

	public String getContent() {
		return Content;
	}

	public String getRepDate() {
		return RepDate;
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
