/*
 * Each constant holds option texts in order, and an item's index plus one gives its server code.
 */
package com.weldebex.community.serverModel;

/**
 * Fixed choices whose texts the server also uses.
 */
public enum ServerEnum {
	/** 性别: the server stores 1 for 男 and 2 for 女. */
	XING_BIE("男", "女");

	private final String[] items;

	ServerEnum(String... items) {
		this.items = items;
	}

	public String[] toList() {
		// Returns a copy, so callers cannot change the shared list.
		return items.clone();
	}
}
