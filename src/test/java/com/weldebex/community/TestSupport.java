package com.weldebex.community;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;
import com.weldebex.community.activity.baseActivity;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.entity.LoginInfo;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Shared steps for the tests (not a test): waiting for Volley's replies, signing in against the
 * running server stand-in (com.weldebex.community.server.CommunityServer) and choosing the current
 * community, each done the way the app's own screens do it.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Idles the main looper with short sleeps until cond holds or ms pass; returns cond's last value. */
	public static boolean idleUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return cond.getAsBoolean();
			}
		}
	}

	/**
	 * Signs in as LoginFragmentActivity does (POST LoginId and the MD5 of the password to
	 * request_url_login), then sets MainApplication.userInfo from the reply's data and saves the
	 * "user" preferences as it does. Returns the account, or null when the server refused.
	 */
	public static LoginInfo login(String name, String pass) {
		final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		final String[] reply = new String[1];
		RequestMap params = new RequestMap();
		params.put("LoginId", name);
		params.put("Password", baseActivity.MD5(pass));
		RequestManager.getInstance().post(app.getString(R.string.request_server_api) + app.getString(R.string.request_url_login),
				params, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String result, String url, int actionId) {
						reply[0] = result;
					}

					@Override
					public void onRequest() {
					}

					@Override
					public void onError(String error, String url, int actionId) {
						reply[0] = "";
					}
				}, 2);
		if (!idleUntil(() -> reply[0] != null, 10000) || reply[0].isEmpty()) {
			throw new AssertionError("no reply to login from the server stand-in");
		}
		try {
			JSONObject jobj = new JSONObject(reply[0]);
			if (!jobj.get("status").toString().equals("0")) {
				return null;
			}
			app.userInfo = new Gson().fromJson(jobj.get("data").toString(), LoginInfo.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		SharedPreferences.Editor editor = app.getSharedPreferences("user", android.content.Context.MODE_PRIVATE).edit();
		editor.putString("username", app.userInfo.getName());
		editor.putString("password", app.userInfo.getPassWord());
		editor.commit();
		return app.userInfo;
	}

	/**
	 * Makes a community current (and remembered as selected) as Home_Community_Search_Activity does
	 * when a row is tapped; checkedIn is the "入住" flag that Home_Community_Switch_Activity stores.
	 */
	public static void setCommunity(int communityId, String communityName, boolean checkedIn) {
		ServiceForSettings settings = ServiceForSettings.getInstance(RuntimeEnvironment.getApplication());
		settings.setCurrentCommunity("" + communityId, communityName, checkedIn);
		settings.saveSelectedCommunity(Integer.toString(communityId), communityName);
	}
}
