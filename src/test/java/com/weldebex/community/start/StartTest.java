/*
 * Checks the app's start under Robolectric, against WithServer's test server. It covers a first
 * run from the splash through city and community choice to the tab screen, and a later start that
 * skips straight to the tabs and restores a login kept in the "user" preferences. It also covers
 * tab switching with highlight colors, the found tab's channels, and the me tab before and after
 * login. Each step reads the intent the previous screen started and opens the target class with
 * it.
 */
package com.weldebex.community.start;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Home_Community_Search_Activity;
import com.weldebex.community.activity.SplashActivity;
import com.weldebex.community.activity.baseActivity;
import com.weldebex.community.fragment.MainTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher, the first-run path and the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithServer {

	private static Intent nextStarted(Activity from) {
		// Polls for up to five seconds for the next started intent. The one-element array is the
		// mutable cell the lambda writes into, since locals captured by a lambda must be
		// effectively final. idleUntil's result is ignored so that the assertNotNull below fails
		// with a readable message.
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 5000);
		assertNotNull("no screen opened", next[0]);
		return next[0];
	}

	@Test
	public void firstStartPicksCityAndCommunityThenShowsHome() {
		Activity splash = open(SplashActivity.class);
		Intent intent = nextStarted(splash);
		assertEquals(Home_Community_Search_Activity.class.getName(), intent.getComponent().getClassName());

		Activity search = open(Home_Community_Search_Activity.class, intent);
		// The city dialog appears asynchronously, and choosing item 0 sets the screen title.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(cities).clickOnItem(0);
		assertEquals("广州市", text(search, R.id.title_name));
		ListView list = search.findViewById(R.id.community_search_list_view);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() > 2, 5000));
		// Position 1 is the first community row below the list's header.
		list.performItemClick(null, 1, 0);

		intent = nextStarted(search);
		assertEquals(MainTabsFragment.class.getName(), intent.getComponent().getClassName());
		Activity tabs = open(MainTabsFragment.class, intent);
		ListView news = tabs.findViewById(R.id.news_list);
		assertTrue(idleUntil(() -> news.getAdapter().getCount() > 0 && text(tabs, R.id.channel_first).length() > 0, 5000));
		String community = text(tabs, R.id.fragment_home_title_name);
		// Either seeded community name is accepted.
		assertTrue(community, community.equals("阳光花园") || community.equals("翠湖苑"));
		assertEquals("美食", text(tabs, R.id.channel_first));
	}

	@Test
	public void laterStartGoesToTabsAndRestoresSavedLogin() {
		TestSupport.setCommunity(1, "阳光花园", false);
		// The password is stored as baseActivity.MD5 of the plain password. The splash must
		// restore the login from these two preference entries.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("username", "zhangsan").putString("password", baseActivity.MD5("123456")).commit();
		Activity splash = open(SplashActivity.class);
		assertEquals(MainTabsFragment.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertEquals("zhangsan", app().userInfo.getName());
	}

	@Test
	public void tabButtonsSwitchAndHighlight() {
		TestSupport.setCommunity(1, "阳光花园", false);
		Activity tabs = homeTab();
		// Both colors are read from resources, so the checks don't depend on their actual values.
		int selected = tabs.getResources().getColor(R.color.tabber_color_selected);
		int normal = tabs.getResources().getColor(R.color.tabber_color_normal);

		tabs.findViewById(R.id.rl_home_faxian).performClick();
		idleUntil(() -> tabs.findViewById(R.id.found_list) != null, 2000);
		assertEquals(selected, ((TextView) tabs.findViewById(R.id.tv_home_faxian)).getCurrentTextColor());
		assertEquals(normal, ((TextView) tabs.findViewById(R.id.tv_home_shouye)).getCurrentTextColor());

		tabs.findViewById(R.id.iv_home_me).performClick();
		// Requiring the found list to be gone shows that the me tab's content replaced it instead
		// of being added alongside.
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.my_set) != null && tabs.findViewById(R.id.found_list) == null, 2000));
		assertEquals(selected, ((TextView) tabs.findViewById(R.id.tv_home_me)).getCurrentTextColor());

		tabs.findViewById(R.id.rl_home_shouye).performClick();
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.news_list) != null && tabs.findViewById(R.id.my_set) == null, 2000));
		assertEquals(selected, ((TextView) tabs.findViewById(R.id.tv_home_shouye)).getCurrentTextColor());
		assertEquals(normal, ((TextView) tabs.findViewById(R.id.tv_home_me)).getCurrentTextColor());
	}

	@Test
	public void foundTabListsChannels() {
		TestSupport.setCommunity(1, "阳光花园", false);
		Activity tabs = homeTab();
		tabs.findViewById(R.id.rl_home_faxian).performClick();
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.found_title) != null, 5000));
		ListView list = tabs.findViewById(R.id.found_list);
		// Child 1 is the first channel below the header. The count minus 2 leaves out the header
		// and the footer, giving 4 channels.
		assertEquals("美食", text(list.getChildAt(1), R.id.found_title));
		assertEquals(4, list.getAdapter().getCount() - 2);
	}

	@Test
	public void meTabShowsLoggedOutThenLoggedInForm() {
		TestSupport.setCommunity(1, "阳光花园", false);
		// The controller is kept so the screen can be paused and resumed after logging in, which
		// is when the me tab must switch to the logged-in form.
		ActivityController<MainTabsFragment> controller = Robolectric.buildActivity(MainTabsFragment.class).setup();
		Activity tabs = controller.get();
		tabs.findViewById(R.id.rl_home_me).performClick();
		idleUntil(() -> tabs.findViewById(R.id.bt_login) != null, 2000);
		assertTrue(tabs.findViewById(R.id.bt_login).isShown());
		assertTrue(!tabs.findViewById(R.id.my_logout).isShown());

		TestSupport.login("zhangsan", "123456");
		controller.pause().resume();
		assertTrue(tabs.findViewById(R.id.my_logout).isShown());
		assertTrue(!tabs.findViewById(R.id.bt_login).isShown());
		assertEquals("张三", text(tabs, R.id.my_username));
	}
}
