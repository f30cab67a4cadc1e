/*
 * Restores the saved sign-in before the first real screen appears. When an account name is stored,
 * the stored name and password are posted to the login address, and the data of a status 0 reply
 * becomes the application's userInfo. Each path ends in exactly one openNext call, so the splash
 * never waits on the user: no name, success, another status, an unparsable reply and a network
 * error.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.entity.LoginInfo;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 启动页：恢复保存的登录，然后打开首页Tab（已选小区时）或小区搜索（首次启动）
 */
public class SplashActivity extends baseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Login and register keep the account name and its password digest under "user".
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		String name = sp.getString("username", "");
		// An empty name means nobody has signed in, so no request is made.
		if (TextUtils.isEmpty(name)) {
			openNext();
			return;
		}
		RequestMap params = new RequestMap();
		params.put("LoginId", name);
		params.put("Password", sp.getString("password", ""));
		RequestManager.getInstance().post(getString(R.string.request_server_api) + getString(R.string.request_url_login),
				params, new RequestManager.RequestListener() {

					@Override
					public void onRequest() {
					}

					@Override
					public void onSuccess(String response, String url, int actionId) {
						try {
							JSONObject jobj = new JSONObject(response);
							// Any other status keeps userInfo as it was and still moves on.
							if (jobj.getInt("status") == 0) {
								((MainApplication) getApplicationContext()).userInfo = new Gson().fromJson(
										jobj.get("data").toString(), LoginInfo.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This sits outside the try, so a parse failure still leaves the splash.
						openNext();
					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						openNext();
					}
				}, 0);
	}

	private void openNext() {
		// A saved current community decides the target, and finish then drops the splash from the
		// back stack.
		Class<?> next = ServiceForSettings.getInstance(this).getCurrentCommunity() != null ? MainTabsFragment.class
				: Home_Community_Search_Activity.class;
		startActivity(new Intent(this, next));
		finish();
	}
}
