// Stand-in for the Sina Weibo SDK's ErrorInfo model: an error reply's error and error_code.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	private String error;
	private String error_code;

	/** Never null: text that is not a JSON object gives an ErrorInfo holding the text as error. */
	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject o = new JSONObject(json);
			info.error = o.optString("error");
			info.error_code = o.optString("error_code");
		} catch (JSONException | NullPointerException e) {
			info.error = json;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code;
	}
}
