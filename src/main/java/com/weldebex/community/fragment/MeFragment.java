/*
 * Shows the account tab and routes each tap on it to another screen, deciding from the shared
 * MainApplication.userInfo whether the user is logged in. onCreateView inflates the layout, caches
 * its views and registers this fragment as the one click listener for all of them. onClick then
 * dispatches on the view id and sends logged-out users to the login screen for account-only rows.
 * checkLoginStatus redraws the header and toggles the account-only rows on every resume and after
 * logout, while signOff clears the in-memory user and the saved credentials.
 */
package com.weldebex.community.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.activity.Home_Community_Switch_Activity;
import com.weldebex.community.activity.LoginFragmentActivity;
import com.weldebex.community.activity.My_ChangePass_Activity;
import com.weldebex.community.activity.My_Comments_Activity;
import com.weldebex.community.activity.My_Merchant_Activity;
import com.weldebex.community.activity.My_Modify_Header_Activity;
import com.weldebex.community.activity.My_Personal_Info_Activity;
import com.weldebex.community.activity.My_Post_Activity;
import com.weldebex.community.activity.My_Renzheng_Activity;
import com.weldebex.community.activity.My_Setting_Activity;
import com.weldebex.community.activity.My_Telephone_Activity;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.widget.CircleNetworkImageView;

public class MeFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private ImageView bt_back;
	private TextView bt_login,my_username;
	private TextView unlogin;
	/**
	 * Rows for community, posts, reviews, phone directory and merchants; each opens its screen
	 * only when a user is present, otherwise the login screen.
	 */
	private RelativeLayout my_xiaoqv,my_tiezi,my_dianping,my_bianmin,my_shanghu;
	/**
	 * Real-name verification and change-password rows, made visible by checkLoginStatus only when
	 * the user has a non-empty name.
	 */
	private RelativeLayout shiming,xiugai;
	private Button exit;
	private View xiugai_line;
	private RelativeLayout my_set;
	private RelativeLayout rl_noLogin;
	private CircleNetworkImageView head_portrait;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflating with a null parent keeps the root layout params from being applied; the view
		// is kept in rootView so findViewById can look up children.
		rootView = inflater.inflate(R.layout.fragment_me, null);
		// Lookups must run before setOnClick, which dereferences every cached field and would
		// throw if any were still null.
		findViewById();
		setOnClick();
		return rootView;
	}

	private void findViewById() {
		head_portrait = (CircleNetworkImageView) rootView.findViewById(R.id.head_portrait);
		rl_noLogin = (RelativeLayout) rootView.findViewById(R.id.rl_nologin);
		bt_login = (TextView) rootView.findViewById(R.id.bt_login);
		unlogin = (TextView) rootView.findViewById(R.id.unlogin);
		my_xiaoqv = (RelativeLayout) rootView.findViewById(R.id.my_xiaoqv);
		my_tiezi = (RelativeLayout) rootView.findViewById(R.id.my_tiezi);
		my_dianping = (RelativeLayout) rootView.findViewById(R.id.my_dianping);
		my_bianmin = (RelativeLayout) rootView.findViewById(R.id.my_bianmin);
		my_shanghu = (RelativeLayout) rootView.findViewById(R.id.my_shanghu);
		shiming = (RelativeLayout) rootView.findViewById(R.id.shimingrz);
		xiugai = (RelativeLayout) rootView.findViewById(R.id.xiugaimima);
		bt_back = (ImageView) rootView.findViewById(R.id.bt_back);
		my_username = (TextView) rootView.findViewById(R.id.my_username);
		my_set = (RelativeLayout) rootView.findViewById(R.id.my_set);
		xiugai_line = rootView.findViewById(R.id.xiugai_line);
		exit = (Button)rootView.findViewById(R.id.my_logout);
	}
	private void setOnClick() {
		head_portrait.setOnClickListener(this);
		rl_noLogin.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		unlogin.setOnClickListener(this);
		my_xiaoqv.setOnClickListener(this);
		my_tiezi.setOnClickListener(this);
		my_dianping.setOnClickListener(this);
		my_bianmin.setOnClickListener(this);
		my_shanghu.setOnClickListener(this);
		shiming.setOnClickListener(this);
		xiugai.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		my_set.setOnClickListener(this);
		my_username.setOnClickListener(this);
		exit.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		// userInfo on the application object is shared across screens; null means nobody is logged
		// in.
		MainApplication app = (MainApplication) getActivity()
				.getApplicationContext();
		switch (v.getId()) {
		case R.id.bt_back:
			((MainTabsFragment) getActivity()).gotoHome();
			break;
		case R.id.rl_nologin://未登陆部分
		case R.id.unlogin:
			// A logged-in tap on these views does nothing.
			if (app.userInfo == null) {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.head_portrait://头像部分
			if(app.userInfo == null){
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(getActivity(),My_Modify_Header_Activity.class);
				// Passes the current avatar URL under the "headLogo" extra so the edit screen can
				// show it.
				intent.putExtra("headLogo", app.userInfo.getUserIcon());
				startActivity(intent);
			}
			break;	
		case R.id.bt_login:
			intent = new Intent(getActivity(), LoginFragmentActivity.class);
			startActivity(intent);
			break;
		case R.id.my_username:
			intent = new Intent(getActivity(), My_Personal_Info_Activity.class);
			startActivity(intent);
			break;
		// The five rows from here to my_shanghu share one rule: open the row's screen if userInfo
		// is set, else the login screen.
		case R.id.my_xiaoqv:
			if (app.userInfo != null) {
				intent = new Intent(getActivity(),
						Home_Community_Switch_Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.my_tiezi:
			if (app.userInfo != null) {
				intent = new Intent(getActivity(), My_Post_Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.my_dianping:
			if (app.userInfo != null) {
				intent = new Intent(getActivity(), My_Comments_Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.my_bianmin:
			if (app.userInfo != null) {
				intent = new Intent(getActivity(), My_Telephone_Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.my_shanghu:
			if (app.userInfo != null) {
				intent = new Intent(getActivity(), My_Merchant_Activity.class);
				startActivity(intent);
			} else {
				intent = new Intent(getActivity(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		// No login check here; the row is reachable only while visible, and checkLoginStatus hides
		// it unless a named user is present, and views set to GONE take no clicks.
		case R.id.shimingrz:
			intent = new Intent(getActivity(), My_Renzheng_Activity.class);
			startActivity(intent);
			break;
		case R.id.xiugaimima:
			intent = new Intent(getActivity(), My_ChangePass_Activity.class);
			startActivity(intent);
			break;
		case R.id.my_set:
			intent = new Intent(getActivity(), My_Setting_Activity.class);
			startActivity(intent);
			break;
		case R.id.my_logout:
			// signOff must run first so userInfo is null when checkLoginStatus redraws, switching
			// the page to the logged-out layout at once instead of on the next resume.
			signOff();
			checkLoginStatus();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the tab, so the page reflects a login or logout done on another
		// screen.
		checkLoginStatus();
	}

	private void checkLoginStatus() {
		MainApplication app = (MainApplication) getActivity()
				.getApplicationContext();
		if (app.userInfo != null) {
			String user_name = app.userInfo.getName();
			String nickname = app.userInfo.getNickname();
			// The tabbar_my drawable is shown while the avatar loads and if loading fails.
			head_portrait.setDefaultImageResId(R.drawable.tabbar_my);
			head_portrait.setErrorImageResId(R.drawable.tabbar_my);
			head_portrait.setImageUrl(app.userInfo.getUserIcon(),
					ImageCacheManager.getInstance().getImageLoader());
			// A user object with a null or empty name is drawn as logged out even though its
			// avatar is loaded; e.g. name "" with nickname "Bob" still shows the login prompt.
			if(user_name==null||user_name.equals("")){
				unlogin.setVisibility(View.VISIBLE);
				bt_login.setVisibility(View.VISIBLE);
				exit.setVisibility(View.GONE);
				my_username.setVisibility(View.GONE);
				xiugai.setVisibility(View.GONE);
				xiugai_line.setVisibility(View.GONE);
				shiming.setVisibility(View.GONE);
			}else{
				// The nickname wins when non-empty: name "alice" with nickname "Al" shows "Al",
				// while nickname null or "" shows "alice".
				if(null != nickname && !nickname.equals(""))
					my_username.setText(nickname);
				else
					my_username.setText(user_name);
				unlogin.setVisibility(View.GONE);
				bt_login.setVisibility(View.GONE);
				exit.setVisibility(View.VISIBLE);
				my_username.setVisibility(View.VISIBLE);
				xiugai.setVisibility(View.VISIBLE);
				xiugai_line.setVisibility(View.VISIBLE);
				shiming.setVisibility(View.VISIBLE);
			}
		} else {
			unlogin.setVisibility(View.VISIBLE);
			bt_login.setVisibility(View.VISIBLE);
			exit.setVisibility(View.GONE);
			my_username.setVisibility(View.GONE);
			xiugai.setVisibility(View.GONE);
			xiugai_line.setVisibility(View.GONE);
			shiming.setVisibility(View.GONE);
		}
	}

	private void signOff() {
		// Replaces the avatar's image URL with the request_server_site string resource, taking the
		// old user's picture off the header.
		head_portrait.setImageUrl(getString(R.string.request_server_site),
				ImageCacheManager.getInstance().getImageLoader());
		MainApplication application = (MainApplication) getActivity()
				.getApplicationContext();
		application.userInfo = null;
		// Overwrites the stored username and password in the private "user" preferences with empty
		// strings; commit writes them synchronously before checkLoginStatus runs.
		SharedPreferences sp = getActivity().getSharedPreferences("user",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.commit();
	}

}
