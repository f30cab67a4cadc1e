package com.weldebex.community.activity;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The screens opened from the home tab: web pages, the forum's sections, writing a reply, and a
 * merchant's comment tabs and comment writing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensHomeTest extends WithServer {

	@Test
	public void settingsAboutUsOpensTheAssetPageUnderItsTitle() throws Exception {
		My_Setting_Activity settings = open(My_Setting_Activity.class);
		settings.findViewById(R.id.relative_my_set_about_us).performClick();
		Web_Activity web = open(Web_Activity.class, shadowOf(settings).getNextStartedActivity());

		assertEquals("关于我们", text(web, R.id.title_name));
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals("file:///android_asset/aboutus.html", shadowOf(view).getLastLoadedUrl());
		// Both pages the app opens ship in the assets.
		for (String page : new String[] { "aboutus.html", "disclaimer.html" }) {
			InputStream in = web.getAssets().open(page);
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			assertTrue(page, html.contains("掌上社区") || html.contains("关于我们"));
		}
	}

	@Test
	public void forumShowsThePostClassesAsSectionsAndOpensThem() {
		Home_Community_Forum_Activity forum = open(Home_Community_Forum_Activity.class);
		assertTrue(idleUntil(() -> text(forum, R.id.forum_first).length() > 0, 10000));
		assertEquals(server.state.postClasses.get(0).ClassName, text(forum, R.id.forum_first));
		assertEquals(server.state.postClasses.get(2).ClassName, text(forum, R.id.forum_third));

		forum.findViewById(R.id.forum_second).performClick();
		Intent section = next(forum, Home_Community_Forum_Type_Activity.class);
		assertEquals(server.state.postClasses.get(1).Id, section.getExtras().getInt("classID"));
		assertEquals(server.state.postClasses.get(1).ClassName, section.getStringExtra("titleName"));
		assertEquals("true", section.getStringExtra("downAll"));

		forum.findViewById(R.id.forum_tv_all).performClick();
		assertEquals(0, shadowOf(forum).getNextStartedActivity().getExtras().getInt("classID"));

		forum.findViewById(R.id.title_search).performClick();
		next(forum, Home_Community_Forum_Search_Activity.class);
		// Writing a post asks a signed-out user to log in first.
		forum.findViewById(R.id.title_edit).performClick();
		next(forum, LoginFragmentActivity.class);
		TestSupport.login("zhangsan", "123456");
		forum.findViewById(R.id.title_edit).performClick();
		next(forum, Forum_Send_Post_Activity.class);
	}

	@Test
	public void replyWrittenFromThePostIsStoredAndShownWhenThePostResumes() {
		TestSupport.login("zhangsan", "123456");
		TestSupport.setCommunity(1, "阳光花园", true);
		Intent open = new Intent().putExtra("PostsId", 8).putExtra("titleName", "帖子详情");
		ActivityController<Home_Community_Share_Detail_Activity> detail = Robolectric
				.buildActivity(Home_Community_Share_Detail_Activity.class, open).setup();
		detail.get().findViewById(R.id.notice_detail_write_review).performClick();
		Intent write = shadowOf(detail.get()).getNextStartedActivity();
		Home_Community_Notice_Detail_Comment_Activity reply = open(Home_Community_Notice_Detail_Comment_Activity.class, write);

		reply.findViewById(R.id.title_publish).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		int before = server.state.replies.size();
		((EditText) reply.findViewById(R.id.comment_content)).setText("周末我可以帮忙 & 搬东西");
		reply.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(reply::isFinishing, 10000));
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, server.state.replies.size());
		CommunityServer.Reply stored = server.state.replies.get(before);
		assertEquals(8, stored.PostsId);
		assertEquals(1, stored.UserId);
		assertEquals("周末我可以帮忙 & 搬东西", stored.Content);

		detail.pause().resume();
		ListView list = (ListView) detail.get().findViewById(R.id.comment_list);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
		assertEquals("周末我可以帮忙 & 搬东西", text(list.getAdapter().getView(0, null, list), R.id.comment_content));
	}

	@Test
	public void merchantCommentTabsShowCountsAndOpenTheirLists() {
		Intent open = new Intent().putExtra("merchantId", 1);
		Merchant_Detail_Comment_List_Activity tabs = open(Merchant_Detail_Comment_List_Activity.class, open);
		// Seed merchant 1 has comments scored 5, 3 and 1.
		assertTrue(idleUntil(() -> text(tabs, R.id.my_merchant_text_all).equals("全部(3)"), 10000));
		assertEquals("好评(1)", text(tabs, R.id.my_merchant_text_good));
		assertEquals("中评(1)", text(tabs, R.id.my_merchant_text_normal));
		assertEquals("差评(1)", text(tabs, R.id.my_merchant_text_bad));

		int[] ids = { R.id.my_merchant_text_all, R.id.my_merchant_text_good, R.id.my_merchant_text_normal, R.id.my_merchant_text_bad };
		for (int type = 0; type < ids.length; type++) {
			tabs.findViewById(ids[type]).performClick();
			Intent list = next(tabs, Merchant_Detail_Comment_List_Item_Activity.class);
			assertEquals(1, list.getIntExtra("merchantId", 0));
			assertEquals(type, list.getIntExtra("commenttype", -1));
		}
	}

	@Test
	public void merchantCommentWithAPictureIsStored() throws Exception {
		TestSupport.login("zhangsan", "123456");
		Intent open = new Intent().putExtra("merchantId", 2);
		Merchant_Detail_Comment_Activity write = open(Merchant_Detail_Comment_Activity.class, open);

		GridView grid = (GridView) write.findViewById(R.id.share_oldHouse_noScrollGridView);
		ListAdapter cells = grid.getAdapter();
		grid.performItemClick(cells.getView(0, null, grid), 0, 0);
		pickPicture(write);
		assertTrue(idleUntil(() -> write.imageUrls.size() == 1, 10000));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		String path = write.imageUrls.get(0);
		assertNotNull(server.files.get(path));
		assertEquals(2, grid.getAdapter().getCount());

		((EditText) write.findViewById(R.id.comment_content)).setText("货品齐全，价格实惠");
		int before = server.state.comments.size();
		// Without stars the server refuses; its message shows and the screen stays open.
		write.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(() -> "请给商户评分".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(write.isFinishing());
		((RatingBar) write.findViewById(R.id.ratingBar)).setRating(4);
		write.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(write::isFinishing, 10000));
		assertEquals(before + 1, server.state.comments.size());
		CommunityServer.Comment c = server.state.comments.get(before);
		assertEquals(2, c.MerchantId);
		assertEquals(1, c.UserId);
		assertEquals(4.0, c.Score, 0.001);
		assertEquals("货品齐全，价格实惠", c.Content);
		assertEquals(1, c.Images.size());
		assertEquals(path, c.Images.get(0));
	}
}
