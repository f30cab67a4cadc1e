// Stand-in for the Sina Weibo SDK's SsoHandler: the web sign-in. No network and no sign-in page:
// authorizeWeb completes at once with the uid/token a test set in nextUid/nextToken (used once,
// then cleared), and cancels when none is set.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	/** uid the next sign-in completes with; null makes it cancel. */
	public static String nextUid;
	/** access token the next sign-in completes with. */
	public static String nextToken;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorizeWeb(WeiboAuthListener listener) {
		String uid = nextUid, token = nextToken;
		nextUid = null;
		nextToken = null;
		if (uid == null) {
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", token);
		listener.onComplete(values);
	}
}
