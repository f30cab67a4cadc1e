// Stand-in for the Sina Weibo SDK's User model: parse and screen_name, the members the app reads.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String screen_name;

	/** The user in a JSON text, or null when the text is not a JSON object. */
	public static User parse(String json) {
		try {
			User user = new User();
			user.screen_name = new JSONObject(json).optString("screen_name", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
