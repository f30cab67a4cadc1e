/*
 * Gives every home-tab test a server from WithServer and, before each test, makes 阳光花园 (id 1) the
 * current community with check-in off. current reads the stored current-community setting the
 * tests assert on. drawableOf names an ImageView's drawable by its resource id, and addPosts
 * appends posts straight into the server's state.
 */
package com.weldebex.community.home;

import static com.weldebex.community.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.weldebex.community.TestSupport;
import com.weldebex.community.TestSupport.WithServer;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.server.CommunityServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Steps shared by the home-tab job tests (not a test): a fresh server, 阳光花园 current. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase extends WithServer {

	@Before
	public void setUp() {
		// The false flag leaves the community not checked in, so check-in tests start from the
		// unchecked state.
		TestSupport.setCommunity(1, "阳光花园", false);
	}

	static Settings current() {
		return ServiceForSettings.getInstance(app()).getCurrentCommunity();
	}

	static int drawableOf(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Adds n posts of a type (class for forum posts) to 阳光花园, older than the seed's, titled prefix + number. */
	void addPosts(int n, int type, int classId, String prefix) {
		for (int i = 0; i < n; i++) {
			CommunityServer.Post p = new CommunityServer.Post();
			// Ids are 100 plus the current list size, so they stay unique across repeated calls.
			p.PostsId = 100 + server.state.posts.size();
			p.CommunityId = 1;
			p.PostType = type;
			p.ClassId = classId;
			p.UserId = 2;
			p.PostsTitle = prefix + i;
			p.Content = prefix;
			// Minutes count down from 59, so prefix0 is the newest and prefix19 the oldest, all in
			// 2014.
			p.CreatedDate = String.format("2014-01-01 10:%02d:00", 59 - i);
			p.State = "1";
			server.state.posts.add(p);
		}
	}
}
