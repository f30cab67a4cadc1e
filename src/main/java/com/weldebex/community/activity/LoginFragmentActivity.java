/*
 * Signs a user in by one of three paths: name and password, a third-party login through Weibo
 * OAuth or a QQ web page, or binding a third-party identity to an existing account. Each path ends
 * in an HTTP POST through RequestManager, tagged with an action id. The shared requestListener
 * switches on that id to read the reply. On status "0" the data becomes a LoginInfo that is stored
 * on MainApplication and in the "user" preferences, and the activity finishes. The third-party
 * uid, token and type stay in muid, mtoken and mthirdType so the later bind and create-new-account
 * buttons can reuse them.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.entity.LoginInfo;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.legacy.AccountAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every clickable view, dispatching on its id. findViewById and setOnClick
 * register the views with this listener in onCreate.
 */
public class LoginFragmentActivity extends baseActivity implements
		View.OnClickListener {
	// 定义变量
	private Button bt_denglu;
	private Button btn_bind_Account;
	private Button btn_create_new_account;
	private TextView tv_login_reg;
	private TextView tv_login_forget;
	private TextView tv_title;
	private EditText username, password;
	private String url;
	private View rootView;
	/**
	 * name and pass hold the last text read by onClick. login and thirdPartBindAccount take their
	 * values as arguments rather than reading these fields.
	 */
	private String name;
	private String pass;
	static String TAG = "LoginFragmentActivity";
	/**
	 * These ids travel with each POST and come back in requestListener's callbacks, where they
	 * choose how a reply is read, so the three values must stay distinct.
	 */
	static int REQUEST_ACTION_LOGIN_ID = 2;
	static int REQUEST_ACTION_THIRD_PARTY_LOGIN = 99;
	static int REQUEST_ACTION_THIRD_PARTY_BIND_LOGIN = 199;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		// findViewById must run first, because setOnClick dereferences bt_denglu, tv_login_reg,
		// tv_login_forget, username and password, which are still null until then.
		findViewById();
		setOnClick();

	}

	/**
	 * This no-argument overload shares its name with Activity.findViewById(int), and the calls
	 * inside resolve to the int version. Besides looking up views, it registers the bind-account
	 * and create-new-account buttons as click targets.
	 */
	private void findViewById() {

		bt_denglu = (Button) findViewById(R.id.bt_denglu);
		tv_login_reg = (TextView) findViewById(R.id.tv_login_reg);
		tv_login_forget = (TextView) findViewById(R.id.tv_login_forget);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		login_ll_show_login = (LinearLayout) findViewById(R.id.login_ll_show_login);
		login_ll_login_other_info = (LinearLayout) findViewById(R.id.login_ll_login_other_info);
		login_ll_third_login_first = (LinearLayout) findViewById(R.id.login_ll_third_login_first);
		btn_bind_Account = (Button) findViewById(R.id.login_bind_curaccount);
		btn_bind_Account.setOnClickListener(this);
		findViewById(R.id.login_create_new_account).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.login_title);
		
	}

	private void setOnClick() {
		findViewById(R.id.relative_sina).setOnClickListener(this);
		findViewById(R.id.relative_qq).setOnClickListener(this);
		findViewById(R.id.bt_bind).setOnClickListener(this);
		bt_denglu.setOnClickListener(this);
		tv_login_reg.setOnClickListener(this);
		tv_login_forget.setOnClickListener(this);
		username.setOnClickListener(this);
		password.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.bt_denglu:
			// Both fields are read on every click, so the request always uses the current text.
			// Empty input is sent as-is, because nothing here checks it.
			name = username.getText().toString();
			pass = password.getText().toString();
			login(name, pass);
			break;
		case R.id.bt_bind:// 绑定账号
			name = username.getText().toString();
			pass = password.getText().toString();
			// muid, mtoken and mthirdType are set only by a completed Weibo or QQ login; before
			// that they keep their initial values.
			thirdPartBindAccount(name, pass, muid, mtoken, mthirdType);
			break;
		case R.id.tv_login_reg:
			// 去注册
			Intent intent = new Intent(LoginFragmentActivity.this,
					RegisterActivity.class);
			// Plain registration sends the same three keys as the create-new-account case below,
			// but with empty values, so RegisterActivity always finds them. The key is spelled
			// "thridtype" in both places.
			intent.putExtra("uid", "");
			intent.putExtra("token", "");
			intent.putExtra("thridtype", "");
			startActivity(intent);
			break;
		case R.id.tv_login_forget:
			// 忘记密码
			Intent intentforget = new Intent(LoginFragmentActivity.this,
					Find_Password_Activity.class);
			startActivity(intentforget);

			break;

		case R.id.relative_sina:
			// 新浪
			sinaLogin();

			break;
		case R.id.relative_qq:
			// QQ
			qqlogin();
			break;
		case R.id.login_bind_curaccount://不关联已有账号,去绑定已有账号
			showBindPage();
			break;
		case R.id.login_create_new_account:
			//不关联已有账号,创建新账号
			Intent regintent = new Intent(LoginFragmentActivity.this,
					RegisterActivity.class);
			// Passes the third-party identity from the last third-party login, so the new account
			// can be created for it.
			regintent.putExtra("uid", muid);
			regintent.putExtra("token", mtoken);
			regintent.putExtra("thridtype", mthirdType);
			startActivity(regintent);
			break;
		default:
			break;
		}
	}

	/**
	 * Turns the panel into the bind form. It hides the other two panels, shows the login fields,
	 * and swaps the login button for the bind button, so submitting calls thirdPartBindAccount
	 * instead of login.
	 */
	private void showBindPage(){
		login_ll_login_other_info.setVisibility(View.GONE);
		login_ll_show_login.setVisibility(View.VISIBLE);
		login_ll_third_login_first.setVisibility(View.GONE);
		findViewById(R.id.bt_bind).setVisibility(View.VISIBLE);
		bt_denglu.setVisibility(View.GONE);
		tv_title.setText("绑定账号");
		
	}
	/**
	 * Shown when the server has no account for the third-party identity. Only the panel offering
	 * bind-existing or create-new stays visible.
	 */
	private void showfirstThirdLogin(){
		login_ll_show_login.setVisibility(View.GONE);
		login_ll_login_other_info.setVisibility(View.GONE);
		login_ll_third_login_first.setVisibility(View.VISIBLE);
	}
	private void qqlogin() {

		Intent intent = new Intent(LoginFragmentActivity.this,Web_Activity_For_QQ_Login.class);
		// Request code 100 is the value onActivityResult matches to pick up the QQ result.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (data != null) {
				muid = data.getStringExtra("uid");
				mtoken = data.getStringExtra("token");
				// mthirdType becomes "qq" as soon as data arrives, even when a missing extra later
				// stops the login.
				mthirdType="qq";
				Log.e(TAG, "UID:::::" + muid);
				if (muid != null && mtoken != null) {
					// 向服务器发送第三方的token和UID,
					thirdPartLogin(muid, mtoken, "qq");

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the Weibo token parsed in SINA_AuthListener.onComplete.
	 */
	private Oauth2AccessToken mAccessToken;
	private LinearLayout login_ll_show_login;
	private LinearLayout login_ll_login_other_info;
	private LinearLayout login_ll_third_login_first;
	private SsoHandler mSsoHandler;

	private UsersAPI mUsersAPI;
	private AccountAPI mAccountAPI;

	private AuthInfo mAuthInfo;
	private Tencent mTencent;
	String msinaEmail = "";// 新浪用户账户邮箱
	String msinaAccount = "";// 新浪用户账户 名
	String muid = "";// 账户信息
	String mtoken = "";// token
	String mthirdType = "";// 第三方登陆的类型

	/**
	 * A new AuthInfo and SsoHandler are built on every tap. authorizeWeb opens the web
	 * authorization flow, and its outcome arrives in SINA_AuthListener.
	 */
	private void sinaLogin() {

		// 创建微博授权信息
		mAuthInfo = new AuthInfo(LoginFragmentActivity.this, "YOUR_WEIBO_APP_KEY",
				"http://community.example/API/PB_UserService.asmx/ThirdPartyRedirectUrl",
				"");
		mSsoHandler = new SsoHandler(LoginFragmentActivity.this, mAuthInfo);
		mSsoHandler.authorizeWeb(new SINA_AuthListener());
	}

	class SINA_AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// parseAccessToken reads the token fields from the returned bundle, and isSessionValid
			// decides which branch runs.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			mAccessToken.getPhoneNum();
			if (mAccessToken.isSessionValid()) {
				mAccountAPI = new AccountAPI(LoginFragmentActivity.this,
						"YOUR_WEIBO_APP_KEY", mAccessToken);
				// Stores the identity before the request, so a later bind or create-new-account
				// choice can send it again after the server reports no linked account.
				muid = mAccessToken.getUid();
				mtoken = mAccessToken.getToken();
				mthirdType="sinaweibo";
				thirdPartLogin(mAccessToken.getUid(), mAccessToken.getToken(),
						"sinaweibo");

			} else {
				// An invalid session still reports the bundle's "code" value in the failure toast
				// when one is present.
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(LoginFragmentActivity.this, message,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginFragmentActivity.this,
					"取消授权", Toast.LENGTH_LONG)
					.show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginFragmentActivity.this,
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	private RequestListener mSINAUserListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {

				User user = User.parse(response);
				if (user != null) {
					Toast.makeText(LoginFragmentActivity.this,
							"获取User信息成功，用户昵称：" + user.screen_name,
							Toast.LENGTH_LONG).show();
					msinaAccount = user.screen_name;
					if (msinaEmail.length() > 0) {
					}

				} else {
					Toast.makeText(LoginFragmentActivity.this, response,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtil.e(TAG, e.getMessage());
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			Toast.makeText(LoginFragmentActivity.this, info.toString(),
					Toast.LENGTH_LONG).show();
		}
	};
	
	
	private RequestListener mSINAEmailListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {

				try {
					JSONObject jobj = new JSONObject(response);
					msinaEmail = jobj.getString("email");
					if (msinaAccount.length() > 0) {
						
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			} else {
				Toast.makeText(LoginFragmentActivity.this, response,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtil.e(TAG, e.getMessage());
			ErrorInfo info = ErrorInfo.parse(e.getMessage());
			Toast.makeText(LoginFragmentActivity.this, info.toString(),
					Toast.LENGTH_LONG).show();
		}
	};

	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object o) {
			Toast.makeText(getApplicationContext(), "登录成功",
					Toast.LENGTH_SHORT).show();
			try {
				muid = ((JSONObject) o).getString("openid");
				Log.e(TAG, "-------------" + muid);
				mtoken = ((JSONObject) o).getString("access_token");
				mthirdType="qq";
				thirdPartLogin(muid, mtoken, "qq");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(UiError uiError) {

		}

		@Override
		public void onCancel() {

		}

	}

	// 用新浪账号信息去注册
	private void registerNewAccoutWithSina(String account, String email) {
		// 跳转到下一个界面，先去注册页面
		Intent intent = new Intent(LoginFragmentActivity.this,
				RegisterActivity.class);
		intent.putExtra("account", account);
		intent.putExtra("email", email);
		startActivity(intent);
	}

	@Override
	public void Main_Return(View view) {
		onBackPressed();
	}

	private LoadControler mLoadControler = null;
	/**
	 * One listener serves all three requests. Each reply is routed by actionId, and ids other than
	 * the three constants are parsed but otherwise ignored.
	 */
	private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		@Override
		public void onSuccess(String result, String url, int actionId) {
			// A null result is dropped without a message.
			if (result != null) {
				Log.e(TAG, result);
				try {
					JSONObject jobj = new JSONObject(result);
					if (actionId == REQUEST_ACTION_LOGIN_ID) {
						String messageinfo = "";
						// status is compared as text, so a JSON number 0 and a string "0" both
						// count as success. A missing key makes get throw JSONException, which
						// ends in the parse-error toast below.
						if (jobj.get("status").toString().equals("0")) {
							// 创建Gson对象
							Gson gson = new Gson();
							// The TypeToken subclass captures LoginInfo as a Type for Gson. For a
							// non-generic class this matches passing LoginInfo.class.
							Type loginInfoType = new TypeToken<LoginInfo>() {
							}.getType();
							// 将Json的String 转成 LoginInfo 对象，这里使用Gson
							String jsondata = jobj.get("data").toString();
							LoginInfo info = gson.fromJson(jsondata, loginInfoType);
							Toast.makeText(LoginFragmentActivity.this, "登录成功",
									Toast.LENGTH_SHORT).show();
							// The cast relies on the application object being a MainApplication,
							// which holds the signed-in user for other screens.
							MainApplication app = (MainApplication) getApplicationContext();
							app.userInfo = info;

							// 保存信息
							SharedPreferences sp1 = getSharedPreferences(
									"user", MODE_PRIVATE);
							SharedPreferences.Editor editor1 = sp1.edit();
							editor1.putString("username",
									app.userInfo.getName());
							editor1.putString("password",
									app.userInfo.getPassWord());
							// commit writes synchronously, so the saved name and password are on
							// disk before finish closes the screen.
							editor1.commit();

							finish();
						} else {
							messageinfo = jobj.get("message").toString();
							Toast.makeText(LoginFragmentActivity.this,
									messageinfo, Toast.LENGTH_SHORT).show();
						}
					} else if (actionId == REQUEST_ACTION_THIRD_PARTY_LOGIN) {
						// 第三方登陆
						if (jobj.get("status").toString().equals("0")) {
							// 如果第三方登陆成功
							// 创建Gson对象
							Gson gson = new Gson();
							// Success here is handled exactly as for plain login. Any other status
							// shows no message. Instead it opens the bind-or-create panel through
							// showfirstThirdLogin, treating the reply as "no linked account".
							Type loginInfoType = new TypeToken<LoginInfo>() {
							}.getType();
							// 将Json的String 转成 LoginInfo 对象，这里使用Gson
							String jsondata = jobj.get("data").toString();
							LoginInfo info = gson.fromJson(jsondata, loginInfoType);
							Toast.makeText(LoginFragmentActivity.this,
									"登录成功", Toast.LENGTH_SHORT).show();
							MainApplication app = (MainApplication) getApplicationContext();
							app.userInfo = info;
							// 保存信息
							SharedPreferences sp1 = getSharedPreferences(
									"user", MODE_PRIVATE);
							SharedPreferences.Editor editor1 = sp1.edit();
							editor1.putString("username",
									app.userInfo.getName());
							editor1.putString("password",
									app.userInfo.getPassWord());
							editor1.commit();
							finish();
						}else {
							//服务器上没有建立用户信息,1.建立新用户,2.已有账号绑定.
							showfirstThirdLogin();
						}

					} else if (actionId == REQUEST_ACTION_THIRD_PARTY_BIND_LOGIN) {
						// 第三方账号绑定
						if (jobj.get("status").toString().equals("0")) {
							// 如果绑定成功
							// 创建Gson对象
							Gson gson = new Gson();
							// A successful bind is saved like a login. On failure the server's
							// message is shown and the bind form stays open, so the user can
							// correct the name or password and retry.
							Type loginInfoType = new TypeToken<LoginInfo>() {
							}.getType();
							// 将Json的String 转成 LoginInfo 对象，这里使用Gson
							String jsondata = jobj.get("data").toString();
							LoginInfo info = gson.fromJson(jsondata, loginInfoType);
							Toast.makeText(LoginFragmentActivity.this, "绑定成功", Toast.LENGTH_SHORT)
									.show();
							MainApplication app = (MainApplication) getApplicationContext();
							app.userInfo = info;
							// 保存信息
							SharedPreferences sp1 = getSharedPreferences(
									"user", MODE_PRIVATE);
							SharedPreferences.Editor editor1 = sp1.edit();
							editor1.putString("username",
									app.userInfo.getName());
							editor1.putString("password",
									app.userInfo.getPassWord());
							editor1.commit();
							finish();

						} else {
							String messageinfo = jobj.get("message").toString();
							Toast.makeText(LoginFragmentActivity.this,
									messageinfo, Toast.LENGTH_SHORT).show();
						}

					}

				} catch (JSONException e) {
					// Catches malformed JSON as well as a missing status, data or message key.
					Toast.makeText(LoginFragmentActivity.this, "解析返回值异常，请从新登陆！",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onRequest() {

		}

		@Override
		public void onError(String error, String url, int actionId) {
			// Network errors get the same handling for every action: a console line and a toast
			// that includes the error text.
			System.out.println("actionId:" + actionId + ", onError!\n" + error);
			Toast.makeText(LoginFragmentActivity.this,
					"登陆失败,请检测网络,或联系客服人员" + error, Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * The password goes through MD5 before sending, so the server receives that value rather than
	 * the typed text. The same applies in thirdPartBindAccount.
	 */
	private void login(String name, String pass) {
		String pas = MD5(pass);
		// The endpoint is the server base resource joined to the path resource, and it is also
		// kept in the url field.
		url = getString(R.string.request_server_api)
				+ getString(R.string.request_url_login);
		RequestMap params = new RequestMap();
		params.put("LoginId", name);
		params.put("Password", pas);
		// mLoadControler keeps only the most recent request's controller, and each new request
		// replaces it.
		mLoadControler = RequestManager.getInstance().post(url, params,
				requestListener, REQUEST_ACTION_LOGIN_ID);

	}

	/**
	 * The server checks the third-party uid and token. Status "0" means a linked account exists
	 * and the user is logged in. Any other status leads requestListener to offer the bind or
	 * create-new choice.
	 */
	private void thirdPartLogin(String uid, String token, String thirdPartType) {
		// 向服务器发送第三方的token和UID,服务器验证后是否有相关账号，有则登陆，否则显示创建新账号或关联已有账号
		String url = getString(R.string.request_server_api)
				+ getString(R.string.request_url_login_third_part);
		Log.e("Uid", uid);
		RequestMap params = new RequestMap();
		params.put("Uid", uid);
		params.put("access_token", token);
		params.put("ThirdPartyType", thirdPartType);

		mLoadControler = RequestManager.getInstance().post(url, params,
				requestListener, REQUEST_ACTION_THIRD_PARTY_LOGIN);
	}

	/**
	 * Sends the existing account's credentials together with the saved third-party identity, so
	 * the server links the two. The reply is handled under REQUEST_ACTION_THIRD_PARTY_BIND_LOGIN.
	 */
	private void thirdPartBindAccount(String name, String pass, String uid,
			String token, String thirdPartType) {
		// 向服务器发送已有账号和第三方的token和UID,将第三方账号关联到该用户
		String pasforMd5 = MD5(pass);
		String url = getString(R.string.request_server_api)
				+ getString(R.string.request_url_login_bind_third_part);

		RequestMap params = new RequestMap();
		params.put("LoginId", name);
		params.put("Password", pasforMd5);
		params.put("ThirdPartyUid", uid);
		params.put("ThirdPartyAccessToken", token);
		params.put("ThirdPartyType", thirdPartType);

		mLoadControler = RequestManager.getInstance().post(url, params,
				requestListener, REQUEST_ACTION_THIRD_PARTY_BIND_LOGIN);
	}

}
