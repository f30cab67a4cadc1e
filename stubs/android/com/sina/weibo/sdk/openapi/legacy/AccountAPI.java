// Stand-in for the Sina Weibo SDK's legacy AccountAPI: LoginFragmentActivity only constructs it.
package com.sina.weibo.sdk.openapi.legacy;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccountAPI {
	public AccountAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}
}
