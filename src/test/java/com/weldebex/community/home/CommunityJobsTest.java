/*
 * Drives the home tab's community screens end to end against the CommunityServer from the base
 * class, with 阳光花园 (id 1) current before each test. Each test acts through real clicks and waits
 * on idleUntil for the server reply to reach the UI. It then checks both the screen and the
 * server's state object, such as users' Communities sets, and the stored settings. The first test
 * covers the switch screen: check-in toggles, clearing unchecked entries, choosing a row and the
 * signed-out path. The second covers the search screen from first launch, with paging and failure,
 * and the third the title icon's check-in toggle, including a reply that arrives after the screen
 * is destroyed.
 */
package com.weldebex.community.home;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Home_Community_Search_Activity;
import com.weldebex.community.activity.Home_Community_Switch_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.SplashActivity;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab's community jobs: switch community, search community, check in and out from the title icon. */
public class CommunityJobsTest extends HomeTestBase {

	@Test
	public void switchListsSavedAndCheckedInCommunitiesChecksInOutClearsAndOpensSearch() {
		// Stored as a selected community but not current, so the switch list has a second row that
		// starts unchecked.
		ServiceForSettings.getInstance(app()).saveSelectedCommunity("3", "海景湾");
		// Login comes before opening the switch screen because each row's checked-in state follows
		// the logged-in user's communities.
		TestSupport.login("zhangsan", "123456");
		MainTabsFragment tabs = homeTab();
		tabs.findViewById(R.id.fragment_home_title_name).performClick();
		// next yields the Intent the tab started for the switch activity, and open builds that
		// activity so its list can be read.
		Home_Community_Switch_Activity sw = open(Home_Community_Switch_Activity.class, next(tabs, Home_Community_Switch_Activity.class));
		ListView list = (ListView) sw.findViewById(R.id.community_search_list_view);
		// Saved 阳光花园 and 海景湾; zhangsan lives in 阳光花园, so it moves behind as checked in.
		assertTrue(idleUntil(() -> rows(list) == 2 && text(row(list, 1), R.id.community_name).equals("阳光花园"), 10000));
		assertEquals("海景湾", text(row(list, 0), R.id.community_name));
		// The drawable tells the states apart: comment_move_community marks a row not checked in
		// and comment_add_community one that is, so 海景湾 starts unchecked and 阳光花园 checked.
		assertEquals(R.drawable.comment_move_community, drawableOf(row(list, 0).findViewById(R.id.community_status)));
		assertEquals(R.drawable.comment_add_community, drawableOf(row(list, 1).findViewById(R.id.community_status)));

		// Index 0 of the seeded users is zhangsan; the asserts read this same object's
		// Communities, so the server changes it in place.
		CommunityServer.User zhang = server.state.users.get(0);
		// Clicking 海景湾's status checks zhangsan in at id 3, and its icon turns to the checked-in
		// drawable.
		row(list, 0).findViewById(R.id.community_status).performClick();
		assertTrue(idleUntil(() -> "入住小区成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(zhang.Communities.contains(3));
		assertEquals(R.drawable.comment_add_community, drawableOf(row(list, 0).findViewById(R.id.community_status)));
		// The second row's click checks out of 阳光花园 (id 1), leaving 海景湾 as his checked-in
		// community on this list.
		row(list, 1).findViewById(R.id.community_status).performClick();
		assertTrue(idleUntil(() -> "取消入住小区成功!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(zhang.Communities.contains(1));

		// Clearing drops the unchecked 阳光花园 and keeps 海景湾, where zhangsan now lives.
		sw.findViewById(R.id.community_history_clean).performClick();
		// The toast is read without waiting, so the clear reports at once even though the list
		// only shrinks later.
		assertEquals("未入住的小区已被清空", ShadowToast.getTextOfLatestToast());
		assertTrue(idleUntil(() -> rows(list) == 1, 10000));
		assertEquals("海景湾", text(row(list, 0), R.id.community_name));
		// Storage now holds no selected community while 海景湾 stays on screen, so the remaining row
		// comes from the user's check-ins.
		assertEquals(0, ServiceForSettings.getInstance(app()).getSeletedCommunity().size());
		// With nothing unchecked left, a second clear gives a different toast.
		sw.findViewById(R.id.community_history_clean).performClick();
		assertEquals("您没有未入住的小区", ShadowToast.getTextOfLatestToast());

		// Tapping a row makes it current; the home tab shows it.
		tap(list, 0);
		// The new settings make community 3 current with the identify flag true, because zhangsan
		// now lives there.
		MainTabsFragment again = open(MainTabsFragment.class, next(sw, MainTabsFragment.class));
		assertEquals("3", current().getSetting_value());
		assertTrue(current().getBool_identify());
		assertEquals("海景湾", text(again, R.id.fragment_home_title_name));

		// Signed out, checking in goes to login.
		app().userInfo = null;
		row(list, 0).findViewById(R.id.community_status).performClick();
		next(sw, LoginFragmentActivity.class);
		// The find button opens the search screen even while signed out.
		sw.findViewById(R.id.home_community_switch_find).performClick();
		next(sw, Home_Community_Search_Activity.class);
	}

	/** Adds n communities of 深圳市 named prefix + number. */
	void addCommunities(int n, String prefix) {
		// Ids start at 100 to stay clear of seeded ids such as 1 and 3; CityId "2" is the city the
		// search test picks, whose setting value it asserts as "2".
		for (int i = 0; i < n; i++) {
			CommunityServer.Community c = new CommunityServer.Community();
			c.CommunityId = 100 + i;
			c.CityId = "2";
			// Names run from prefix0 to prefix(n-1), e.g. 测试小区0 to 测试小区20 for n = 21.
			c.CommunityName = prefix + i;
			server.state.communities.add(c);
		}
	}

	@Test
	public void searchPicksACityRefusesAnEmptyKeywordPagesOnAndChoosesAResult() {
		// First start: no community yet, so the launcher opens the search; the city is not known.
		MainApplication.getDaoSession(app()).getSettingsDao().deleteAll();
		// An empty CityName makes the search ask for the city through a dialog; the fixed
		// coordinates feed the distance column checked below.
		app().CityName = "";
		app().Longitude = 114.0600;
		app().Latitude = 22.5431;
		// The tab screen opened with no community yet shows no name and asks for no news list.
		assertEquals("", text(homeTab(), R.id.fragment_home_title_name));
		SplashActivity splash = open(SplashActivity.class);
		Home_Community_Search_Activity search = open(Home_Community_Search_Activity.class,
				next(splash, Home_Community_Search_Activity.class));
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the city dialog is 深圳市; picking it stores city "2" as current and lists its
		// one seeded community.
		assertEquals("深圳市", shadowOf(cities).getItems()[1].toString());
		shadowOf(cities).clickOnItem(1);
		ListView list = (ListView) search.findViewById(R.id.community_search_list_view);
		assertTrue(idleUntil(() -> rows(list) == 1, 10000));
		assertEquals("海景湾", text(row(list, 0), R.id.community_name));
		// Only the range 200 to 299 metres is fixed, so small changes in rounding leave the test
		// passing.
		assertTrue(text(row(list, 0), R.id.community_distance).matches("2[0-9][0-9]米"));
		assertEquals("深圳市", text(search, R.id.title_name));
		assertEquals("2", ServiceForSettings.getInstance(app()).getCurrentCity().getSetting_value());

		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入小区名称！", ShadowToast.getTextOfLatestToast());

		// 21 matches is one more than a page of 20, so the search shows 20 rows and the more
		// footer fetches the last one.
		addCommunities(21, "测试小区");
		EditText keyword = (EditText) search.findViewById(R.id.et_keyword);
		keyword.setText("测试");
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		// The more view is found as a descendant of the list, so it sits in the list's footer.
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(list) == 21, 10000));
		// Picking the city again starts from its first page.
		search.findViewById(R.id.title_name).performClick();
		// The reload shows 20 rows, the first page size, and not the 21 loaded before.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		// Without the server, loading more says so and ends.
		server.stop();
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> "获取资讯信息失败!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The loading indicator must be off again after the failed page load.
		assertFalse(spinning(list));
		server = CommunityServer.start();
		// A keyword that matches nothing empties the list.
		keyword.setText("无此小区");
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(idleUntil(() -> rows(list) == 0, 10000));

		// A new keyword starts from its first page.
		keyword.setText("海景");
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(idleUntil(() -> rows(list) == 1, 10000));
		tap(list, 0);
		// Tapping a result returns to the tab screen with community 3 current but not identified,
		// since choosing from the search does not check in.
		Intent home = next(search, MainTabsFragment.class);
		assertEquals("3", current().getSetting_value());
		assertFalse(current().getBool_identify());
		// The choice is also saved as the first selected community, under its name.
		assertEquals("海景湾", ServiceForSettings.getInstance(app()).getSeletedCommunity().get(0).getDescription());
		MainTabsFragment tabs = open(MainTabsFragment.class, home);
		assertEquals("海景湾", text(tabs, R.id.fragment_home_title_name));
	}

	@Test
	public void titleIconChecksInAndOutAndFollowsTheStoredFlag() {
		// Built with its own controller so the activity can later be paused, stopped and destroyed
		// while a request is in flight.
		ActivityController<MainTabsFragment> c = Robolectric.buildActivity(MainTabsFragment.class).setup();
		MainTabsFragment tabs = c.get();
		View icon = tabs.findViewById(R.id.title_add_community);
		// nav_community_cancel is the icon while not checked in; with nobody logged in a click
		// goes to login instead.
		assertEquals(R.drawable.nav_community_cancel, drawableOf(icon));
		icon.performClick();
		next(tabs, LoginFragmentActivity.class);

		TestSupport.login("wangwu", "123456");
		// Index 2 of the seeded users is wangwu, who starts without community 1; this test adds it
		// and then removes it.
		CommunityServer.User wang = server.state.users.get(2);
		icon.performClick();
		// The stored identify flag flips when the reply lands, so waiting on it also waits for the
		// request.
		assertTrue(idleUntil(() -> current().getBool_identify(), 10000));
		assertTrue(wang.Communities.contains(1));
		assertEquals(R.drawable.nav_community_add, drawableOf(icon));
		assertEquals("入住小区成功!", ShadowToast.getTextOfLatestToast());

		icon.performClick();
		assertTrue(idleUntil(() -> !current().getBool_identify(), 10000));
		assertFalse(wang.Communities.contains(1));
		assertEquals(R.drawable.nav_community_cancel, drawableOf(icon));
		assertEquals("取消入住小区成功!", ShadowToast.getTextOfLatestToast());

		// Leaving the screen before the reply comes: the check-in is still stored.
		icon.performClick();
		// Destroyed right after the third click, before idling lets the reply run; the flag still
		// turns true, so the stored update does not depend on the activity being alive.
		c.pause().stop().destroy();
		assertTrue(idleUntil(() -> current().getBool_identify(), 10000));
	}
}
