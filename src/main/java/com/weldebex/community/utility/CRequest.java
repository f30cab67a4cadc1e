/*
 * Turns a URL's query string into a map, and never returns null.
 */
package com.weldebex.community.utility;

import java.util.HashMap;
import java.util.Map;

public class CRequest {

	/**
	 * 取出 URL 中 ? 之后的参数，如 http://a/b?openId=1&accessToken=2 得到 {openId=1, accessToken=2}。
	 * 参数值保持原样，不做解码。
	 */
	public static Map<String, String> GetURLParameters(String url) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		if (url == null) {
			return mapRequest;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return mapRequest;
		}
		String query = url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			// Anything after # is a fragment, not a parameter, so it is cut off.
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				// A name without = maps to an empty value. A repeated name keeps its last value,
				// so a=1&a=2 gives a=2.
				mapRequest.put(pair, "");
			} else {
				mapRequest.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return mapRequest;
	}
}
