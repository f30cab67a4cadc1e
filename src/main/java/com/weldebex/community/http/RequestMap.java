/*
 * Holds the field values for RequestManager, which reads entries and hasFile directly within the
 * package. Putting a key again replaces its value but keeps the key's first position.
 */
package com.weldebex.community.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST 请求参数：文本字段和文件字段，按放入顺序发送。含文件时以 multipart/form-data 发送。
 */
public class RequestMap {

	final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	public void put(String key, String value) {
		entries.put(key, value);
	}

	public void put(String key, File file) {
		entries.put(key, file);
	}

	boolean hasFile() {
		for (Object v : entries.values()) {
			if (v instanceof File) {
				return true;
			}
		}
		return false;
	}
}
