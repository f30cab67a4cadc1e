/*
 * Carries one of the user's posts or replies as read-only data. Fields are private and have no
 * setters, so values can only arrive through reflection-based deserialization such as Gson's,
 * which ServerRequestGet uses.
 */
package com.weldebex.community.serverModel;

/**
 * One of the signed-in user's posts or replies; PostType holds the post's class name.
 */
public class MyPostInfo {
	private int PostsId;
	/**
	 * Int ids default to 0 when the data omits them, so 0 cannot be told apart from a missing id.
	 */
	private int ReplyId;
	private String PostsTitle;
	private String CreatedDate;
	/**
	 * Click and reply counts are kept as strings, so parse them before comparing or adding.
	 */
	private String ClickCount;
	private String ReplyCount;
	private String RepDate;
	private String Content;
	private String PostType;
	/**
	 * There are nine separate image slots rather than an array, and a slot absent from the data
	 * stays null.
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

	public int getPostsId() {
		return PostsId;
	}

	public int getReplyId() {
		return ReplyId;
	}

	public String getPostsTitle() {
		return PostsTitle;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getClickCount() {
		return ClickCount;
	}

	public String getReplyCount() {
		return ReplyCount;
	}

	public String getRepDate() {
		return RepDate;
	}

	public String getContent() {
		return Content;
	}

	public String getPostType() {
		return PostType;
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
}
