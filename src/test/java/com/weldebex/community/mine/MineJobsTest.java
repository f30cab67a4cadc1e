/*
 * Drives the me tab's personal screens end to end under Robolectric, against the test server that
 * WithServer provides, with community 1 chosen and the seeded user logged in before every test.
 * The static helpers reach list rows through a one-row header offset, open whatever screen the
 * previous screen started, answer picture pickers and wait for asynchronous loads. Each test then
 * checks both what the screens show and what ended up in server.state. A test that leaves a list
 * calls pause and stop before following the next screen, and restart and resume on return, because
 * it expects the list to reload on resume.
 */
package com.weldebex.community.mine;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Home_Community_Share_Detail_Activity;
import com.weldebex.community.activity.Home_Public_Telephone_Detail_Activity;
import com.weldebex.community.activity.Merchant_list_Detail_Activity;
import com.weldebex.community.activity.My_Add_Sales_Promotion_Activity;
import com.weldebex.community.activity.My_Comments_Activity;
import com.weldebex.community.activity.My_Edit_Comment_Activity;
import com.weldebex.community.activity.My_Merchant_Activity;
import com.weldebex.community.activity.My_Merchant_Basic_Info_Activity;
import com.weldebex.community.activity.My_Merchant_Comment_Activity;
import com.weldebex.community.activity.My_Merchant_Comment_List_Activity;
import com.weldebex.community.activity.My_Merchant_Comment_Reply_Activity;
import com.weldebex.community.activity.My_Merchant_Sales_Promotion_Activity;
import com.weldebex.community.activity.My_Post_Activity;
import com.weldebex.community.activity.My_Post_Edit_Activity;
import com.weldebex.community.activity.My_Post_Type_Activity;
import com.weldebex.community.activity.My_Reply_Edit_Activity;
import com.weldebex.community.activity.My_See_Sales_Promotion_Activity;
import com.weldebex.community.activity.My_Telephone_Activity;
import com.weldebex.community.server.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The me tab's my-content jobs, zhangsan logged in: my posts and replies, editing a
 * reply, my comments, my phone numbers and my merchant's info, comments and promotions.
 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest extends WithServer {

	@Before
	public void setUp() {
		// Runs before each test, so every screen starts with community 1 selected and a logged-in
		// session already in place.
		TestSupport.setCommunity(1, "阳光花园", true);
		TestSupport.login("zhangsan", "123456");
	}

	static void type(Activity a, int id, String s) {
		// Puts text into a field the way typing would. Focus is both requested and recorded as the
		// shadow activity's current focus before setText, so code that reads the focused view sees
		// this field. Passing an empty string is how the tests clear a field to reach the
		// empty-input checks.
		EditText e = (EditText) a.findViewById(id);
		e.requestFocus();
		shadowOf(a).setCurrentFocus(e);
		e.setText(s);
	}

	/** Data row i (from 0): the laid-out row, or the adapter's drawing of it when off screen. */
	static View row(ListView l, int i) {
		// Position 0 of the ListView is a header, so data row i sits at adapter position i+1, and
		// its child index is i+1 minus the first visible position. For example, row 1 with first
		// visible position 0 is child 2. When the row is scrolled off, getChildAt gets an
		// out-of-range index and returns null, and a view freshly drawn by the adapter is used
		// instead.
		View v = l.getChildAt(i + 1 - l.getFirstVisiblePosition());
		return v != null ? v : l.getAdapter().getView(i + 1, null, l);
	}

	static View tap(ListView l, int i) {
		View v = row(l, i);
		// Position and id are both i+1, so item listeners see the same header-offset position the
		// adapter uses.
		l.performItemClick(v, i + 1, i + 1);
		return v;
	}

	/** Waits until the list shows n rows. */
	static ListView list(Activity a, int id, int n) {
		ListView l = (ListView) a.findViewById(id);
		// Fails the test unless the row count is exactly n within ten seconds, so callers also use
		// this as the wait for a reload to finish.
		assertTrue(idleUntil(() -> rows(l) == n, 10000));
		return l;
	}

	static PopupWindow popup() {
		// The pop-up menus opened from rows are read back from the application shadow, and only
		// the most recently shown one is returned.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> to) {
		// Builds the activity that `from` started, using the intent that next finds for class
		// `to`, and runs it through setup. The controller is returned so the caller can drive its
		// lifecycle afterwards.
		return Robolectric.buildActivity(to, next(from, to)).setup();
	}

	/** Opens the me tab and taps one of its rows. */
	static Activity fromMeTab(int rowId) {
		Activity tabs = homeTab();
		tabs.findViewById(R.id.rl_home_me).performClick();
		// The row only exists once the me tab's content is inflated, hence the wait of up to two
		// seconds before clicking it. The tab activity is returned because the screen the row
		// opened is read from that activity's started intents.
		assertTrue(idleUntil(() -> tabs.findViewById(rowId) != null, 2000));
		tabs.findViewById(rowId).performClick();
		return tabs;
	}

	/** The picture grid of the reply and comment editors: tap the add cell, pick, wait for the upload. */
	static void addPicture(Activity a, int before) throws Exception {
		// The grid holds the pictures plus one add cell, so with `before` pictures the add cell is
		// at position before and the count is before+1; after the pick and upload the count
		// becomes before+2. For example, with one seeded picture the count is 2, the tap goes to
		// position 1, and the wait is for a count of 3.
		GridView grid = (GridView) a.findViewById(R.id.share_oldHouse_noScrollGridView);
		assertEquals(before + 1, grid.getAdapter().getCount());
		grid.performItemClick(null, before, 0);
		pickPicture(a);
		assertTrue(idleUntil(() -> grid.getAdapter().getCount() == before + 2, 10000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the add cell and answers the album with a content Uri that has no file path: nothing is added. */
	static void pickWithoutPath(Activity a, int before) {
		GridView grid = (GridView) a.findViewById(R.id.share_oldHouse_noScrollGridView);
		// The album result carries only a content Uri with no file path. The grid count staying at
		// before+1 shows that the pick was dropped and nothing was uploaded.
		grid.performItemClick(null, before, 0);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals(before + 1, grid.getAdapter().getCount());
	}

	/** Wi-Fi switched off by the user (the phone on mobile data). */
	static WifiManager wifiOff() {
		WifiManager w = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The shadowed manager is returned so the test can later check that saving did not switch
		// Wi-Fi back on.
		w.setWifiEnabled(false);
		return w;
	}

	/** A list of 22 rows: 更多 shows the second page; back from a row's screen, the first page again. */
	static ListView secondPageThenBack(ActivityController<? extends Activity> c, int listId, Runnable openRow) {
		// First waits for the 20-row first page, then loads the second page to reach all 22 rows,
		// then lets openRow leave for a row's own screen. After stop, restart and resume, waiting
		// for the count to leave 22 and then asserting exactly 20 shows that the list went back to
		// its first page instead of keeping both pages.
		ListView l = list(c.get(), listId, 20);
		l.findViewById(R.id.more).performClick();
		list(c.get(), listId, 22);
		openRow.run();
		c.pause().stop();
		c.restart().resume();
		assertTrue(idleUntil(() -> rows(l) != 22, 10000));
		assertEquals(20, rows(l));
		return l;
	}

	/** 更多 with the server gone: the footer stops loading and the screen says so. */
	void loadMoreFails(ListView l) {
		// Stopping the server makes the load-more request fail, and the loading footer must then
		// hide while a network-error toast appears. A new server is started and stored back in the
		// field, so a second call, or any later request in the same test, reaches a live server
		// again.
		server.stop();
		l.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> l.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
		server = CommunityServer.start();
	}

	@Test
	public void myPostIsViewedAndEditedFromItsPopupAndRepliesAreListed() {
		// On the my-posts screen, post_first opens the posts list and post_second (used further
		// down) opens the replies list. Both are the same My_Post_Type_Activity.
		Activity tabs = fromMeTab(R.id.my_tiezi);
		My_Post_Activity post = follow(tabs, My_Post_Activity.class).get();
		post.findViewById(R.id.post_first).performClick();
		ActivityController<My_Post_Type_Activity> posts = follow(post, My_Post_Type_Activity.class);
		ListView l = list(posts.get(), R.id.post_list, 2);
		// Newest first: post 7 then post 1.
		assertEquals("出售九成新婴儿车", text(row(l, 0), R.id.post_title));
		assertEquals("社区图书室开放啦", text(row(l, 1), R.id.post_title));
		assertEquals("2015-04-01 08:00", text(row(l, 1), R.id.post_time));

		// Tapping row 1, the older post, opens a pop-up whose view button starts the share detail
		// screen with that post's id, 1. The same menu view is then used for the edit button.
		tap(l, 1);
		View menu = popup().getContentView();
		assertEquals("查看帖子", text(menu, R.id.bt_post_see));
		menu.findViewById(R.id.bt_post_see).performClick();
		assertEquals(1, next(posts.get(), Home_Community_Share_Detail_Activity.class).getIntExtra("PostsId", 0));
		menu.findViewById(R.id.bt_post_edit).performClick();
		// The posts list is paused and stopped here so that restarting and resuming it later
		// triggers the reload checked below.
		posts.pause().stop();
		My_Post_Edit_Activity edit = follow(posts.get(), My_Post_Edit_Activity.class).get();
		assertEquals("编辑帖子", text(edit, R.id.title_name));
		assertTrue(idleUntil(() -> text(edit, R.id.postTitle).equals("社区图书室开放啦"), 10000));
		// The title is cleared first to reach the title check, then the content is cleared to
		// reach the content check. Each of these publishes is refused with its own toast, and only
		// the third one saves.
		type(edit, R.id.postTitle, "");
		edit.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.postTitle, "图书室延长开放");
		type(edit, R.id.post_content, "");
		edit.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入帖子内容", ShadowToast.getTextOfLatestToast());
		type(edit, R.id.post_content, "每天开放到22点。");
		WifiManager wifi = wifiOff();
		edit.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// Index 0 of server.state.posts is the edited post, which appears as row 1 on screen
		// because the list is newest first.
		assertEquals("图书室延长开放", server.state.posts.get(0).PostsTitle);
		assertEquals("每天开放到22点。", server.state.posts.get(0).Content);
		// Saving leaves Wi-Fi off and sends no made-up address.
		assertFalse(wifi.isWifiEnabled());
		assertEquals("", server.state.posts.get(0).IP);
		// Back on the list, the new title shows without pulling it down.
		posts.restart().resume();
		assertTrue(idleUntil(() -> text(row(l, 1), R.id.post_title).equals("图书室延长开放"), 10000));

		// The replies list is opened from the same my-posts screen. Viewing a reply opens the post
		// the reply belongs to, whose id 3 differs from the reply's own.
		post.findViewById(R.id.post_second).performClick();
		My_Post_Type_Activity replies = follow(post, My_Post_Type_Activity.class).get();
		ListView r = list(replies, R.id.post_list, 2);
		assertEquals("收到，谢谢通知。", text(row(r, 0), R.id.reply_content));
		assertEquals("停水通知", text(row(r, 0), R.id.reply_title));
		tap(r, 0);
		assertEquals("查看原文", text(popup().getContentView(), R.id.bt_post_see));
		popup().getContentView().findViewById(R.id.bt_post_see).performClick();
		assertEquals(3, next(replies, Home_Community_Share_Detail_Activity.class).getIntExtra("PostsId", 0));
	}

	@Test
	public void replyIsEditedWithPicturesAddedAndRemoved() throws Exception {
		// The reply at server index 1 is the older one, shown as row 1. Giving it a seeded image
		// makes that row show image1 and makes the editor start with one picture.
		CommunityServer.Reply reply = server.state.replies.get(1);
		reply.Images.add("Upload/Seed/reply1.png");
		// postType "B" opens the replies list, while the paging test opens the posts list with
		// "A".
		My_Post_Type_Activity replies = open(My_Post_Type_Activity.class, new Intent().putExtra("postType", "B"));
		ListView l = list(replies, R.id.post_list, 2);
		// Reply 2 is the older one: the second row.
		assertEquals("在的，欢迎来看。", text(row(l, 1), R.id.reply_content));
		assertTrue(row(l, 1).findViewById(R.id.image1).isShown());
		tap(l, 1);
		popup().getContentView().findViewById(R.id.bt_post_edit).performClick();
		My_Reply_Edit_Activity edit = follow(replies, My_Reply_Edit_Activity.class).get();
		assertEquals("在的，欢迎来看。", text(edit, R.id.reply_content));

		type(edit, R.id.reply_content, "");
		edit.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		// The refusal leaves the pictures as they were: one, then the add cell.
		addPicture(edit, 1);
		assertEquals(2, edit.imageUrls.size());
		// Index 1 holds the freshly uploaded picture after the seeded one at index 0. Its entry in
		// server.files shows the upload stored a file under that key.
		String uploaded = edit.imageUrls.get(1);
		assertNotNull(server.files.get(uploaded));
		GridView grid = (GridView) edit.findViewById(R.id.share_oldHouse_noScrollGridView);
		// Pressing the delete button in cell 0 removes the seeded picture, so the count drops from
		// 3 to 2: the uploaded picture plus the add cell.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_grida_bt).performClick();
		assertEquals(2, grid.getAdapter().getCount());
		pickWithoutPath(edit, 1);

		type(edit, R.id.reply_content, "已经卖出了。");
		// A refused save (the reply gone meanwhile) leaves the one picture and the add cell.
		server.state.replies.remove(reply);
		edit.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(() -> "回复不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(2, grid.getAdapter().getCount());
		server.state.replies.add(1, reply);
		edit.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("已经卖出了。", reply.Content);
		assertEquals(1, reply.Images.size());
		assertEquals(uploaded, reply.Images.get(0));
	}

	@Test
	public void secondCommentRowActsOnTheSecondCommentAndItsEditShowsOnReturn() throws Exception {
		// Adds a second comment by user 1 that is newer than the seeded one. It takes row 0 and
		// pushes the seeded comment to row 1, which is the row this test needs to act on.
		CommunityServer.Comment mine = new CommunityServer.Comment();
		mine.Id = 5;
		mine.MerchantId = 1;
		mine.UserId = 1;
		mine.Score = 4;
		mine.Content = "韭菜饺子不错。";
		mine.CreatedDate = mine.ModifiedDate = "2015-04-20 12:00:00";
		server.state.comments.add(mine);
		// The seeded comment is held so the test can check at the end that editing row 0 left its
		// content unchanged.
		CommunityServer.Comment older = server.state.comments.get(3);

		Activity tabs = fromMeTab(R.id.my_dianping);
		ActivityController<My_Comments_Activity> c = follow(tabs, My_Comments_Activity.class);
		ListView l = list(c.get(), R.id.comment_list, 2);
		assertEquals("韭菜饺子不错。", text(row(l, 0), R.id.comment_content));
		assertEquals("好又多超市", text(row(l, 1), R.id.merchant_name));
		assertEquals("4分", text(row(l, 1), R.id.star_score));

		tap(l, 1);
		popup().getContentView().findViewById(R.id.bt_comment_see).performClick();
		// The view button on row 1 opens that comment's merchant, id 2, and not the merchant of
		// the new comment, id 1.
		assertEquals(2, next(c.get(), Merchant_list_Detail_Activity.class).getIntExtra("merchantId", 0));
		// Touching outside closes the pop-up; the first row then acts on the first comment.
		popup().dismiss();
		tap(l, 0);
		popup().getContentView().findViewById(R.id.bt_comment_update).performClick();
		My_Edit_Comment_Activity edit = follow(c.get(), My_Edit_Comment_Activity.class).get();
		assertEquals("韭菜饺子不错。", text(edit, R.id.comment_content));
		assertEquals(4f, ((RatingBar) edit.findViewById(R.id.ratingBar)).getRating(), 0.01);

		type(edit, R.id.comment_content, "");
		edit.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		// Starting with no pictures: the count goes from 1 to 2 after the upload, and the pick
		// without a path then leaves it at 2.
		addPicture(edit, 0);
		pickWithoutPath(edit, 1);
		((RatingBar) edit.findViewById(R.id.ratingBar)).setRating(2);
		type(edit, R.id.comment_content, "饺子煮破了。");
		// A refused save (the comment gone meanwhile) keeps the screen and its pictures; a second
		// picture can still be added and both are saved.
		server.state.comments.remove(mine);
		edit.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(() -> "点评不存在".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Once the comment is back, a second picture is added at position 1. The saved image list
		// must then equal the editor's imageUrls exactly, two entries long.
		server.state.comments.add(mine);
		addPicture(edit, 1);
		edit.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("饺子煮破了。", mine.Content);
		assertEquals(2.0, mine.Score, 0.01);
		assertEquals(edit.imageUrls, mine.Images);
		assertEquals(2, mine.Images.size());
		// Wi-Fi on but without an address: no made-up 0.0.0.0 is sent.
		assertEquals("", mine.IP);
		assertEquals("东西齐全，送货快。", older.Content);

		// Pausing and resuming reloads the list, so row 0 shows the new content, the new score of
		// 2 and its first picture.
		c.pause().resume();
		assertTrue(idleUntil(() -> text(row(l, 0), R.id.comment_content).equals("饺子煮破了。"), 10000));
		assertEquals("2分", text(row(l, 0), R.id.star_score));
		assertTrue(row(l, 0).findViewById(R.id.my_comments_image1).isShown());
	}

	@Test
	public void approvedNumberOpensViewOnlyAndPendingOneIsEditedAndSaved() {
		Activity tabs = fromMeTab(R.id.my_bianmin);
		ActivityController<My_Telephone_Activity> c = follow(tabs, My_Telephone_Activity.class);
		ListView l = list(c.get(), R.id.telephone_list, 2);
		assertEquals("物业服务中心", text(row(l, 0), R.id.telephone_title));
		assertEquals("020-81234568", text(row(l, 1), R.id.telephone));

		// Row 0 is an approved number. Its pop-up has no update button, and its view button opens
		// the detail screen read-only, with the submit button hidden.
		tap(l, 0);
		View menu = popup().getContentView();
		assertNull(menu.findViewById(R.id.bt_comment_update));
		menu.findViewById(R.id.bt_comment_see).performClick();
		Home_Public_Telephone_Detail_Activity see = follow(c.get(), Home_Public_Telephone_Detail_Activity.class).get();
		assertEquals("号码详情", text(see, R.id.title_name));
		assertEquals("020-81234567", text(see, R.id.telephone_number));
		assertFalse(see.findViewById(R.id.phone_submit).isShown());

		popup().dismiss();
		// Row 1 is a pending number. Its update button opens the same detail activity in edit
		// mode, and the edit is saved to server index 1.
		tap(l, 1);
		menu = popup().getContentView();
		assertEquals("编辑号码", text(menu, R.id.bt_comment_update));
		menu.findViewById(R.id.bt_comment_update).performClick();
		Home_Public_Telephone_Detail_Activity edit = follow(c.get(), Home_Public_Telephone_Detail_Activity.class).get();
		assertEquals("编辑号码", text(edit, R.id.title_name));
		assertEquals("小区保安室", text(edit, R.id.telephone_name));
		type(edit, R.id.telephone_name, "南门保安室");
		edit.findViewById(R.id.phone_submit).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("南门保安室", server.state.phones.get(1).PhoneName);

		c.pause().resume();
		assertTrue(idleUntil(() -> text(row(l, 1), R.id.telephone_title).equals("南门保安室"), 10000));
	}

	@Test
	public void myListsShowTheirFirstPageOnReturnAndEndAFailedLoadMore() {
		// More comments, posts and numbers of zhangsan: 22 of each, two pages.
		for (int k = 1; k <= 21; k++) {
			// k runs from 1 to 21. All 21 comments are added, but the break at k == 21 comes
			// before the posts and numbers, so those get 20 each. Together with the one seeded
			// comment of this user and the two seeded posts and two seeded numbers, that makes 22
			// of each.
			CommunityServer.Comment m = new CommunityServer.Comment();
			m.Id = 100 + k;
			m.MerchantId = 1;
			m.UserId = 1;
			m.Score = 3;
			m.Content = "点评" + k;
			// The day of the month is k, zero-padded, so creation times rise with k. Newest-first
			// order therefore puts comment 21 and post 20 at the top of their lists.
			m.CreatedDate = m.ModifiedDate = String.format("2015-05-%02d 12:00:00", k);
			server.state.comments.add(m);
			if (k == 21) {
				break;
			}
			CommunityServer.Post p = new CommunityServer.Post();
			p.PostsId = 100 + k;
			// The chained assignment sets community, post type, class and user all to 1.
			p.CommunityId = p.PostType = p.ClassId = p.UserId = 1;
			p.PostsTitle = p.Content = "帖子" + k;
			p.CreatedDate = m.CreatedDate;
			p.State = "1";
			server.state.posts.add(p);
			CommunityServer.Phone t = new CommunityServer.Phone();
			t.PhoneId = 100 + k;
			t.CommunityId = t.UserId = 1;
			t.PhoneName = t.ContactName = t.Address = t.Note = "号码" + k;
			t.PhoneNumber = "020-8000" + k;
			t.State = "1";
			server.state.phones.add(t);
		}

		ActivityController<My_Comments_Activity> cc = follow(fromMeTab(R.id.my_dianping), My_Comments_Activity.class);
		ListView comments = secondPageThenBack(cc, R.id.comment_list, () -> {
			// The opened row's intent is taken with next inside openRow, and that row's screen is
			// never built.
			tap(list(cc.get(), R.id.comment_list, 22), 0);
			popup().getContentView().findViewById(R.id.bt_comment_see).performClick();
			next(cc.get(), Merchant_list_Detail_Activity.class);
		});
		// Back on the first page, comment 21, the newest, is row 0 again.
		assertEquals("点评21", text(row(comments, 0), R.id.comment_content));

		// The posts list is built directly from an intent with postType "A", not reached through
		// the me tab.
		ActivityController<My_Post_Type_Activity> pc = Robolectric.buildActivity(My_Post_Type_Activity.class,
				new Intent().putExtra("postType", "A")).setup();
		ListView posts = secondPageThenBack(pc, R.id.post_list, () -> {
			tap(list(pc.get(), R.id.post_list, 22), 0);
			popup().getContentView().findViewById(R.id.bt_post_see).performClick();
			next(pc.get(), Home_Community_Share_Detail_Activity.class);
		});
		assertEquals("帖子20", text(row(posts, 0), R.id.post_title));

		ActivityController<My_Telephone_Activity> tc = follow(fromMeTab(R.id.my_bianmin), My_Telephone_Activity.class);
		secondPageThenBack(tc, R.id.telephone_list, () -> {
			tap(list(tc.get(), R.id.telephone_list, 22), 0);
			popup().getContentView().findViewById(R.id.bt_comment_see).performClick();
			next(tc.get(), Home_Public_Telephone_Detail_Activity.class);
		});

		// Both lists are on their first page again here, so 更多 can be tapped once more on each;
		// each call then ends with a live server.
		loadMoreFails(comments);
		loadMoreFails(posts);
	}

	@Test
	public void myMerchantRepliesToACommentAndManagesPromotions() throws Exception {
		Activity tabs = fromMeTab(R.id.my_shanghu);
		My_Merchant_Activity shop = follow(tabs, My_Merchant_Activity.class).get();
		// The merchant list loads asynchronously, so each poll taps the button again and checks
		// the newest dialog, until that dialog lists exactly one merchant.
		assertTrue(idleUntil(() -> {
			shop.findViewById(R.id.my_mamager_merchant).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.getListView().getAdapter().getCount() == 1;
		}, 10000));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("老王饺子馆", choose.getListView().getAdapter().getItem(0));
		// Choosing item 0 selects merchant 1, whose id and name the basic-info intent must carry.
		shadowOf(choose).clickOnItem(0);
		shop.findViewById(R.id.my_merchant_edit_basic_info).performClick();
		Intent info = next(shop, My_Merchant_Basic_Info_Activity.class);
		assertEquals(1, info.getIntExtra("merchantId", 0));
		assertEquals("老王饺子馆", info.getStringExtra("merchantName"));

		// Comments: all of them, reply to the one without a reply.
		shop.findViewById(R.id.my_merchant_manage_comment).performClick();
		My_Merchant_Comment_Activity kinds = follow(shop, My_Merchant_Comment_Activity.class).get();
		kinds.findViewById(R.id.my_merchant_text_all).performClick();
		ActivityController<My_Merchant_Comment_List_Activity> cc = follow(kinds, My_Merchant_Comment_List_Activity.class);
		My_Merchant_Comment_List_Activity comments = cc.get();
		ListView l = list(comments, R.id.my_merchant_comment_list, 3);
		// The unreplied comment is found by its text, because the order of the three rows is not
		// asserted. Its index is copied into the final `replied` below so the lambda can use it.
		int i = 0;
		while (!text(row(l, i), R.id.comment_content).equals("味道一般，等位太久。")) {
			i++;
		}
		assertTrue(row(l, i).findViewById(R.id.tv_reply).isShown());
		row(l, i).findViewById(R.id.tv_reply).performClick();
		cc.pause().stop();
		My_Merchant_Comment_Reply_Activity reply = follow(comments, My_Merchant_Comment_Reply_Activity.class).get();
		assertEquals("回复点评", text(reply, R.id.title_name));
		reply.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());
		type(reply, R.id.my_merchant_reply_content, "抱歉，已增加座位。");
		reply.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(reply::isFinishing, 10000));
		// Server index 1 holds the comment that was just replied to.
		assertEquals("抱歉，已增加座位。", server.state.comments.get(1).MerchantReply);
		// Back on the list, the row shows the reply and no longer offers 回复.
		cc.restart().resume();
		final int replied = i;
		assertTrue(idleUntil(() -> text(row(l, replied), R.id.merchant_reply).equals("回复:抱歉，已增加座位。"), 10000));
		assertEquals(View.GONE, row(l, replied).findViewById(R.id.tv_reply).getVisibility());
		// The merchant's public page must also show the reply. The scan draws every row from the
		// adapter, and it checks the adapter for null because the list may not have one until
		// loading is done.
		Merchant_list_Detail_Activity page = open(Merchant_list_Detail_Activity.class, new Intent().putExtra("merchantId", 1));
		ListView shown = (ListView) page.findViewById(R.id.comment_list);
		assertTrue(idleUntil(() -> {
			for (int k = 0; shown.getAdapter() != null && k < shown.getAdapter().getCount(); k++) {
				if (text(shown.getAdapter().getView(k, null, shown), R.id.merchant_reply).contains("抱歉，已增加座位。")) {
					return true;
				}
			}
			return false;
		}, 10000));

		// Promotions: add one with a picture, edit it, view it, delete it.
		shop.findViewById(R.id.my_merchant_manage_sales_promotion).performClick();
		ActivityController<My_Merchant_Sales_Promotion_Activity> pc = follow(shop, My_Merchant_Sales_Promotion_Activity.class);
		ListView p = list(pc.get(), R.id.sales_list, 2);
		pc.get().findViewById(R.id.title_add).performClick();
		My_Add_Sales_Promotion_Activity add = follow(pc.get(), My_Add_Sales_Promotion_Activity.class).get();
		assertEquals("添加促销信息", text(add, R.id.title_name));
		add.findViewById(R.id.my_sales_btn_publish).performClick();
		assertEquals("请输入促销标题", ShadowToast.getTextOfLatestToast());
		type(add, R.id.salesTitle, "开业酬宾");
		add.findViewById(R.id.my_sales_btn_publish).performClick();
		assertEquals("请输入促销内容", ShadowToast.getTextOfLatestToast());
		type(add, R.id.sales_content, "全场九折。");
		add.findViewById(R.id.my_sales_tv_upload).performClick();
		pickPicture(add);
		// New promotions are appended, so the one just made is found at the old size as index.
		int before = server.state.promotions.size();
		add.findViewById(R.id.my_sales_btn_publish).performClick();
		assertTrue(idleUntil(add::isFinishing, 10000));
		CommunityServer.Promotion made = server.state.promotions.get(before);
		assertEquals(1, made.MerchantId);
		assertEquals("开业酬宾", made.Name);
		assertNotNull(server.files.get(made.Image));

		pc.pause().resume();
		list(pc.get(), R.id.sales_list, 3);
		assertEquals("开业酬宾", text(row(p, 0), R.id.my_sales_title));
		// The row's dropdown opens the menu. In this list bt_post_see edits a promotion and
		// bt_post_edit deletes it after a confirmation dialog.
		row(p, 0).findViewById(R.id.dropdown).performClick();
		View menu = popup().getContentView();
		assertEquals("编辑促销", text(menu, R.id.bt_post_see));
		menu.findViewById(R.id.bt_post_see).performClick();
		My_Add_Sales_Promotion_Activity edit = follow(pc.get(), My_Add_Sales_Promotion_Activity.class).get();
		assertEquals("编辑促销信息", text(edit, R.id.title_name));
		assertEquals("开业酬宾", text(edit, R.id.salesTitle));
		type(edit, R.id.salesTitle, "开业酬宾三天");
		edit.findViewById(R.id.my_sales_btn_publish).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("编辑促销信息成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("开业酬宾三天", made.Name);

		pc.pause().resume();
		assertTrue(idleUntil(() -> text(row(p, 0), R.id.my_sales_title).equals("开业酬宾三天"), 10000));
		tap(p, 0);
		// Tapping the row itself, rather than its dropdown, opens the view screen with the title
		// and content passed as extras.
		Intent see = next(pc.get(), My_See_Sales_Promotion_Activity.class);
		assertEquals("开业酬宾三天", see.getStringExtra("salesTitle"));
		assertEquals("全场九折。", see.getStringExtra("salesContent"));

		row(p, 0).findViewById(R.id.dropdown).performClick();
		menu.findViewById(R.id.bt_post_edit).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog deletes the promotion, and the list drops back to its two seeded
		// rows.
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(() -> rows(p) == 2, 10000));
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(server.state.promotions.contains(made));
	}
}
