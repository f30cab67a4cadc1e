package com.weldebex.community.activity;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.server.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens opened from the me tab: the avatar and a merchant's basic info, new and edited (my
 * posts and the comment tabs run in the my-content jobs' tests).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensMeTest extends WithServer {

	@Before
	public void setUp() {
		TestSupport.login("zhangsan", "123456");
	}

	/** Opens the channel chooser once the channels have arrived and picks the one at index. */
	static void chooseChannel(Activity a, int index) {
		// Each try opens a new chooser; while the channel list is still empty, that dialog is
		// dismissed and the next pass tries again, so only a loaded list is used.
		assertTrue(idleUntil(() -> {
			a.findViewById(R.id.basic_info_merchant_ll_channel).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			boolean loaded = d.getListView().getAdapter().getCount() > 0;
			if (!loaded) {
				d.dismiss();
			}
			return loaded;
		}, 10000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void avatarPickedFromTheAlbumBecomesTheUsersIcon() throws Exception {
		MainApplication app = app();
		// The screen is given the current icon, just as the me tab would pass it.
		Intent open = new Intent().putExtra("headLogo", app.userInfo.getUserIcon());
		My_Modify_Header_Activity head = open(My_Modify_Header_Activity.class, open);

		head.findViewById(R.id.choose_from_album).performClick();
		pickPicture(head);
		// Waits until the server's first user has an icon path, which happens only after the
		// upload.
		assertTrue(idleUntil(() -> server.state.users.get(0).UserIcon != null, 10000));
		String stored = server.state.users.get(0).UserIcon;
		assertNotNull(server.files.get(stored));
		assertTrue(idleUntil(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The app keeps the full address, made of the site plus the stored relative path, and the
		// header image shows that same address.
		assertEquals(head.getString(R.string.request_server_site) + stored, app.userInfo.getUserIcon());
		assertEquals(app.userInfo.getUserIcon(), ((NetworkImageView) head.findViewById(R.id.head_image)).getImageURL());

		head.findViewById(R.id.bottom_cancel).performClick();
		assertTrue(head.isFinishing());
	}

	@Test
	public void newMerchantWithLogoIsCreatedInTheCurrentCommunity() throws Exception {
		// The new merchant must be created in community 1, and the assertions below check that.
		TestSupport.setCommunity(1, "阳光花园", true);
		My_Merchant_Activity mine = open(My_Merchant_Activity.class);
		mine.findViewById(R.id.my_merchant_add_merchant).performClick();
		My_Merchant_Basic_Info_Activity add = open(My_Merchant_Basic_Info_Activity.class, shadowOf(mine).getNextStartedActivity());
		assertEquals("添加商户", text(add, R.id.title_name));

		add.findViewById(R.id.my_merchant_tv_upload).performClick();
		pickPicture(add);
		assertTrue(idleUntil(() -> add.logoPath.length() > 0, 10000));
		assertNotNull(server.files.get(add.logoPath));

		((EditText) add.findViewById(R.id.basic_info_merchant_name)).setText("张记修鞋");
		add.findViewById(R.id.my_merchant_btn_save).performClick();
		// The channel check runs before any request, so the toast is already there without idling.
		assertEquals("请选择商户频道", ShadowToast.getTextOfLatestToast());
		chooseChannel(add, 3);
		assertEquals(server.state.channels.get(3).ChannelName, text(add, R.id.basic_info_merchant_channel));
		((EditText) add.findViewById(R.id.basic_info_merchant_address)).setText("阳光花园北门12号");
		((EditText) add.findViewById(R.id.basic_info_merchant_phone)).setText("13800000009");
		((EditText) add.findViewById(R.id.basic_info_merchan_summary)).setText("修鞋配钥匙");
		// The count before saving is the index where the new merchant lands.
		int before = server.state.merchants.size();
		add.findViewById(R.id.my_merchant_btn_save).performClick();
		assertTrue(idleUntil(add::isFinishing, 10000));
		assertEquals("添加商户成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, server.state.merchants.size());
		CommunityServer.Merchant m = server.state.merchants.get(before);
		// OwnerId 1 is the logged-in user, and CommunityId comes from the current community set
		// above.
		assertEquals(1, m.OwnerId);
		assertEquals(1, m.CommunityId);
		assertEquals(server.state.channels.get(3).ChannelId, m.ChannelId);
		assertEquals("张记修鞋", m.MerchantName);
		assertEquals("阳光花园北门12号", m.Address);
		assertEquals("13800000009", m.Phone);
		assertEquals("修鞋配钥匙", m.Summary);
		assertEquals(add.logoPath, m.Logo);
	}

	@Test
	public void basicInfoEditedFromMyMerchantIsSavedKeepingTheLogo() {
		My_Merchant_Activity mine = open(My_Merchant_Activity.class);
		// Editing must wait until the screen has loaded merchant 1, or the edit screen would open
		// without it.
		assertTrue(idleUntil(() -> mine.curentMerchantId == 1, 10000));
		mine.findViewById(R.id.my_merchant_edit_basic_info).performClick();
		My_Merchant_Basic_Info_Activity edit = open(My_Merchant_Basic_Info_Activity.class, shadowOf(mine).getNextStartedActivity());
		CommunityServer.Merchant m = server.state.merchants.get(0);
		assertEquals("编辑商户信息", text(edit, R.id.title_name));
		assertEquals(m.MerchantName, text(edit, R.id.basic_info_merchant_name));
		assertEquals(m.Address, text(edit, R.id.basic_info_merchant_address));
		assertEquals(m.Phone, text(edit, R.id.basic_info_merchant_phone));
		assertEquals(m.Summary, text(edit, R.id.basic_info_merchan_summary));
		// The logo is stored as a relative path and shown under the site address.
		assertEquals(server.SITE + m.Logo, ((NetworkImageView) edit.findViewById(R.id.my_merchant_image)).getImageURL());

		// Kept so the test can check that a save without a new picture leaves the logo as it was.
		String logo = m.Logo;
		chooseChannel(edit, 1);
		((EditText) edit.findViewById(R.id.basic_info_merchant_name)).setText("老王饺子馆（总店）");
		edit.findViewById(R.id.my_merchant_btn_save).performClick();
		assertTrue(idleUntil(edit::isFinishing, 10000));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// m is the server's own record, so the save's changes appear on it directly.
		assertEquals("老王饺子馆（总店）", m.MerchantName);
		assertEquals(server.state.channels.get(1).ChannelId, m.ChannelId);
		assertEquals(logo, m.Logo);
	}

}
