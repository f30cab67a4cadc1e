/*
 * A read-only post record in which PostsId is the only int. ReplyCount and ClickCount are held as
 * text, so a screen doing arithmetic must parse them; for example, Integer.parseInt("12") gives
 * 12. The fields can be set only by reflection, with names spelled exactly as here.
 */
package com.weldebex.community.serverModel;

/**
 * One community post (news, notice, work permit or forum post) as the server lists it.
 */
public class CommunityInfo {
	private int PostsId;
	private String PostsTitle;
	private String Content;
	private String AuthorName;
	private String CreatedDate;
	private String ReplyCount;
	private String ClickCount;
	private String State;
	private String VerifyState;

	public int getPostsId() {
		return PostsId;
	}

	public String getPostsTitle() {
		return PostsTitle;
	}

	public String getContent() {
		return Content;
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

	public String getClickCount() {
		return ClickCount;
	}

	public String getState() {
		return State;
	}

	public String getVerifyState() {
		return VerifyState;
	}
}
