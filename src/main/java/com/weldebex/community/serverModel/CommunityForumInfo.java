/*
 * Carries the same post fields as CommunityInfo except Content and ClickCount. PostsId is the only
 * number; ReplyCount and the two state fields are strings, so counting or comparing them needs
 * parsing first.
 */
package com.weldebex.community.serverModel;

/**
 * One forum post in a forum list.
 */
public class CommunityForumInfo {
	private int PostsId;
	private String PostsTitle;
	private String AuthorName;
	private String CreatedDate;
	private String ReplyCount;
	private String State;
	private String VerifyState;

	public int getPostsId() {
		return PostsId;
	}

	public String getPostsTitle() {
		return PostsTitle;
	}

	public String getAuthorName() {
		return AuthorName;
	}

	public String getCreatedDate() {
		return CreatedDate;
	}

	public String getReplyCount() {
		return ReplyCount;
	}

	public String getState() {
		return State;
	}

	public String getVerifyState() {
		return VerifyState;
	}
}
