/*
 * Lets a user create an account, then log in with the same fields. After onCreate wires the views
 * and reads the third-party uid, token and type from the launching intent, the register button
 * runs checkInputData and then register(), which posts the form through ServerRequestGetList. On
 * success the form panel is swapped for a success panel. That panel's login button calls login(),
 * which posts the same username and password digest through RequestManager, and the response goes
 * to requestListener. requestListener stores the user and opens the main tabs.
 */
package com.weldebex.community.activity;

import android.annotation.SuppressLint;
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

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.entity.LoginInfo;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends baseActivity implements View.OnClickListener {

	private Button bt_reg;
	private EditText email;
	private EditText reg_username;
	private EditText reg_password;
	private EditText reg_password2;
	static String TAG = "RegisterActivity";

	String muid = "";
	String mtoken = "";
	String mthirdType = "";

	private LoadControler mLoadControler = null;

	/**
	 * Handles only the login post made in login() (action id 2). A response counts as success only
	 * when its "status" field, read as text, is exactly "0".
	 */
	private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		@SuppressLint("NewApi")
		@Override
		public void onSuccess(String resultMsg, String url, int actionId) {
			Log.e(TAG, resultMsg);
			try {

				JSONObject jobj = new JSONObject(resultMsg);
				if (jobj.get("status").toString().equals("0")) {
					Type loginInfoType = new TypeToken<LoginInfo>() {
					}.getType();
					String jsondata = jobj.get("data").toString();
					// The "data" object is read into LoginInfo with Gson. It then becomes the
					// application-wide user in app.userInfo.
					LoginInfo mLi = new Gson().fromJson(jsondata, loginInfoType);

					Toast.makeText(RegisterActivity.this, "登录成功",
							Toast.LENGTH_SHORT).show();


					// 获得applicationconyext ，存入SharedPreferences,
					MainApplication app = (MainApplication) getApplicationContext();
					app.userInfo = mLi;
					SharedPreferences sp = getSharedPreferences("user",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					// The stored password is the MD5 digest from baseActivity.MD5, not the text
					// typed. Both values are trimmed first, so they match what login() sent.
					editor.putString("username", reg_username.getText()
							.toString().trim());
					editor.putString(
							"password",
							baseActivity.MD5(reg_password.getText().toString()
									.trim()));
					editor.commit();

					Intent intent = new Intent(RegisterActivity.this,
							MainTabsFragment.class);
					startActivity(intent);

				} else {
					// Any status other than "0" shows the server's "message" field. A response
					// without "message" throws JSONException and ends in the catch below.
					Toast.makeText(RegisterActivity.this,
							jobj.get("message").toString(), Toast.LENGTH_SHORT)
							.show();

				}

			} catch (JSONException e1) {
				Toast.makeText(RegisterActivity.this, "解析返回值异常，请从新登陆！",
						Toast.LENGTH_SHORT).show();
				e1.printStackTrace();
			}

		}

		@SuppressLint("NewApi")
		@Override
		public void onError(String errorMsg, String url, int actionId) {
			System.out.println("actionId:" + actionId + ", onError!\n"
					+ errorMsg);
			Toast.makeText(RegisterActivity.this,
					"登陆失败,请检测网络,或联系客服人员" + errorMsg, Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onRequest() {

		}
	};
	TextView tvloginID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		findViewById();
		setOnClick();

		Intent intent = getIntent();

		// getExtras() is dereferenced directly, so the launching intent must carry an extras
		// bundle. Missing keys fall back to "". The type is read under the key "thridtype".
		muid = intent.getExtras().getString("uid", "");
		mtoken = intent.getExtras().getString("token", "");
		mthirdType = intent.getExtras().getString("thridtype", "");

	}

	/**
	 * A no-argument overload that looks up the views through Activity.findViewById(int). It must
	 * run before setOnClick, which dereferences the fields it fills. It also registers the login
	 * button of the success panel.
	 */
	private void findViewById() {
		bt_reg = (Button) this.findViewById(R.id.bt_reg);
		email = (EditText) this.findViewById(R.id.email);
		reg_username = (EditText) this.findViewById(R.id.reg_username);
		reg_password = (EditText) this.findViewById(R.id.reg_password);
		reg_password2 = (EditText) this.findViewById(R.id.reg_password2);

		tvloginID = (TextView) this
				.findViewById(R.id.register_success_username);

		this.findViewById(R.id.bt_login_rightnow)
				.setOnClickListener(this);

		llbasicInfo = (LinearLayout) findViewById(R.id.register_ll_basic_info);
		llregistersuccess = (LinearLayout) findViewById(R.id.resigter_ll_success);

	}

	private LinearLayout llbasicInfo;
	private LinearLayout llregistersuccess;

	private void setOnClick() {
		bt_reg.setOnClickListener(this);
		email.setOnClickListener(this);
		reg_username.setOnClickListener(this);
		reg_password.setOnClickListener(this);
		reg_password2.setOnClickListener(this);
		findViewById(R.id.register_agree_xieyi).setOnClickListener(this);

	}

	/**
	 * Clicks on the text fields are registered in setOnClick but match no case, so they do nothing
	 * here.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_reg:

			if (checkInputData()) {
				register();
			}

			break;
		case R.id.register_agree_xieyi: {
			Intent it = new Intent(RegisterActivity.this, Web_Activity.class);
			it.putExtra("url", "file:///android_asset/disclaimer.html");
			it.putExtra("title", "掌上社区协议");
			startActivity(it);

		}
			break;
		case R.id.bt_login_rightnow:
			login();
			break;
		}
	}

	/**
	 * Checks run in a fixed order, and only the first failure is shown as a toast. Username and
	 * password are trimmed for the emptiness test, but the match test compares the raw text, so
	 * "abc " and "abc" fail. Email is only tested for zero length, untrimmed.
	 */
	private boolean checkInputData() {
		boolean checkresult = false;

		if (reg_username.getText().toString().trim().length() == 0) {
			Toast.makeText(RegisterActivity.this, "请输入用户名", Toast.LENGTH_SHORT)
					.show();
		} else if (reg_password.getText().toString().trim().length() == 0) {
			Toast.makeText(RegisterActivity.this, "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else if (!reg_password.getText().toString()
				.equals(reg_password2.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "确认密码与密码不一致",
					Toast.LENGTH_SHORT).show();
		} else if (email.getText().length() == 0) {
			Toast.makeText(RegisterActivity.this, "请输入邮箱", Toast.LENGTH_SHORT)
					.show();

		} else {
			checkresult = true;
		}

		return checkresult;
	}

	private void register() {

		// Without a uid, the third-party type is blanked too. This way a type is never sent on its
		// own, and neither parameter is ever null.
		if (TextUtils.isEmpty(muid)) {
			muid = "";
			mthirdType = "";
		}

		String pas = baseActivity
				.MD5(reg_password.getText().toString().trim());
		// 密码摘要和邮箱放在 POST 表单里，不进请求地址
		RequestMap params = new RequestMap();
		params.put("Email", email.getText().toString().trim());
		params.put("LoginId", reg_username.getText().toString().trim());
		params.put("Password", pas);
		// The same digest fills both fields because the two raw passwords were already compared in
		// checkInputData.
		params.put("ConfirmPassword", pas);
		params.put("ThirdPartyUid", muid);
		params.put("ThirdPartyType", mthirdType);
		String requrl = getString(R.string.request_server_api)
				+ getString(R.string.request_url_register);

		Log.e(TAG, getString(R.string.request_server_api));
		new ServerRequestGetList(requrl, params, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String result) {
				Log.e(TAG, result);
				// Registration does not log in. It only shows the username and the success panel,
				// and the user must tap the login button, which reads the same fields again.
				tvloginID.setText(reg_username.getText().toString().trim());
				llbasicInfo.setVisibility(View.GONE);
				llregistersuccess.setVisibility(View.VISIBLE);

			}

			@Override
			public void onReturnError(String status, String msg) {
				Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT)
						.show();

			}

			@Override
			public void onReuqestError(VolleyError e) {
				Toast.makeText(RegisterActivity.this, "服务器响应错误，请重试!",
						Toast.LENGTH_SHORT).show();

			}
		});

	}

	@Override
	public void Main_Return(View v) {
		this.onBackPressed();
	}

	/**
	 * Reads username and password straight from the registration fields, so these must still hold
	 * what was registered. The returned controller is kept in mLoadControler.
	 */
	private void login() {
		String pas = baseActivity
				.MD5(reg_password.getText().toString().trim());
		String url = this.getString(R.string.request_server_api)
				+ this.getString(R.string.request_url_login);
		RequestMap params = new RequestMap();
		params.put("LoginId", reg_username.getText().toString().trim());
		params.put("Password", pas);

		mLoadControler = RequestManager.getInstance().post(url, params,
				requestListener, 2);

	}

}
