package com.weldebex.community.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldebex.community.MainApplication;
import com.weldebex.community.TestSupport;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Steps shared by the home-tab job tests (not a test): a fresh server, 阳光花园 current, list helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

	CommunityServer server;

	@Before
	public void setUp() {
		server = CommunityServer.start();
		TestSupport.setCommunity(1, "阳光花园", false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	static Settings current() {
		return ServiceForSettings.getInstance(app()).getCurrentCommunity();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static int drawableOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Data rows of a list (an AutoListView's header and footer left out). */
	static int rows(ListView list) {
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() : list.getAdapter().getCount();
	}

	/** Data row i (from 0) as the list's adapter draws it. */
	static View row(ListView list, int i) {
		int pos = list.getAdapter() instanceof HeaderViewListAdapter ? i + 1 : i;
		return list.getAdapter().getView(pos, null, list);
	}

	static void tap(ListView list, int i) {
		int pos = list.getAdapter() instanceof HeaderViewListAdapter ? i + 1 : i;
		list.performItemClick(row(list, i), pos, pos);
	}

	static Intent next(Activity from, Class<?> to) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static MainTabsFragment homeTab() {
		return Robolectric.buildActivity(MainTabsFragment.class).setup().get();
	}

	/** Adds n posts of a type (class for forum posts) to 阳光花园, older than the seed's, titled prefix + number. */
	void addPosts(int n, int type, int classId, String prefix) {
		for (int i = 0; i < n; i++) {
			CommunityServer.Post p = new CommunityServer.Post();
			p.PostsId = 100 + server.state.posts.size();
			p.CommunityId = 1;
			p.PostType = type;
			p.ClassId = classId;
			p.UserId = 2;
			p.PostsTitle = prefix + i;
			p.Content = prefix;
			p.CreatedDate = String.format("2014-01-01 10:%02d:00", 59 - i);
			p.State = "1";
			server.state.posts.add(p);
		}
	}
}
