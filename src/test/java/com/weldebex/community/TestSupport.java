/*
 * Static helpers that the tests call instead of driving Robolectric directly. Lists are read
 * through their adapters, skipping one leading header row when the adapter is wrapped. Screens are
 * started with their full lifecycle and followed through the intents they fire. Asynchronous work
 * is awaited with idleUntil, which alternates between running the main looper and short sleeps;
 * login builds on it to wait for the server's reply. login and setCommunity write
 * MainApplication.userInfo, the "user" preferences and the settings service, which later screens
 * read as the signed-in, community-chosen state.
 */
package com.weldebex.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldebex.community.activity.baseActivity;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.entity.LoginInfo;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.server.CommunityServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Shared steps for the tests (not a test): waiting for Volley's replies, signing in against the
 * running server stand-in (com.weldebex.community.server.CommunityServer) and choosing the current
 * community, each done the way the app's own screens do it; reading screens and lists, following
 * one screen to the next.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Base of the tests that talk to the server: a fresh server stand-in around each test. */
	public abstract static class WithServer {

		/**
		 * Assigned anew before every test and stopped after it, so no test sees another test's
		 * server state.
		 */
		protected CommunityServer server;

		@Before
		public void startServer() {
			server = CommunityServer.start();
		}

		@After
		public void stopServer() {
			server.stop();
		}
	}

	public static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Data rows of a list (an AutoListView's header and footer left out). */
	public static int rows(ListView list) {
		// A wrapping adapter counts its header and footer views too: three data rows plus one
		// header and one footer give 5 outside but 3 from the wrapped adapter, and 3 is returned.
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
	}

	/** Data row i (from 0) as the list's adapter draws it. */
	public static View row(ListView list, int i) {
		// Assumes exactly one header view ahead of the data, so data row 0 is drawn from adapter
		// position 1; an unwrapped adapter uses i unchanged.
		int pos = list.getAdapter() instanceof HeaderViewListAdapter ? i + 1 : i;
		return list.getAdapter().getView(pos, null, list);
	}

	public static void tap(ListView list, int i) {
		int pos = list.getAdapter() instanceof HeaderViewListAdapter ? i + 1 : i;
		// Passes the same shifted position as both position and id, so the list's item-click
		// listener sees the values a real tap on that row would give.
		list.performItemClick(row(list, i), pos, pos);
	}

	/** The intent that from started last, checked to open a screen of class to. */
	public static Intent next(Activity from, Class<?> to) {
		// Taking the next started intent removes it from the shadow's queue, so each started
		// screen can be followed only once; if nothing was started, i is null and this throws.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), i.getComponent().getClassName());
		return i;
	}

	public static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup() drives the activity through create, start, resume and visible before it is
		// returned, so its views are laid out and listeners attached.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	public static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	/** The tab screen, showing its home tab. */
	public static MainTabsFragment homeTab() {
		return open(MainTabsFragment.class);
	}

	/** Answers the album request the screen started last with a small PNG file, handed back as a file Uri. */
	public static void pickPicture(Activity a) throws Exception {
		// The screen must already have fired its pick request, or pick is null; the check makes
		// sure it asked for the album and not something else.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File f = File.createTempFile("pick", ".png");
		// The decoded bytes become the picture file; flag 0 is Base64.DEFAULT.
		Files.write(f.toPath(), Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
		// Delivers onActivityResult to the screen at once, as if the user had chosen this file.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Pulls the list down past its header and lets go, as a finger does; returns the header's spinner. */
	public static View pull(ListView l) {
		// All three events share one timestamp, and the finger drags from y=10 to y=900 (890 px)
		// before release, so the list treats it as one long pull.
		long t = SystemClock.uptimeMillis();
		l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 900, 0));
		l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 900, 0));
		View spinner = l.findViewById(R.id.refreshing);
		// The spinner must be visible right after release; callers then wait for it to go away
		// once the refresh finishes.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		return spinner;
	}

	/** Whether the list's refresh header or load-more footer still spins. */
	public static boolean spinning(ListView list) {
		// Both the header view (R.id.refreshing) and the footer view (R.id.loading) must exist in
		// the list, or findViewById returns null and this throws.
		return list.findViewById(R.id.refreshing).getVisibility() == View.VISIBLE
				|| list.findViewById(R.id.loading).getVisibility() == View.VISIBLE;
	}

	/** Idles the main looper with short sleeps until cond holds or ms pass; returns cond's last value. */
	public static boolean idleUntil(BooleanSupplier cond, long ms) {
		// Uses the wall clock because the server and Volley threads run in real time, not on
		// Robolectric's paused clock.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Work posted to the main thread by background threads, such as Volley's reply
			// delivery, runs only when the looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			// The condition is tested before the deadline, so one that already holds returns true
			// even when ms is 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// The 20 ms pause gives background threads time to finish before the looper is
				// idled again.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and answers with one last check
				// instead of waiting longer.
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
		final MainApplication app = app();
		// One-element array so the anonymous listener can write the reply: null means no reply
		// yet, and "" means the request failed.
		final String[] reply = new String[1];
		RequestMap params = new RequestMap();
		params.put("LoginId", name);
		// Only the MD5 of the password is sent, matching what the server stores and what the saved
		// preferences hold.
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
		// Times out after 10 s; a failed request and no reply at all both end here as an
		// assertion, while a refused login returns null below.
		if (!idleUntil(() -> reply[0] != null, 10000) || reply[0].isEmpty()) {
			throw new AssertionError("no reply to login from the server stand-in");
		}
		try {
			JSONObject jobj = new JSONObject(reply[0]);
			// status is compared as text, so a numeric 0 and the string "0" both count as success.
			if (!jobj.get("status").toString().equals("0")) {
				return null;
			}
			app.userInfo = new Gson().fromJson(jobj.get("data").toString(), LoginInfo.class);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		// commit() writes synchronously, so screens opened next read the new login at once.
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
		// After TestMainApplication's reset, this builds the settings service for this test's
		// application.
		ServiceForSettings settings = ServiceForSettings.getInstance(RuntimeEnvironment.getApplication());
		// The current community and the remembered selection are stored separately, and both are
		// set so screens that read either one agree.
		settings.setCurrentCommunity("" + communityId, communityName, checkedIn);
		settings.saveSelectedCommunity(Integer.toString(communityId), communityName);
	}
}
