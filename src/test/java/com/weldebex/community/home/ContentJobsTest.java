/*
 * Covers the home tab's content screens against the seeded CommunityServer, with 阳光花园 current from
 * the base class. The carousel test clicks both pager pages and follows the two intents into
 * Web_Activity and Home_Carousel_Detail_Activity. It then advances the main looper's clock to
 * watch auto-paging survive tab switches and recreation. The list test reuses
 * Home_Community_Share_Activity for notices and paperwork, paging with addPosts and failing with
 * the server stopped. The post test checks a post's detail and replies, the check-in prompt before
 * replying, the reply round trip and the full reply list with paging.
 */
package com.weldebex.community.home;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Home_Carousel_Detail_Activity;
import com.weldebex.community.activity.Home_Community_Notice_Detail_Comment_Activity;
import com.weldebex.community.activity.Home_Community_Share_Activity;
import com.weldebex.community.activity.Home_Community_Share_Detail_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.Post_Comment_List_Activity;
import com.weldebex.community.activity.Web_Activity;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home tab's content jobs: the carousel, the notice and paperwork lists, a post's detail and replies. */
public class ContentJobsTest extends HomeTestBase {

	@Test
	public void carouselEntryWithALinkOpensItsPageAndOneWithoutItsText() {
		ActivityController<MainTabsFragment> c = Robolectric.buildActivity(MainTabsFragment.class).setup();
		MainTabsFragment tabs = c.get();
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.vp);
		// The pager fills asynchronously; two children means both seeded carousel entries are laid
		// out.
		assertTrue(idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 2, 10000));
		Map<String, Intent> opened = new HashMap<>();
		// Each started intent is keyed by its target class, so the test holds whichever order the
		// two pages map to the two screens.
		for (int i = 0; i < 2; i++) {
			pager.getChildAt(i).performClick();
			Intent next = shadowOf(tabs).getNextStartedActivity();
			opened.put(next.getComponent().getClassName(), next);
		}
		Web_Activity web = open(Web_Activity.class, opened.get(Web_Activity.class.getName()));
		// The linked entry loads the server site's Page/Spring.html into the WebView.
		assertEquals(CommunityServer.SITE + "Page/Spring.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		Home_Carousel_Detail_Activity detail = open(Home_Carousel_Detail_Activity.class,
				opened.get(Home_Carousel_Detail_Activity.class.getName()));
		// The unlinked entry's screen shows the DetailInfo of carousels index 1 in the server
		// state.
		assertEquals(server.state.carousels.get(1).DetailInfo, text(detail, R.id.detailInfo));

		// Each value is the page expected after another 2500 ms of looper time, here 0 and then 1.
		carouselTurns(tabs, 0, 1);
		// 首页 → 发现 → 首页 builds the carousel again; it goes on turning page by page.
		tabs.findViewById(R.id.iv_home_faxian).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tabs.findViewById(R.id.iv_home_shouye).performClick();
		// The new pager is compared by identity with the old one, so a reused view would keep this
		// waiting until the limit.
		assertTrue(idleUntil(() -> {
			ViewPager rebuilt = (ViewPager) tabs.findViewById(R.id.vp);
			return rebuilt != null && rebuilt != pager && rebuilt.getAdapter() != null;
		}, 10000));
		// Four more turns must alternate 1, 0, 1, 0, exactly one step per 2500 ms, after the
		// rebuild.
		carouselTurns(tabs, 1, 0, 1, 0);

		// Recreated (e.g. turned) on 发现: that tab alone is shown, and 首页 comes back in its place.
		tabs.findViewById(R.id.iv_home_faxian).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate tears the activity down and builds a new instance; content holding one child
		// shows only the 发现 tab was restored.
		MainTabsFragment again = c.recreate().get();
		ViewGroup content = (ViewGroup) again.findViewById(R.id.content);
		assertEquals(1, content.getChildCount());
		again.findViewById(R.id.iv_home_shouye).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Still one child after returning to 首页, so the home view replaces 发现 rather than sitting
		// beside it.
		assertEquals(1, content.getChildCount());
		assertTrue(again.findViewById(R.id.vp) != null);
	}

	/** Lets the carousel turn once per page given, checking the page shown and that only its dot is focused. */
	private static void carouselTurns(MainTabsFragment tabs, int... pages) {
		// Each step advances the looper 2500 ms, then checks the current item and that only the
		// matching one of the two dots uses dot_focused.
		for (int page : pages) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			assertEquals(page, ((ViewPager) tabs.findViewById(R.id.vp)).getCurrentItem());
			ViewGroup dots = (ViewGroup) tabs.findViewById(R.id.home_main_ll_dots);
			assertEquals(2, dots.getChildCount());
			for (int d = 0; d < 2; d++) {
				// getCreatedFromResId gives the resource a dot's background came from; for page 1,
				// dot 0 expects dot_normal and dot 1 dot_focused.
				assertEquals(d == page ? R.drawable.dot_focused : R.drawable.dot_normal,
						shadowOf(dots.getChildAt(d).getBackground()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void noticeAndPaperworkListsRefreshLoadMoreAndOpenAPost() {
		MainTabsFragment tabs = homeTab();
		tabs.findViewById(R.id.HomeCommunityNotice).performClick();
		Home_Community_Share_Activity notices = open(Home_Community_Share_Activity.class, next(tabs, Home_Community_Share_Activity.class));
		// The same activity serves both lists; its title follows which home entry opened it.
		assertEquals("社区公告", text(notices, R.id.title_name));
		ListView list = (ListView) notices.findViewById(R.id.notice_list);
		assertTrue(idleUntil(() -> rows(list) == 2, 10000));
		View first = row(list, 0);
		assertEquals("停水通知", text(first, R.id.notice_title));
		assertEquals("04-15 09:00", text(first, R.id.notice_date));
		assertEquals("1", text(first, R.id.notice_response_number));
		// expire_state is hidden on the first seeded notice and shown on the second.
		assertEquals(View.GONE, first.findViewById(R.id.expire_state).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.expire_state).getVisibility());

		// 20 notices of type 2 dated 2014 sort after the two seeds, so a refresh shows 20 of 22
		// and more adds the last 2.
		addPosts(20, 2, 0, "旧公告");
		// The last added post is 旧公告19; its State is set to null to check that row still renders
		// with expire_state visible.
		server.state.posts.get(server.state.posts.size() - 1).State = null;
		// onRefresh is called directly instead of by a pull, reloading from the first page.
		notices.onRefresh();
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(list) == 22, 10000));
		assertEquals("旧公告19", text(row(list, 21), R.id.notice_title));
		assertEquals(View.VISIBLE, row(list, 21).findViewById(R.id.expire_state).getVisibility());
		// Without the server a pull-to-refresh says so and ends; the rows stay.
		server.stop();
		pull(list);
		// The indicator is on right after the pull, before idling lets the failure arrive, and off
		// after it.
		assertTrue(spinning(list));
		assertTrue(idleUntil(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(spinning(list));
		// All 22 rows stay, so a failed refresh keeps the data already shown.
		assertEquals(22, rows(list));
		server = CommunityServer.start();
		tap(list, 1);
		Intent post = next(notices, Home_Community_Share_Detail_Activity.class);
		// Row 1 is the second seeded notice, post 4; the detail gets its id and the 公告详情 title
		// through extras.
		assertEquals(4, post.getExtras().getInt("PostsId"));
		assertEquals("公告详情", post.getExtras().getString("titleName"));

		// The paperwork entry opens the same screen with another title and list, whose first row
		// is post 6.
		tabs.findViewById(R.id.HomeWorkPermit).performClick();
		Home_Community_Share_Activity papers = open(Home_Community_Share_Activity.class, next(tabs, Home_Community_Share_Activity.class));
		assertEquals("办事办证", text(papers, R.id.title_name));
		ListView paperList = (ListView) papers.findViewById(R.id.notice_list);
		assertTrue(idleUntil(() -> rows(paperList) == 2, 10000));
		assertEquals("养犬登记办理", text(row(paperList, 0), R.id.notice_title));
		tap(paperList, 0);
		post = next(papers, Home_Community_Share_Detail_Activity.class);
		assertEquals(6, post.getExtras().getInt("PostsId"));
		assertEquals("办事办证详情", post.getExtras().getString("titleName"));
	}

	@Test
	public void postDetailShowsRepliesCountsAClickAndTakesAReplyAfterCheckIn() {
		// The detail is started directly with the extras the lists send, PostsId and titleName.
		Intent open = new Intent().putExtra("PostsId", 7).putExtra("titleName", "帖子详情");
		ActivityController<Home_Community_Share_Detail_Activity> c = Robolectric.buildActivity(Home_Community_Share_Detail_Activity.class, open).setup();
		Home_Community_Share_Detail_Activity detail = c.get();
		ListView replies = (ListView) detail.findViewById(R.id.comment_list);
		// The replies and the header load separately, so the wait covers both before anything is
		// read.
		assertTrue(idleUntil(() -> rows(replies) == 2 && text(detail, R.id.notice_detail_title).length() > 0, 10000));
		assertEquals("出售九成新婴儿车", text(detail, R.id.notice_detail_title));
		assertEquals("张三", text(detail, R.id.notice_detail_authorName));
		assertEquals("发表:2015-04-06  20:00", text(detail, R.id.notice_detail_date));
		assertEquals("2", text(detail, R.id.notice_response_number));
		// The browse count shown matches ClickCount of post 7, which sits at posts index 6, after
		// the open.
		assertEquals("16", text(detail, R.id.notice_browse_number));
		assertEquals(16, server.state.posts.get(6).ClickCount);
		View reply = row(replies, 0);
		assertEquals("李四", text(reply, R.id.comment_name));
		assertEquals("2015-04-06 21:00", text(reply, R.id.comment_time));
		// comment_vip and image1 follow each reply: the first shows both and the second has no
		// image.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.comment_vip).getVisibility());
		assertEquals(View.VISIBLE, reply.findViewById(R.id.image1).getVisibility());
		assertEquals(View.GONE, row(replies, 1).findViewById(R.id.image1).getVisibility());

		// With nobody logged in the reply button starts login.
		detail.findViewById(R.id.notice_detail_write_review).performClick();
		next(detail, LoginFragmentActivity.class);
		// Signed in but not living in 阳光花园: the prompt checks in, then opens the reply screen.
		TestSupport.login("wangwu", "123456");
		detail.findViewById(R.id.notice_detail_write_review).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还不是本小区的用户，无法发表评论，是否入住此小区？", shadowOf(prompt).getMessage().toString());
		// Confirming checks wangwu into community 1, and once the reply lands the reply screen
		// opens for post 7.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> current().getBool_identify(), 10000));
		assertTrue(server.state.users.get(2).Communities.contains(1));
		Intent write = next(detail, Home_Community_Notice_Detail_Comment_Activity.class);
		assertEquals(7, write.getExtras().getInt("PostsId"));
		// Now checked in: straight to the reply screen.
		detail.findViewById(R.id.notice_detail_write_review).performClick();
		next(detail, Home_Community_Notice_Detail_Comment_Activity.class);

		Home_Community_Notice_Detail_Comment_Activity comment = open(Home_Community_Notice_Detail_Comment_Activity.class, write);
		// Publishing with an empty box is refused with a toast.
		comment.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.comment_content)).setText("明天来看 & 试试");
		// The & in the content has to reach the server intact; the new row later shows the same
		// text.
		comment.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(comment::isFinishing, 10000));
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		// Pause and resume make the detail reload, which is how it picks up the new reply and the
		// count of 3.
		c.pause().resume();
		assertTrue(idleUntil(() -> rows(replies) == 3 && text(detail, R.id.notice_response_number).equals("3"), 10000));
		assertEquals("明天来看 & 试试", text(row(replies, 2), R.id.comment_content));
		assertEquals("王五", text(row(replies, 2), R.id.comment_name));

		// A reply opens all replies, which page on.
		for (int i = 0; i < 20; i++) {
			CommunityServer.Reply r = new CommunityServer.Reply();
			r.Id = 100 + i;
			r.PostsId = 7;
			r.UserId = 1;
			r.Content = "顶" + i;
			r.RepDate = "2015-04-07 10:00:00";
			server.state.replies.add(r);
		}
		// Tapping any reply opens the post's full reply list.
		tap(replies, 0);
		Post_Comment_List_Activity all = open(Post_Comment_List_Activity.class, next(detail, Post_Comment_List_Activity.class));
		ListView list = (ListView) all.findViewById(R.id.main_post_comment_list);
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(list) == 23, 10000));
		assertEquals("顶19", text(row(list, 22), R.id.comment_content));
	}
}
