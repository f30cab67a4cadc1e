/*
 * Loads the forum's post classes from the server once in onCreate and spreads them over three tab
 * views and a drop-down list built in code. Every section tap ends in openSection, which starts
 * the section screen with a class id and a title. results starts empty and is replaced only by a
 * non-null parsed list, so taps on class tabs before the reply do nothing. The write button checks
 * the application's signed-in user to choose between posting and login.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.serverModel.PostClassInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The community forum: its sections are the post classes. "全部" and the first three classes sit in
 * the tab row; further classes are listed in the drop-down that the arrow opens. Each section opens
 * Home_Community_Forum_Type_Activity for that class (0 for all). The title bar offers search and
 * writing a new post.
 */
public class Home_Community_Forum_Activity extends baseActivity implements View.OnClickListener {

	private TextView tvAll, tvFirst, tvSecond, tvThird;
	private ImageView ivDown;
	private LinearLayout llDown;
	/**
	 * Post classes in server order; positions 0 to 2 feed the tabs and the rest feed the drop-down
	 * rows.
	 */
	private ArrayList<PostClassInfo> results = new ArrayList<PostClassInfo>();
	String listUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_community_forum);
		initView();

		listUrl = getString(R.string.request_server_api)
				+ getString(R.string.request_url_post_class);
		getPostClass(listUrl);
	}

	private void initView() {
		tvAll = (TextView) findViewById(R.id.forum_tv_all);
		tvFirst = (TextView) findViewById(R.id.forum_first);
		tvSecond = (TextView) findViewById(R.id.forum_second);
		tvThird = (TextView) findViewById(R.id.forum_third);
		ivDown = (ImageView) findViewById(R.id.forum_top);
		llDown = (LinearLayout) findViewById(R.id.forum_down);

		tvAll.setOnClickListener(this);
		tvFirst.setOnClickListener(this);
		tvSecond.setOnClickListener(this);
		tvThird.setOnClickListener(this);
		ivDown.setOnClickListener(this);
		findViewById(R.id.title_search).setOnClickListener(this);
		findViewById(R.id.title_edit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forum_tv_all:
			// Needs no loaded class, so this tab works before the list arrives.
			openSection(0, "全部");
			break;
		case R.id.forum_first:
			// The three class tabs map to results positions 0, 1 and 2 in order.
			openClass(0);
			break;
		case R.id.forum_second:
			openClass(1);
			break;
		case R.id.forum_third:
			openClass(2);
			break;
		case R.id.forum_top:
			// The arrow opens and closes the list of the sections beyond the third.
			if (llDown.getVisibility() == View.VISIBLE) {
				llDown.setVisibility(View.GONE);
				ivDown.setImageResource(R.drawable.nav2_dropdown);
			} else {
				llDown.setVisibility(View.VISIBLE);
				ivDown.setImageResource(R.drawable.nav2_dropdown_2);
			}
			break;
		case R.id.title_search: {
			Intent intent = new Intent(this, Home_Community_Forum_Search_Activity.class);
			startActivity(intent);
		}
			break;
		case R.id.title_edit: {
			// Writing a post needs a signed-in user; others are sent to the login screen.
			MainApplication app = (MainApplication) getApplicationContext();
			Intent intent;
			if (app.userInfo != null) {
				intent = new Intent(this, Forum_Send_Post_Activity.class);
			} else {
				intent = new Intent(this, LoginFragmentActivity.class);
			}
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the section of the class at index in results, if the classes have arrived.
	 */
	private void openClass(int index) {
		// Ignores taps before the list arrives or past its end; for example, index 2 with only two
		// classes does nothing.
		if (index < results.size()) {
			openSection(results.get(index).getId(), results.get(index).getClassName());
		}
	}

	private void openSection(int classID, String titleName) {
		Intent intent = new Intent(this, Home_Community_Forum_Type_Activity.class);
		Bundle bundle = new Bundle();
		// classID goes in a Bundle and titleName as a plain extra, but both land in the same
		// intent extras.
		bundle.putInt("classID", classID);
		intent.putExtras(bundle);
		intent.putExtra("titleName", titleName);
		// Opened as a screen of its own, so its head (title and back button) is shown.
		intent.putExtra("downAll", "true");
		startActivity(intent);
	}

	private void getPostClass(String Url) {
		// onSuccess rebuilds the tabs, onReturnError shows the server's message, and transport
		// errors are ignored.
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<PostClassInfo>>() {
				}.getType();
				// The TypeToken keeps the element type PostClassInfo for Gson; a JSON null body
				// yields null, and the previous list stays.
				ArrayList<PostClassInfo> res = new Gson().fromJson(response, listType);
				if (res != null) {
					results = res;
				}
				// Runs even when res was null, laying out the views from whatever list is current.
				setValues();
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(Home_Community_Forum_Activity.this, "获取论坛版块失败!" + message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}

	/**
	 * The first three classes fill the tab row, a tab without a class is hidden; the rest become rows
	 * of the drop-down, whose arrow shows only when there are such classes.
	 */
	private void setValues() {
		TextView[] tabs = { tvFirst, tvSecond, tvThird };
		// Every tab is set either way; for example, with two classes the third tab is hidden.
		for (int i = 0; i < tabs.length; i++) {
			if (i < results.size()) {
				tabs[i].setText(results.get(i).getClassName());
				tabs[i].setVisibility(View.VISIBLE);
			} else {
				tabs[i].setVisibility(View.GONE);
			}
		}
		// Clearing first keeps rows from being added twice if setValues runs again.
		llDown.removeAllViews();
		// Converts 12 dp to pixels; for example, 24 px at density 2.0.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		// Rows start after the tabs; with five classes, rows are made for positions 3 and 4.
		for (int i = tabs.length; i < results.size(); i++) {
			// Copied into a final local so that each row's listener keeps its own position.
			final int index = i;
			TextView row = new TextView(this);
			row.setPadding(pad, pad, pad, pad);
			row.setTextSize(16);
			row.setText(results.get(i).getClassName());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing the list and resetting the arrow first leaves the drop-down closed
					// when the user returns.
					llDown.setVisibility(View.GONE);
					ivDown.setImageResource(R.drawable.nav2_dropdown);
					openClass(index);
				}
			});
			llDown.addView(row);
		}
		ivDown.setVisibility(results.size() > tabs.length ? View.VISIBLE : View.GONE);
	}
}
