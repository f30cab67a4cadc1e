/*
 * Walks the forum and public phone screens against the seeded server, with 阳光花园 current. The forum
 * test reads the sections and opens one section in its own controller so it can later be refreshed
 * and cycled through restart. It also searches, checks failure handling with the server stopped,
 * and sends a post through its validation steps before seeing it in that section. The phone test
 * covers the list, the call intent, the read-only detail, and an added number that stays pending:
 * absent from the public list but present in my numbers.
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

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Forum_Send_Post_Activity;
import com.weldebex.community.activity.Home_Community_Forum_Activity;
import com.weldebex.community.activity.Home_Community_Forum_Search_Activity;
import com.weldebex.community.activity.Home_Community_Forum_Type_Activity;
import com.weldebex.community.activity.Home_Community_Share_Detail_Activity;
import com.weldebex.community.activity.Home_Public_Telephone_Activity;
import com.weldebex.community.activity.Home_Public_Telephone_Add_Activity;
import com.weldebex.community.activity.Home_Public_Telephone_Detail_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.My_Telephone_Activity;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tab's forum and phone-number jobs: the forum (sections, search, sending a post) and the public phone numbers. */
public class ForumPhoneJobsTest extends HomeTestBase {

	static void type(android.app.Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The toast is read right after the click, so this fits only answers that need no server
	 * reply, such as empty-field refusals.
	 */
	static void clickExpecting(android.app.Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forumSectionsSearchAndASentPostShowingInItsSection() {
		MainTabsFragment tabs = homeTab();
		tabs.findViewById(R.id.HomeDiscussionArea).performClick();
		Home_Community_Forum_Activity forum = open(Home_Community_Forum_Activity.class, next(tabs, Home_Community_Forum_Activity.class));
		// forum_second showing 邻里互助 is the sign that the sections arrived from the server.
		assertTrue(idleUntil(() -> text(forum, R.id.forum_second).equals("邻里互助"), 10000));
		forum.findViewById(R.id.forum_tv_all).performClick();
		// The all entry passes classID 0 to the section screen.
		assertEquals(0, next(forum, Home_Community_Forum_Type_Activity.class).getExtras().getInt("classID"));
		forum.findViewById(R.id.forum_second).performClick();
		Intent section = next(forum, Home_Community_Forum_Type_Activity.class);
		// Built with its own controller rather than open, so it can be refreshed and cycled
		// through restart later.
		ActivityController<Home_Community_Forum_Type_Activity> hc = Robolectric.buildActivity(Home_Community_Forum_Type_Activity.class, section).setup();
		Home_Community_Forum_Type_Activity help = hc.get();
		assertEquals(View.VISIBLE, help.findViewById(R.id.rl_head).getVisibility());
		assertEquals("邻里互助", text(help, R.id.title_name));
		ListView posts = (ListView) help.findViewById(R.id.forum_list);
		assertTrue(idleUntil(() -> rows(posts) == 1, 10000));
		assertEquals("求助：谁家有梯子借用", text(row(posts, 0), R.id.notice_title));
		assertEquals(View.VISIBLE, row(posts, 0).findViewById(R.id.identification_img).getVisibility());
		tap(posts, 0);
		// The seeded help post, shown with identification_img, is post 8.
		assertEquals(8, next(help, Home_Community_Share_Detail_Activity.class).getExtras().getInt("PostsId"));

		forum.findViewById(R.id.title_search).performClick();
		Home_Community_Forum_Search_Activity search = open(Home_Community_Forum_Search_Activity.class,
				next(forum, Home_Community_Forum_Search_Activity.class));
		clickExpecting(search, R.id.btn_search, "请输入关键字！");
		type(search, R.id.et_keyword, "橘猫");
		search.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.forum_search_list);
		assertTrue(idleUntil(() -> rows(found) == 1, 10000));
		assertEquals("寻找走失的橘猫", text(row(found, 0), R.id.notice_title));
		tap(found, 0);
		assertEquals(9, next(search, Home_Community_Share_Detail_Activity.class).getExtras().getInt("PostsId"));
		// Without the server a pull-to-refresh says so and ends.
		server.stop();
		// A pull with no server reports failure and turns the spinner off.
		pull(found);
		assertTrue(idleUntil(() -> "获取资讯信息失败!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(spinning(found));
		server = CommunityServer.start();

		// Writing a post asks a signed-out user to log in first.
		forum.findViewById(R.id.title_edit).performClick();
		next(forum, LoginFragmentActivity.class);
		TestSupport.login("zhangsan", "123456");
		forum.findViewById(R.id.title_edit).performClick();
		Forum_Send_Post_Activity send = open(Forum_Send_Post_Activity.class, next(forum, Forum_Send_Post_Activity.class));
		// Publishing is checked in order: class first, then title, then content, each with its own
		// toast.
		clickExpecting(send, R.id.title_publish, "请选择帖子分类");
		// The chooser lists the classes once they have arrived.
		assertTrue(idleUntil(() -> {
			// The click repeats on every poll because the dialog lists only the classes loaded so
			// far; three items means they have arrived.
			send.findViewById(R.id.post_classId).performClick();
			return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 3;
		}, 10000));
		AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is 邻里互助, stored as ClassId 2 on the server as asserted below.
		shadowOf(classes).clickOnItem(1);
		assertEquals("邻里互助", text(send, R.id.forum_post_class));
		clickExpecting(send, R.id.title_publish, "请输入标题");
		type(send, R.id.postTitle, "周六团购水果");
		clickExpecting(send, R.id.title_publish, "请输入帖子内容");
		type(send, R.id.post_content, "有意者 & 邻居请回复");
		// The new post is expected at index before, the end of the server list.
		int before = server.state.posts.size();
		send.findViewById(R.id.title_publish).performClick();
		assertTrue(idleUntil(send::isFinishing, 10000));
		assertEquals("发表成功！", ShadowToast.getTextOfLatestToast());
		CommunityServer.Post sent = server.state.posts.get(before);
		assertEquals(2, sent.ClassId);
		// CommunityId 1 comes from the current community set in setUp.
		assertEquals(1, sent.CommunityId);
		assertEquals("有意者 & 邻居请回复", sent.Content);

		// A direct refresh puts the new post first in the section, making 2 rows.
		help.onRefresh();
		assertTrue(idleUntil(() -> rows(posts) == 2, 10000));
		assertEquals("周六团购水果", text(row(posts, 0), R.id.notice_title));

		// After loading more, coming back from a post shows the first page again.
		addPosts(20, 1, 2, "互助");
		help.onRefresh();
		assertTrue(idleUntil(() -> rows(posts) == 20, 10000));
		posts.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(posts) == 22, 10000));
		// restart walks the activity back to the front as when returning from a post; it reloads
		// to 20 rows instead of keeping 22.
		hc.pause().stop().restart().start().resume();
		assertTrue(idleUntil(() -> rows(posts) == 20, 10000));
		assertEquals("周六团购水果", text(row(posts, 0), R.id.notice_title));
		server.stop();
		pull(posts);
		assertTrue(idleUntil(() -> "获取资讯信息失败!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(spinning(posts));
		server = CommunityServer.start();
	}

	@Test
	public void phoneNumbersListDetailCallAndAnAddedNumberPendingInMyNumbers() {
		MainTabsFragment tabs = homeTab();
		tabs.findViewById(R.id.HomePublicTelephone).performClick();
		Home_Public_Telephone_Activity phones = open(Home_Public_Telephone_Activity.class, next(tabs, Home_Public_Telephone_Activity.class));
		ListView list = (ListView) phones.findViewById(R.id.telephone_list);
		// Two seeded public numbers.
		assertTrue(idleUntil(() -> rows(list) == 2, 10000));
		assertEquals("社区医院", text(row(list, 1), R.id.telephone_title));
		assertEquals("020-81234569", text(row(list, 1), R.id.telephone));
		// A pull with no server reports a network error and turns the spinner off.
		server.stop();
		pull(list);
		assertTrue(idleUntil(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(spinning(list));
		server = CommunityServer.start();

		// The phone icon starts ACTION_CALL straight away with a tel: URI of row 0's number.
		row(list, 0).findViewById(R.id.telephone_image).performClick();
		Intent call = shadowOf(phones).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-81234567", call.getData().toString());

		tap(list, 0);
		Home_Public_Telephone_Detail_Activity detail = open(Home_Public_Telephone_Detail_Activity.class,
				next(phones, Home_Public_Telephone_Detail_Activity.class));
		assertEquals("号码详情", text(detail, R.id.title_name));
		assertEquals("物业服务中心", text(detail, R.id.telephone_name));
		assertEquals("陈经理", text(detail, R.id.contact_name));
		assertEquals("24小时值班", text(detail, R.id.remark));
		// The submit button is hidden on the detail, so it is read-only.
		assertEquals(View.GONE, detail.findViewById(R.id.phone_submit).getVisibility());

		phones.findViewById(R.id.title_add).performClick();
		next(phones, LoginFragmentActivity.class);
		TestSupport.login("lisi", "123456");
		// After lisi logs in, the add button opens the add screen, which requires name, contact
		// and number in that order.
		phones.findViewById(R.id.title_add).performClick();
		Home_Public_Telephone_Add_Activity add = open(Home_Public_Telephone_Add_Activity.class,
				next(phones, Home_Public_Telephone_Add_Activity.class));
		assertEquals("添加号码", text(add, R.id.title_name));
		clickExpecting(add, R.id.phone_submit, "请输入号码名称");
		type(add, R.id.telephone_name, "开锁师傅");
		clickExpecting(add, R.id.phone_submit, "请输入联系人姓名");
		type(add, R.id.contact_name, "王师傅");
		clickExpecting(add, R.id.phone_submit, "请输入手机号码");
		type(add, R.id.telephone_number, "13900000000");
		add.findViewById(R.id.phone_submit).performClick();
		assertTrue(idleUntil(add::isFinishing, 10000));
		assertEquals("提交成功！需要后台进行审核", ShadowToast.getTextOfLatestToast());
		CommunityServer.Phone added = server.state.phones.get(server.state.phones.size() - 1);
		assertEquals("开锁师傅", added.PhoneName);
		// UserId 2 is lisi, and State "0" marks the number as pending review.
		assertEquals(2, added.UserId);
		assertEquals("0", added.State);

		// Pending: not in the public list, but in my numbers.
		tabs.findViewById(R.id.HomePublicTelephone).performClick();
		ListView again = (ListView) open(Home_Public_Telephone_Activity.class, next(tabs, Home_Public_Telephone_Activity.class))
				.findViewById(R.id.telephone_list);
		// Waiting for any rows and then asserting exactly 2 shows the pending number is left out,
		// not that the list was caught half loaded.
		assertTrue(idleUntil(() -> rows(again) > 0, 10000));
		assertEquals(2, rows(again));
		// My numbers opens with an empty intent and lists lisi's numbers, with the added one
		// second.
		My_Telephone_Activity mine = open(My_Telephone_Activity.class, new Intent());
		ListView myList = (ListView) mine.findViewById(R.id.telephone_list);
		assertTrue(idleUntil(() -> rows(myList) == 2, 10000));
		assertEquals("开锁师傅", text(row(myList, 1), R.id.telephone_title));
	}
}
