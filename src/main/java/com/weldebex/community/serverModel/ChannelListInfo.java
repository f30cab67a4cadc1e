/*
 * A read-only channel record: numeric id, display name and picture address, settable only by
 * reflection.
 */
package com.weldebex.community.serverModel;

/**
 * A merchant channel.
 */
public class ChannelListInfo {
	private int ChannelId;
	private String ChannelName;
	private String ImageURL;

	public int getChannelId() {
		return ChannelId;
	}

	public String getChannelName() {
		return ChannelName;
	}

	public String getImageURL() {
		return ImageURL;
	}
}
