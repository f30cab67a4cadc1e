// Stand-in for the Sina Weibo SDK's Oauth2AccessToken: the uid, token and phone number of a sign-in,
// read from the Bundle the sign-in completes with.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String uid;
	private String token;
	private String phoneNum;

	/**
	 * A null Bundle gives an empty token here, where the Weibo SDK returns null.
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (values != null) {
			t.uid = values.getString("uid");
			t.token = values.getString("access_token");
			t.phoneNum = values.getString("phone_num");
		}
		return t;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token);
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getPhoneNum() {
		return phoneNum;
	}
}
