/*
 * Maps a post class id to its name, read-only through the two getters.
 */
package com.weldebex.community.serverModel;

/**
 * A forum post class.
 */
public class PostClassInfo {
	private int Id;
	private String ClassName;

	public int getId() {
		return Id;
	}

	public String getClassName() {
		return ClassName;
	}
}
