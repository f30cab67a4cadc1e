/*
 * Drives the found-tab screens under Robolectric against the test `server` inherited from
 * WithServer, seeding its `state` lists and then checking what each list, detail and writer screen
 * shows. Each test starts a screen and waits with `idleUntil` for the asynchronous reply to fill a
 * ListView. It then reads rows with `row` and `text`, and follows each started intent with `next`
 * into `open`, so a screen is only checked after the one before it has sent its intent. `setUp`
 * resets the community and position before every test. Tests change `server.state` directly and
 * restore a record where later steps read it again.
 */
package com.weldebex.community.found;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Found_Search_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.Merchant_Detail_Comment_Activity;
import com.weldebex.community.activity.Merchant_Detail_Comment_List_Activity;
import com.weldebex.community.activity.Merchant_Detail_Comment_List_Item_Activity;
import com.weldebex.community.activity.Merchant_Detail_Describe_Activity;
import com.weldebex.community.activity.Merchant_Promotion_Activity;
import com.weldebex.community.activity.Merchant_detail_Sales_Promotion_Activity;
import com.weldebex.community.activity.Merchant_list_Activity;
import com.weldebex.community.activity.Merchant_list_Detail_Activity;
import com.weldebex.community.activity.My_Add_Sales_Promotion_Activity;
import com.weldebex.community.activity.My_Merchant_Comment_List_Activity;
import com.weldebex.community.activity.My_Merchant_Sales_Promotion_Activity;
import com.weldebex.community.activity.My_See_Sales_Promotion_Activity;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The found tab's jobs, each from the screen that opens it: channels to merchant lists, merchant
 * search, a merchant's detail with what it opens, and the promotion list started on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundJobsTest extends WithServer {

	/**
	 * Runs before every test, so the latitude a test shifts never carries into the next one; these
	 * coordinates feed the distance shown in merchant rows.
	 */
	@Before
	public void setUp() {
		TestSupport.setCommunity(1, "阳光花园", false);
		// The device stands in 阳光花园 (seed community 1).
		app().Longitude = 113.3245;
		app().Latitude = 23.1291;
	}

	/** Adds n merchants of channel 1 in community 1, named prefix + number, without coordinates. */
	void addMerchants(int n, String prefix) {
		// Ids start at 100, clear of the seed merchant ids the tests use (1, 3, 99); with n = 21
		// they run 100 to 120 and the names run prefix0 to prefix20. ChannelId 1 puts them in the
		// 美食 list, and without coordinates they show no distance.
		for (int i = 0; i < n; i++) {
			CommunityServer.Merchant m = new CommunityServer.Merchant();
			m.MerchantId = 100 + i;
			m.CommunityId = 1;
			m.ChannelId = 1;
			m.MerchantName = prefix + i;
			m.CreatedDate = "2015-05-01 10:00:00";
			server.state.merchants.add(m);
		}
	}

	@Test
	public void channelsFromBothTabsOpenTheirMerchantsWithDistanceRefreshAndMore() {
		MainTabsFragment tabs = homeTab();
		// Home tab: the three channel slots and "more".
		assertTrue(idleUntil(() -> text(tabs, R.id.channel_third).equals("家政"), 10000));
		tabs.findViewById(R.id.Home_Merchant_third).performClick();
		Intent third = next(tabs, Merchant_list_Activity.class);
		assertEquals(3, third.getExtras().getInt("ChannelId"));
		// HomeMore switches to the found tab, and `found_list` exists only once that tab is in
		// place, hence the wait for it.
		tabs.findViewById(R.id.HomeMore).performClick();
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.found_list) != null, 5000));

		// Found tab: the channel list.
		ListView channels = (ListView) tabs.findViewById(R.id.found_list);
		// The row count must match the seed channel list exactly; row 3 is the fourth seed
		// channel, 维修.
		assertTrue(idleUntil(() -> rows(channels) == server.state.channels.size(), 10000));
		assertEquals("维修", text(row(channels, 3), R.id.found_title));
		tap(channels, 0);
		Intent first = next(tabs, Merchant_list_Activity.class);
		assertEquals("美食", first.getExtras().getString("Title"));
		assertEquals(1, first.getExtras().getInt("ChannelId"));

		// 美食 in 阳光花园: 老王饺子馆, about 70 m away (湘味小厨 is in another community).
		Merchant_list_Activity food = open(Merchant_list_Activity.class, first);
		assertEquals("美食", text(food, R.id.merchant_title_name));
		ListView list = (ListView) food.findViewById(R.id.merchant_list_view);
		assertTrue(idleUntil(() -> rows(list) == 1, 10000));
		View shop = row(list, 0);
		assertEquals("老王饺子馆", text(shop, R.id.merchant_Name));
		assertEquals("2015-03-01", text(shop, R.id.merchant_date));
		String metres = text(shop, R.id.merchant_distance);
		// The pattern accepts 50 to 99 metres, which leaves room for rounding in the distance
		// formula around the traced 70 m.
		assertTrue(metres, metres.matches("[5-9][0-9]米"));
		assertEquals(View.VISIBLE, shop.findViewById(R.id.merchant_summary_map_pin).getVisibility());

		// Two kilometres away the distance is shown in kilometres.
		app().Latitude += 0.018;
		ListView far = (ListView) open(Merchant_list_Activity.class, first).findViewById(R.id.merchant_list_view);
		assertTrue(idleUntil(() -> rows(far) == 1, 10000));
		String km = text(row(far, 0), R.id.merchant_distance);
		assertTrue(km, km.matches("2\\.0[0-9]公里"));

		// 阿姨家政 has no coordinates: no distance, no pin.
		Merchant_list_Activity homeCare = open(Merchant_list_Activity.class, third);
		ListView homeCareList = (ListView) homeCare.findViewById(R.id.merchant_list_view);
		assertTrue(idleUntil(() -> rows(homeCareList) == 1, 10000));
		assertEquals(View.GONE, row(homeCareList, 0).findViewById(R.id.merchant_distance).getVisibility());
		assertEquals(View.GONE, row(homeCareList, 0).findViewById(R.id.merchant_summary_map_pin).getVisibility());

		// New merchants: a refresh shows the first page of 20, "more" the rest.
		addMerchants(21, "新店");
		food.onRefresh();
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		View more = list.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertTrue(idleUntil(() -> rows(list) == 22, 10000));
		assertEquals("新店20", text(row(list, 21), R.id.merchant_Name));
		// `loadFull` appears once a page comes back short, here the 2-row second page.
		assertEquals(View.VISIBLE, list.findViewById(R.id.loadFull).getVisibility());
		// A row recycled for a merchant without a summary keeps none of the old merchant's.
		View recycled = list.getAdapter().getView(2, row(list, 0), list);
		assertEquals("新店0", text(recycled, R.id.merchant_Name));
		assertEquals("", text(recycled, R.id.merchant_summary));

		// 21 channels: the found tab shows the first 20, "more" adds the 21st once.
		for (int i = 5; i <= 21; i++) {
			CommunityServer.Channel c = new CommunityServer.Channel();
			c.ChannelId = i;
			c.ChannelName = "频道" + i;
			server.state.channels.add(c);
		}
		pull(channels);
		assertTrue(idleUntil(() -> rows(channels) == 20, 10000));
		channels.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(channels) == 21, 10000));
		assertEquals("频道21", text(row(channels, 20), R.id.found_title));
	}

	@Test
	public void searchRefusesAnEmptyKeywordPagesOnAndOpensAResult() {
		MainTabsFragment tabs = homeTab();
		// `rl_home_faxian` switches to the found tab, whose title bar holds the search entry.
		tabs.findViewById(R.id.rl_home_faxian).performClick();
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.title_search) != null, 5000));
		tabs.findViewById(R.id.title_search).performClick();
		Found_Search_Activity search = open(Found_Search_Activity.class, next(tabs, Found_Search_Activity.class));

		// With the keyword empty the click only raises the toast.
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入商户名称！", ShadowToast.getTextOfLatestToast());

		// 21 merchants match 便利, one more than a page, so "more" must add exactly one row.
		addMerchants(21, "便利店");
		EditText keyword = (EditText) search.findViewById(R.id.et_keyword);
		keyword.setText("便利");
		// The delete icon shows as soon as the keyword field is not empty.
		assertEquals(View.VISIBLE, search.findViewById(R.id.iv_delete).getVisibility());
		search.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) search.findViewById(R.id.found_search_list);
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(list) == 21, 10000));

		// A new keyword starts over from its first page; the list may lay out before the reply.
		keyword.setText("饺子");
		search.findViewById(R.id.btn_search).performClick();
		// Moving the list down one pixel forces a layout pass while the new search is still in
		// flight; the count must still settle on the new keyword's single result.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
		assertTrue(idleUntil(() -> rows(list) == 1, 10000));
		assertEquals("老王饺子馆", text(row(list, 0), R.id.merchant_Name));
		tap(list, 0);
		assertEquals(1, next(search, Merchant_list_Detail_Activity.class).getIntExtra("merchantId", 0));

		// A merchant without a summary or date, in a recycled row, shows none of the row's old ones.
		CommunityServer.Merchant bare = new CommunityServer.Merchant();
		bare.MerchantId = 99;
		bare.CommunityId = 1;
		bare.MerchantName = "饺子铺";
		server.state.merchants.add(bare);
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(idleUntil(() -> rows(list) == 2, 10000));
		View recycled = list.getAdapter().getView(2, row(list, 0), list);
		assertEquals("饺子铺", text(recycled, R.id.merchant_Name));
		assertEquals("", text(recycled, R.id.merchant_summary));
		assertEquals("", text(recycled, R.id.merchant_date));

		// The delete icon empties the keyword field.
		search.findViewById(R.id.iv_delete).performClick();
		assertEquals("", keyword.getText().toString());
	}

	@Test
	public void merchantDetailShowsTheMerchantAndOpensWhatItLinks() throws Exception {
		// Opened directly with the same extras the 美食 channel row sends.
		Merchant_list_Activity merchants = open(Merchant_list_Activity.class,
				new Intent().putExtra("Title", "美食").putExtra("ChannelId", 1));
		ListView shops = (ListView) merchants.findViewById(R.id.merchant_list_view);
		assertTrue(idleUntil(() -> rows(shops) == 1, 10000));
		tap(shops, 0);
		// The controller is kept so the detail can later be paused and resumed, as when returning
		// from the comment writer.
		ActivityController<Merchant_list_Detail_Activity> ctl = Robolectric.buildActivity(
				Merchant_list_Detail_Activity.class, next(merchants, Merchant_list_Detail_Activity.class)).setup();
		Merchant_list_Detail_Activity detail = ctl.get();

		// Seed merchant 1: comments scored 5, 3 and 1; promotion 1 approved, 2 pending.
		assertTrue(idleUntil(() -> text(detail, R.id.merchant_detail_Name).equals("老王饺子馆"), 10000));
		// Seed scores 5, 3 and 1 average (5 + 3 + 1) / 3 = 3.0, shown both as text and on the
		// RatingBar.
		assertEquals("3.0分", text(detail, R.id.star_score));
		assertEquals(3.0f, ((RatingBar) detail.findViewById(R.id.ratingBar)).getRating(), 0.01);
		assertEquals("020-81110001", text(detail, R.id.merchant_detail_telephone));
		assertEquals("阳光花园南门商铺8号", text(detail, R.id.merchant_detail_address));
		// Only the approved promotion 1 is shown, with its date cut to month-day and minutes.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.merchant_detail_promotion).getVisibility());
		assertEquals("周末饺子八折", text(detail, R.id.merchant_detail_cxName));
		assertEquals("04-02 10:00", text(detail, R.id.merchant_detail_cxDate));
		ListView comments = (ListView) detail.findViewById(R.id.comment_list);
		assertEquals(3, comments.getAdapter().getCount());
		// Comments come newest first, so the oldest seed comment sits at position 2 with the
		// merchant's reply and images.
		View oldest = row(comments, 2);
		assertEquals("饺子皮薄馅大，好吃！", text(oldest, R.id.comment_content));
		assertEquals("商家回复：谢谢惠顾！", text(oldest, R.id.merchant_reply));
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.image1).getVisibility());
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.identification_img).getVisibility());
		// The newest comment has no reply, so its reply view is gone rather than empty.
		assertEquals(View.GONE, row(comments, 0).findViewById(R.id.merchant_reply).getVisibility());
		// The map holds one marker at the merchant.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.merchant_detail_rl_map).getVisibility());
		// The map is reached by reflection, so the test needs no compile-time reference to the map
		// view's class; `field` then reads the private fields that hold the one marker's position.
		Object map = detail.findViewById(R.id.merchant_detail_BmapView).getClass().getMethod("getMap")
				.invoke(detail.findViewById(R.id.merchant_detail_BmapView));
		List<?> overlays = (List<?>) field(map, "overlays");
		assertEquals(1, overlays.size());
		Object at = field(overlays.get(0), "position");
		assertEquals(23.1288, (double) field(at, "latitude"), 1e-9);
		assertEquals(113.3251, (double) field(at, "longitude"), 1e-9);

		// Call the phone.
		detail.findViewById(R.id.telephone_image).performClick();
		// The phone icon starts ACTION_CALL with a tel: URI built from the shown number.
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-81110001", call.getDataString());

		// The description.
		detail.findViewById(R.id.merchant_detail_information).performClick();
		Activity describe = open(Merchant_Detail_Describe_Activity.class, next(detail, Merchant_Detail_Describe_Activity.class));
		assertEquals("手工水饺，现包现煮", text(describe, R.id.detail_describe));

		// The promotions, and one of them.
		detail.findViewById(R.id.merchant_detail_promotion).performClick();
		Activity promos = open(Merchant_detail_Sales_Promotion_Activity.class,
				next(detail, Merchant_detail_Sales_Promotion_Activity.class));
		ListView promoList = (ListView) promos.findViewById(R.id.merchante_detail_sales_promotion_list);
		assertTrue(idleUntil(() -> rows(promoList) == 1, 10000));
		// The list shows the stored date with minutes, while the detail above showed only
		// month-day and minutes.
		assertEquals("2015-04-02 10:00", text(row(promoList, 0), R.id.my_sales_time));
		tap(promoList, 0);
		Activity see = open(My_See_Sales_Promotion_Activity.class, next(promos, My_See_Sales_Promotion_Activity.class));
		assertEquals("周末饺子八折", text(see, R.id.salesTitle));
		assertEquals("每周六、周日堂食八折。", text(see, R.id.sales_content));
		assertEquals(View.VISIBLE, see.findViewById(R.id.sales_image).getVisibility());
		// A promotion without a modified date: the list and the detail show no date.
		server.state.promotions.get(0).ModifiedDate = null;
		ListView undated = (ListView) open(Merchant_detail_Sales_Promotion_Activity.class, new Intent().putExtra("merchantId", 1))
				.findViewById(R.id.merchante_detail_sales_promotion_list);
		assertTrue(idleUntil(() -> rows(undated) == 1, 10000));
		assertEquals("", text(row(undated, 0), R.id.my_sales_time));
		Activity undatedDetail = open(Merchant_list_Detail_Activity.class, new Intent().putExtra("merchantId", 1));
		assertTrue(idleUntil(() -> text(undatedDetail, R.id.merchant_detail_cxName).equals("周末饺子八折"), 10000));
		assertEquals("", text(undatedDetail, R.id.merchant_detail_cxDate));
		server.state.promotions.get(0).ModifiedDate = "2015-04-02 10:00:00";

		// All comments, each type's tab.
		detail.findViewById(R.id.main_merchant_detail_more_comment).performClick();
		Activity all = open(Merchant_Detail_Comment_List_Activity.class, next(detail, Merchant_Detail_Comment_List_Activity.class));
		// Each seed comment falls into a different score band (5, 3 and 1), so every type tab
		// counts one.
		assertTrue(idleUntil(() -> text(all, R.id.my_merchant_text_all).equals("全部(3)"), 10000));
		assertEquals("好评(1)", text(all, R.id.my_merchant_text_good));
		assertEquals("中评(1)", text(all, R.id.my_merchant_text_normal));
		assertEquals("差评(1)", text(all, R.id.my_merchant_text_bad));
		int[] tabIds = { R.id.my_merchant_text_all, R.id.my_merchant_text_good, R.id.my_merchant_text_normal,
				R.id.my_merchant_text_bad };
		// `all` and `bad` both start with the newest comment, which is the one scored 1.
		String[] firstOfTab = { "这次的饺子煮破了。", "饺子皮薄馅大，好吃！", "味道一般，等位太久。", "这次的饺子煮破了。" };
		for (int t = 0; t < tabIds.length; t++) {
			all.findViewById(tabIds[t]).performClick();
			Activity tab = open(Merchant_Detail_Comment_List_Item_Activity.class,
					next(all, Merchant_Detail_Comment_List_Item_Activity.class));
			ListView list = (ListView) tab.findViewById(R.id.my_merchant_comment_list);
			// Only the "all" tab holds 3 rows; each type tab holds 1.
			int want = t == 0 ? 3 : 1;
			assertTrue(idleUntil(() -> rows(list) == want, 10000));
			assertEquals(firstOfTab[t], text(row(list, 0), R.id.comment_content));
		}

		// Write a comment: signed out goes to login first; then it shows on return.
		detail.findViewById(R.id.main_merchant_detail_write_comment).performClick();
		// Signed out, the click goes to login instead of the writer; after `login` the same click
		// opens the writer.
		next(detail, LoginFragmentActivity.class);
		TestSupport.login("wangwu", "123456");
		detail.findViewById(R.id.main_merchant_detail_write_comment).performClick();
		Merchant_Detail_Comment_Activity write = open(Merchant_Detail_Comment_Activity.class,
				next(detail, Merchant_Detail_Comment_Activity.class));
		((RatingBar) write.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) write.findViewById(R.id.comment_content)).setText("换了新厨师，好多了");
		write.findViewById(R.id.title_publish).performClick();
		// The writer finishes only after the comment is published.
		assertTrue(idleUntil(write::isFinishing, 10000));
		// Pausing and resuming the kept detail stands for the return from the writer; the new
		// comment only appears if the detail reloads on resume.
		ctl.pause().resume();
		assertTrue(idleUntil(() -> comments.getAdapter().getCount() == 4, 10000));
		assertEquals("换了新厨师，好多了", text(row(comments, 0), R.id.comment_content));
		// Four scores now average (5 + 3 + 1 + 4) / 4 = 3.25, which is shown as 3.3分.
		assertEquals("3.3分", text(detail, R.id.star_score));

		// A merchant without a description or coordinates: no map, the "no description" text.
		server.state.merchants.get(2).Summary = null;
		Merchant_list_Detail_Activity bare = open(Merchant_list_Detail_Activity.class, new Intent().putExtra("merchantId", 3));
		assertTrue(idleUntil(() -> text(bare, R.id.merchant_detail_Name).equals("阿姨家政"), 10000));
		assertEquals(View.GONE, bare.findViewById(R.id.merchant_detail_rl_map).getVisibility());
		bare.findViewById(R.id.merchant_detail_information).performClick();
		Activity none = open(Merchant_Detail_Describe_Activity.class, next(bare, Merchant_Detail_Describe_Activity.class));
		assertEquals("商家暂无详细信息描述", text(none, R.id.detail_describe));

		// A merchant the server does not know.
		open(Merchant_list_Detail_Activity.class, new Intent().putExtra("merchantId", 999));
		// An id the server lacks ends in this toast.
		assertTrue(idleUntil(() -> "数据不存在，请浏览其它信息！".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/**
	 * `getDeclaredField` looks only at the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException here.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void merchantListsStopLoadingAndSaySoWhenTheNetworkFails() {
		// 21 matches for 便利 make a full first page of 20 with one left for "more".
		addMerchants(21, "便利店");
		TestSupport.login("zhangsan", "123456");
		MainTabsFragment tabs = homeTab();
		tabs.findViewById(R.id.rl_home_faxian).performClick();
		assertTrue(idleUntil(() -> tabs.findViewById(R.id.found_list) != null, 5000));
		ListView channels = (ListView) tabs.findViewById(R.id.found_list);
		Found_Search_Activity search = open(Found_Search_Activity.class);
		((EditText) search.findViewById(R.id.et_keyword)).setText("便利");
		search.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.found_search_list);
		Intent ofMerchant = new Intent().putExtra("merchantId", 1);
		ListView comments = (ListView) open(Merchant_Detail_Comment_List_Item_Activity.class, ofMerchant)
				.findViewById(R.id.my_merchant_comment_list);
		ListView mine = (ListView) open(My_Merchant_Comment_List_Activity.class, ofMerchant)
				.findViewById(R.id.my_merchant_comment_list);
		ListView promos = (ListView) open(My_Merchant_Sales_Promotion_Activity.class, ofMerchant).findViewById(R.id.sales_list);
		// All five lists must have loaded before the server stops: 4 channels, 20 results, 3
		// comments in both comment lists and the merchant's 2 promotions.
		assertTrue(idleUntil(() -> rows(channels) == 4 && rows(found) == 20 && rows(comments) == 3 && rows(mine) == 3
				&& rows(promos) == 2, 10000));

		// The server is out of reach: each list stops loading, and says so.
		server.stop();
		// With the server stopped, "more" must hide its loading view, raise the toast and keep the
		// 20 rows already shown.
		found.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> found.findViewById(R.id.loading).getVisibility() == View.GONE, 10000));
		assertEquals("获取资讯信息失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(found));
		for (ListView l : new ListView[] { channels, found, comments, mine, promos }) {
			// Clearing the toast before each list means the check below can only pass on that
			// list's own failure.
			ShadowToast.reset();
			View spinner = pull(l);
			assertTrue(idleUntil(() -> spinner.getVisibility() == View.GONE, 10000));
			if (l != promos) {
				assertEquals("获取资讯信息失败!", ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void myMerchantListsShowTheFirstPageOnReturnAndAPictureWithoutAFileIsSkipped() {
		// 20 added promotions plus the 2 seed ones make 22, one day apart so their order is fixed;
		// an empty Image means none shows a picture.
		for (int i = 1; i <= 20; i++) {
			CommunityServer.Promotion p = new CommunityServer.Promotion();
			p.Id = 100 + i;
			p.MerchantId = 1;
			p.Name = "促销" + i;
			p.Content = "内容";
			p.Image = "";
			p.CreatedDate = p.ModifiedDate = String.format("2015-03-%02d 08:00:00", i);
			server.state.promotions.add(p);
		}
		TestSupport.login("zhangsan", "123456");
		ActivityController<My_Merchant_Sales_Promotion_Activity> pc = Robolectric.buildActivity(
				My_Merchant_Sales_Promotion_Activity.class, new Intent().putExtra("merchantId", 1)).setup();
		ListView list = (ListView) pc.get().findViewById(R.id.sales_list);
		assertTrue(idleUntil(() -> rows(list) == 20, 10000));
		list.findViewById(R.id.more).performClick();
		assertTrue(idleUntil(() -> rows(list) == 22, 10000));

		pc.get().findViewById(R.id.title_add).performClick();
		// Pausing and stopping the list mirrors leaving it for the add screen, so `restart` later
		// is a true return.
		pc.pause().stop();
		My_Add_Sales_Promotion_Activity add = open(My_Add_Sales_Promotion_Activity.class,
				next(pc.get(), My_Add_Sales_Promotion_Activity.class));
		// The album hands back a picture whose provider gives no file path: the promotion goes without one.
		add.findViewById(R.id.my_sales_tv_upload).performClick();
		// The album result carries only a content URI; the promotion is still published and its
		// stored Image stays empty.
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		((EditText) add.findViewById(R.id.salesTitle)).setText("开业酬宾");
		((EditText) add.findViewById(R.id.sales_content)).setText("全场九折。");
		add.findViewById(R.id.my_sales_btn_publish).performClick();
		assertTrue(idleUntil(add::isFinishing, 10000));
		assertEquals("", server.state.promotions.get(server.state.promotions.size() - 1).Image);

		// Back on the list: the first page again, the new promotion on top.
		pc.restart().resume();
		assertTrue(idleUntil(() -> rows(list) == 20 && text(row(list, 0), R.id.my_sales_title).equals("开业酬宾"), 10000));

		// So too the comment lists, after "more".
		for (int i = 0; i < 21; i++) {
			CommunityServer.Comment c = new CommunityServer.Comment();
			c.Id = 100 + i;
			c.MerchantId = 1;
			c.UserId = 3;
			c.Score = 4;
			c.Content = "好吃" + i;
			c.CreatedDate = c.ModifiedDate = "2015-05-01 10:00:00";
			server.state.comments.add(c);
		}
		for (Class<? extends Activity> k : Arrays.asList(My_Merchant_Comment_List_Activity.class,
				Merchant_Detail_Comment_List_Item_Activity.class)) {
			ActivityController<? extends Activity> cc = Robolectric.buildActivity(k, new Intent().putExtra("merchantId", 1)).setup();
			ListView l = (ListView) cc.get().findViewById(R.id.my_merchant_comment_list);
			assertTrue(idleUntil(() -> rows(l) == 20, 10000));
			l.findViewById(R.id.more).performClick();
			assertTrue(idleUntil(() -> rows(l) == 24, 10000));
			cc.pause().stop().restart().resume();
			assertTrue(idleUntil(() -> rows(l) == 20, 10000));
		}
	}

	@Test
	public void promotionScreenStartedAloneListsItsMerchantsPromotions() {
		// Started without extras, the screen still lists one promotion, its date cut to month-day
		// and minutes.
		Activity promos = open(Merchant_Promotion_Activity.class);
		ListView list = (ListView) promos.findViewById(R.id.promotion_list);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 10000));
		assertEquals("开业酬宾", text(row(list, 0), R.id.promotion_Name));
		assertEquals("06-01 08:30", text(row(list, 0), R.id.promotion_Date));
	}
}
