package com.weldebex.community.account;

import static com.weldebex.community.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.TestSupport;
import com.weldebex.community.activity.Find_Password_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.My_ChangePass_Activity;
import com.weldebex.community.activity.My_Personal_Info_Activity;
import com.weldebex.community.activity.My_Renzheng_Activity;
import com.weldebex.community.activity.My_Setting_Activity;
import com.weldebex.community.activity.RegisterActivity;
import com.weldebex.community.activity.Web_Activity;
import com.weldebex.community.activity.Web_Activity_For_QQ_Login;
import com.weldebex.community.activity.baseActivity;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.server.CommunityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account jobs, each run from the me tab (MeFragment inside MainTabsFragment) against the
 * server stand-in: register, log in and out, QQ and Weibo sign-in, find and change the password,
 * personal info, real-name verification and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends WithServer {

	MainApplication app;
	/**
	 * Set only by meTab; backToTabs dereferences it, so it must be called after meTab in the same
	 * test.
	 */
	ActivityController<MainTabsFragment> tabs;

	@Before
	public void setUp() {
		app = app();
		// Every test starts with community 1 current and checked in, so screens that need a
		// current community open normally.
		TestSupport.setCommunity(1, "阳光花园", true);
	}

	/** Starts the tab screen and shows its me tab. */
	Activity meTab() {
		tabs = Robolectric.buildActivity(MainTabsFragment.class).setup();
		click(tabs.get(), R.id.rl_home_me);
		return tabs.get();
	}

	/** Comes back to the tab screen from a screen it opened. */
	Activity backToTabs() {
		// Pausing and resuming the same instance triggers its resume-time refresh, which is how
		// the me tab picks up a login or logout made on another screen.
		tabs.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return tabs.get();
	}

	/** The screen that from opened last, of class cls, started as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Hides TestSupport.next inside this class, which is why the call here is qualified; it
		// checks the intent's target class and then starts that screen.
		return open(cls, TestSupport.next(from, cls));
	}

	static void click(Activity a, int id) {
		// performClick returns true only when a click listener is attached, so a button with no
		// handler fails the test here.
		assertTrue(a.findViewById(id).performClick());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void toast(String expected) {
		// Waits up to 10 s for the expected text, then asserts, so a mismatch reports the toast
		// that actually appeared; reset keeps that toast from satisfying the next check.
		idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	SharedPreferences saved() {
		return app.getSharedPreferences("user", Activity.MODE_PRIVATE);
	}

	CommunityServer.User user(String name) {
		// Returns null when no account has that name, so later field reads throw instead of
		// silently passing.
		return server.state.users.stream().filter(u -> name.equals(u.Name)).findFirst().orElse(null);
	}

	/** No request address held any of these: they travel in POST bodies. */
	void inNoAddress(String... secrets) {
		// server.requested collects request addresses; each one is checked against every secret,
		// and the failing address is the assertion message.
		for (String uri : server.requested) {
			for (String secret : secrets) {
				assertFalse(uri, uri.contains(secret));
			}
		}
	}

	LoginFragmentActivity loginScreen() {
		Activity me = meTab();
		click(me, R.id.bt_login);
		return next(me, LoginFragmentActivity.class);
	}

	@Test
	public void registerRefusesBadInputThenLogsInFromTheSuccessPanel() {
		LoginFragmentActivity login = loginScreen();
		click(login, R.id.tv_login_reg);
		RegisterActivity reg = next(login, RegisterActivity.class);

		click(reg, R.id.register_agree_xieyi);
		Web_Activity terms = next(reg, Web_Activity.class);
		assertEquals("掌上社区协议", text(terms, R.id.title_name));
		assertEquals("file:///android_asset/disclaimer.html", terms.getIntent().getStringExtra("url"));

		// The checks run in this order: name, password, matching confirmation, email, and only
		// then the server, which refuses "zhangsan" because that account already exists.
		click(reg, R.id.bt_reg);
		toast("请输入用户名");
		type(reg, R.id.reg_username, "zhangsan");
		click(reg, R.id.bt_reg);
		toast("请输入密码");
		type(reg, R.id.reg_password, "654321");
		type(reg, R.id.reg_password2, "654320");
		click(reg, R.id.bt_reg);
		toast("确认密码与密码不一致");
		type(reg, R.id.reg_password2, "654321");
		click(reg, R.id.bt_reg);
		toast("请输入邮箱");
		type(reg, R.id.email, "zhao+liu@example.com");
		click(reg, R.id.bt_reg);
		toast("用户名已被注册");

		type(reg, R.id.reg_username, "zhaoliu");
		click(reg, R.id.bt_reg);
		assertTrue(idleUntil(() -> shown(reg, R.id.resigter_ll_success), 10000));
		assertFalse(shown(reg, R.id.register_ll_basic_info));
		assertEquals("zhaoliu", text(reg, R.id.register_success_username));
		// The server stores the MD5 of the password, never the plain text.
		assertEquals(baseActivity.MD5("654321"), user("zhaoliu").PassWord);
		assertEquals("zhao+liu@example.com", user("zhaoliu").Email);
		inNoAddress(baseActivity.MD5("654321"));

		// The success panel's button logs in with the details just registered, without going back
		// to the login screen.
		click(reg, R.id.bt_login_rightnow);
		toast("登录成功");
		assertEquals("zhaoliu", app.userInfo.getName());
		assertEquals("zhaoliu", saved().getString("username", null));
		assertEquals(baseActivity.MD5("654321"), saved().getString("password", null));
		Activity home = next(reg, MainTabsFragment.class);
		click(home, R.id.rl_home_me);
		assertEquals("zhaoliu", text(home, R.id.my_username));
	}

	@Test
	public void loginShowsTheNameAndLogoutEmptiesTheSavedLogin() {
		LoginFragmentActivity login = loginScreen();
		type(login, R.id.username, "zhangsan");
		type(login, R.id.password, "000000");
		click(login, R.id.bt_denglu);
		toast("用户名或密码错误");
		// A refused login leaves userInfo untouched, so it is still null.
		assertNull(app.userInfo);

		type(login, R.id.password, "123456");
		click(login, R.id.bt_denglu);
		toast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals("zhangsan", saved().getString("username", null));
		assertEquals(baseActivity.MD5("123456"), saved().getString("password", null));

		Activity me = backToTabs();
		assertTrue(shown(me, R.id.my_username));
		assertEquals("张三", text(me, R.id.my_username));
		assertFalse(shown(me, R.id.bt_login));
		assertTrue(shown(me, R.id.my_logout));

		click(me, R.id.my_logout);
		assertNull(app.userInfo);
		// Logout stores empty strings instead of removing the keys, so reads with a null default
		// return "".
		assertEquals("", saved().getString("username", null));
		assertEquals("", saved().getString("password", null));
		assertTrue(shown(me, R.id.bt_login));
		assertTrue(shown(me, R.id.unlogin));
		assertFalse(shown(me, R.id.my_username));
		assertFalse(shown(me, R.id.my_logout));
		assertFalse(shown(me, R.id.xiugaimima));
	}

	/** Signs in on the QQ page of the server as a person would and hands the result back to login. */
	void qqSignIn(LoginFragmentActivity login, String openId) throws Exception {
		// The QQ button starts the QQ web screen for a result, which is fed back to login at the
		// end of this method.
		click(login, R.id.relative_qq);
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(Web_Activity_For_QQ_Login.class.getName(), started.intent.getComponent().getClassName());
		Web_Activity_For_QQ_Login qq = open(Web_Activity_For_QQ_Login.class, started.intent);
		assertEquals("QQ登录", text(qq, R.id.title_name));
		WebView wv = (WebView) qq.findViewById(R.id.webView);
		String page = shadowOf(wv).getLastLoadedUrl();
		assertEquals(login.getString(R.string.request_server_site) + "ThirdPartyLogin/QQLogin.aspx", page);
		// the page the server shows for this openId, and the link its button follows
		String html;
		// The shadowed WebView only records the address it was given, so the page is fetched here
		// for this openId and token.
		try (InputStream in = new URL(page + "?openId=" + openId + "&accessToken=tok" + openId).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The page's button is a link to SendUserInfoToClientApp; HTML escapes & as &amp;, which
		// must be undone before the address can be used.
		Matcher link = Pattern.compile("href=\"([^\"]*SendUserInfoToClientApp[^\"]*)\"").matcher(html);
		assertTrue(link.find());
		// The link may be relative, so it is resolved against the page's address.
		String go = new URL(new URL(page), link.group(1).replace("&amp;", "&")).toString();
		// Hands the address to the screen's WebViewClient as if the page had navigated there; the
		// client then finishes the screen with its result.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, go);
		assertTrue(qq.isFinishing());
		shadowOf(login).receiveResult(started.intent, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());
	}

	@Test
	public void qqAndWeiboSignInBindOrCreateAnAccountThenLogStraightIn() throws Exception {
		LoginFragmentActivity login = loginScreen();
		qqSignIn(login, "QQOPEN1");
		// An openId bound to no account shows the first-time third-party panel instead of the
		// normal login form.
		assertTrue(idleUntil(() -> shown(login, R.id.login_ll_third_login_first), 10000));
		assertFalse(shown(login, R.id.login_ll_show_login));
		// Choosing to bind reuses the login form with a bind button in place of the login button.
		click(login, R.id.login_bind_curaccount);
		assertEquals("绑定账号", text(login, R.id.login_title));
		assertTrue(shown(login, R.id.bt_bind));
		assertFalse(shown(login, R.id.bt_denglu));
		type(login, R.id.username, "zhangsan");
		type(login, R.id.password, "123456");
		click(login, R.id.bt_bind);
		toast("绑定成功");
		assertTrue(login.isFinishing());
		// The server now maps this QQ openId to zhangsan, so the next QQ sign-in with it logs
		// straight in.
		assertEquals("QQOPEN1", user("zhangsan").ThirdParty.get("qq"));
		assertEquals("zhangsan", saved().getString("username", null));

		// Clearing the login makes the second QQ sign-in start from a signed-out app.
		app.userInfo = null;
		LoginFragmentActivity again = loginScreen();
		qqSignIn(again, "QQOPEN1");
		toast("登录成功");
		assertTrue(again.isFinishing());
		assertEquals("zhangsan", app.userInfo.getName());

		// Weibo: an unknown account creates a new one bound to it
		app.userInfo = null;
		LoginFragmentActivity weibo = loginScreen();
		// The Weibo handler used in tests hands back this uid and token when the Weibo button is
		// tapped; the assertion below shows the uid reaches the server.
		SsoHandler.nextUid = "WB1";
		SsoHandler.nextToken = "wbtoken";
		click(weibo, R.id.relative_sina);
		assertTrue(idleUntil(() -> shown(weibo, R.id.login_ll_third_login_first), 10000));
		click(weibo, R.id.login_create_new_account);
		// Creating a new account goes through the normal register screen, and the Weibo uid is
		// bound to the account it creates.
		RegisterActivity reg = next(weibo, RegisterActivity.class);
		type(reg, R.id.email, "wb@example.com");
		type(reg, R.id.reg_username, "weibo_user");
		type(reg, R.id.reg_password, "abc123");
		type(reg, R.id.reg_password2, "abc123");
		click(reg, R.id.bt_reg);
		assertTrue(idleUntil(() -> shown(reg, R.id.resigter_ll_success), 10000));
		assertEquals("WB1", user("weibo_user").ThirdParty.get("sinaweibo"));

		LoginFragmentActivity weiboAgain = loginScreen();
		SsoHandler.nextUid = "WB1";
		SsoHandler.nextToken = "wbtoken";
		click(weiboAgain, R.id.relative_sina);
		toast("登录成功");
		assertTrue(weiboAgain.isFinishing());
		assertEquals("weibo_user", app.userInfo.getName());
	}

	@Test
	public void findPasswordByEmail() {
		LoginFragmentActivity login = loginScreen();
		click(login, R.id.tv_login_forget);
		Find_Password_Activity find = next(login, Find_Password_Activity.class);
		click(find, R.id.bt_next);
		toast("请输入注册邮箱");
		type(find, R.id.register_Email, "nobody@example.com");
		click(find, R.id.bt_next);
		toast("该邮箱未注册");
		// Even after the refusal the screen switches to its complete button, so the retry starts a
		// fresh screen from the login screen.
		assertTrue(shown(find, R.id.bt_complete));
		assertFalse(shown(find, R.id.bt_next));

		click(login, R.id.tv_login_forget);
		Find_Password_Activity retry = next(login, Find_Password_Activity.class);
		// The email is changed in server state directly, and the + in it checks that the address
		// arrives intact.
		user("zhangsan").Email = "zhang+san@example.com";
		type(retry, R.id.register_Email, "zhang+san@example.com");
		click(retry, R.id.bt_next);
		toast("密码重置邮件已经发送到<zhang+san@example.com>");
		click(retry, R.id.bt_complete);
		assertTrue(retry.isFinishing());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		TestSupport.login("zhangsan", "123456");
		Activity me = meTab();
		click(me, R.id.xiugaimima);
		My_ChangePass_Activity change = next(me, My_ChangePass_Activity.class);
		click(change, R.id.changepsw_save);
		toast("请输入旧密码");
		type(change, R.id.my_oldpass, "123456");
		click(change, R.id.changepsw_save);
		toast("请输入新密码");
		type(change, R.id.my_newpass, "abcdef");
		click(change, R.id.changepsw_save);
		toast("请输入确认密码");
		type(change, R.id.my_newpass2, "abcdeg");
		click(change, R.id.changepsw_save);
		toast("新密码和确认密码不一致");
		type(change, R.id.my_newpass2, "abcdef");
		click(change, R.id.changepsw_save);
		toast("修改成功！");
		assertTrue(change.isFinishing());
		// The server now holds the MD5 of the new password, and neither hash ever appeared in a
		// request address.
		assertEquals(baseActivity.MD5("abcdef"), user("zhangsan").PassWord);
		inNoAddress(baseActivity.MD5("123456"), baseActivity.MD5("abcdef"));

		me = backToTabs();
		click(me, R.id.my_logout);
		click(me, R.id.bt_login);
		LoginFragmentActivity login = next(me, LoginFragmentActivity.class);
		type(login, R.id.username, "zhangsan");
		type(login, R.id.password, "123456");
		click(login, R.id.bt_denglu);
		// The old password is refused after the change.
		toast("用户名或密码错误");
		type(login, R.id.password, "abcdef");
		click(login, R.id.bt_denglu);
		toast("登录成功");
		assertEquals("zhangsan", app.userInfo.getName());
	}

	@Test
	public void personalInfoIsSavedOnTheServerAndShownOnReturn() {
		TestSupport.login("zhangsan", "123456");
		Activity me = meTab();
		click(me, R.id.my_username);
		My_Personal_Info_Activity info = next(me, My_Personal_Info_Activity.class);
		assertEquals("zhangsan", text(info, R.id.et_my_personal_username));
		assertEquals("男", text(info, R.id.tv_my_personal_gender));
		// These are zhangsan's seeded profile values from the server.
		assertEquals("1985-06-01", text(info, R.id.et_my_personal_birthday));

		type(info, R.id.et_my_personal_username, "zhangsan2");
		type(info, R.id.et_my_personal_nickname, "小张");
		click(info, R.id.tv_my_personal_gender);
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second choice, which the next line shows as 女.
		shadowOf(sex).clickOnItem(1);
		assertEquals("女", text(info, R.id.tv_my_personal_gender));
		click(info, R.id.et_my_personal_birthday);
		DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 6 is July and the field reads 1990-07-05.
		day.updateDate(1990, 6, 5);
		day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1990-07-05", text(info, R.id.et_my_personal_birthday));
		type(info, R.id.et_my_personal_email, "zs2@example.com");
		click(info, R.id.my_personal_update);
		toast("保存成功!");
		assertTrue(info.isFinishing());

		// Looked up by the new name, since the save also renamed the account.
		CommunityServer.User u = user("zhangsan2");
		assertEquals("小张", u.Nickname);
		assertEquals("女", u.GenderName);
		assertEquals("1990-07-05", u.Birthday);
		assertEquals("zs2@example.com", u.Email);

		me = backToTabs();
		// After returning, the me tab shows the nickname, not the account name.
		assertEquals("小张", text(me, R.id.my_username));
		click(me, R.id.my_username);
		My_Personal_Info_Activity reopened = next(me, My_Personal_Info_Activity.class);
		assertEquals("zhangsan2", text(reopened, R.id.et_my_personal_username));
		assertEquals("女", text(reopened, R.id.tv_my_personal_gender));
		assertEquals("zs2@example.com", text(reopened, R.id.et_my_personal_email));
	}

	@Test
	public void realNameVerificationIsPendingAfterSubmitting() {
		TestSupport.login("zhangsan", "123456");
		Activity me = meTab();
		click(me, R.id.shimingrz);
		My_Renzheng_Activity rz = next(me, My_Renzheng_Activity.class);
		// The status text arrives from the server, so the test waits for it before submitting.
		assertTrue(idleUntil(() -> text(rz, R.id.tv_renzheng).startsWith("申请实名认证后"), 10000));
		// Each field left empty is refused in turn, then filled.
		int[] fields = { R.id.my_renzheng_name, R.id.my_renzheng_mobile, R.id.my_renzheng_idnum, R.id.my_renzheng_address };
		String[] values = { "张三", "13800000001", "440101198506010011", "阳光花园1栋101" };
		String[] refusals = { "请输入真实姓名", "请输入手机号码", "请输入身份证号码", "请输入住址" };
		// Each round taps submit, expects the refusal for the first still-empty field, then fills
		// that field; after four rounds every field is filled.
		for (int f = 0; f < fields.length; f++) {
			click(rz, R.id.bt_renzheng);
			toast(refusals[f]);
			type(rz, fields[f], values[f]);
		}
		click(rz, R.id.bt_renzheng);
		String pending = "您已提交了实名认证申请，在获得审批前，不能再次提交。";
		assertTrue(idleUntil(() -> pending.equals(text(rz, R.id.tv_renzheng)), 10000));
		// The newest record is this submission; STATE 0 is the pending state the screen reports.
		CommunityServer.Auth a = server.state.auths.get(server.state.auths.size() - 1);
		assertEquals(1, a.UserId);
		assertEquals(0, a.STATE);
		assertEquals("440101198506010011", a.IdCard);

		click(me, R.id.shimingrz);
		My_Renzheng_Activity again = next(me, My_Renzheng_Activity.class);
		// Reopening loads the pending status from the server, not from the closed screen.
		assertTrue(idleUntil(() -> pending.equals(text(again, R.id.tv_renzheng)), 10000));
		for (int f = 0; f < fields.length; f++) {
			type(again, fields[f], values[f]);
		}
		click(again, R.id.bt_renzheng);
		toast(pending);
		// The repeat submission still reaches the server and is stored, so there are two records.
		assertEquals(2, server.state.auths.size());
	}

	@Test
	public void settingsClearCacheCheckVersionAndOpenPages() throws Exception {
		Activity me = meTab();
		click(me, R.id.my_set);
		My_Setting_Activity set = next(me, My_Setting_Activity.class);
		// The file proves the cache directory is actually emptied, not just that a toast is shown.
		File cached = new File(set.getCacheDir(), "img.tmp");
		assertTrue(cached.createNewFile());
		click(set, R.id.relative_my_set_cache);
		toast("缓存已被清除！");
		assertFalse(cached.exists());

		click(set, R.id.relative_my_set_check);
		// The update dialog appears only after the version reply arrives, so the test waits for
		// it.
		assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertEquals("有最新的软件包，是否下载？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File apk = new File(set.getCacheDir(), "Community.apk");
		toast("下载完成：" + apk.getAbsolutePath());
		// The saved file must match the server's download byte for byte.
		try (InputStream in = new URL(CommunityServer.SITE + "Download/Community.apk").openStream()) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		// With the server reporting 1.0, the same as the app's version, the check reports up to
		// date.
		server.state.version.put("VersionNumber", "1.0");
		click(set, R.id.relative_my_set_check);
		toast("当前版本1.0已是最新");
		// With no version data, the check fails and shows the retry message.
		server.state.version.clear();
		click(set, R.id.relative_my_set_check);
		toast("检查更新失败，请重试!");

		click(set, R.id.relative_my_set_about_us);
		Web_Activity about = next(set, Web_Activity.class);
		assertEquals("关于我们", text(about, R.id.title_name));
		WebView page = (WebView) about.findViewById(R.id.webView);
		assertEquals("file:///android_asset/aboutus.html", shadowOf(page).getLastLoadedUrl());
		// open throws if the asset is missing, so this proves the page exists in the app's assets.
		about.getAssets().open("aboutus.html").close();
		click(set, R.id.relative_my_set_mianzeshengming);
		Web_Activity disclaimer = next(set, Web_Activity.class);
		assertEquals("免责声明", text(disclaimer, R.id.title_name));
		assertEquals("file:///android_asset/disclaimer.html", disclaimer.getIntent().getStringExtra("url"));
		disclaimer.getAssets().open("disclaimer.html").close();
	}
}
