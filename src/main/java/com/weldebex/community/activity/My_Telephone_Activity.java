/*
 * Shows the phone entries requested for the current user's id in a pull-to-refresh list that loads
 * 20 entries a page. onResume and onRefresh set page to 1 and onLoad raises it. Each then calls
 * getData, which fetches that page, parses the JSON array with Gson and posts it to mHandler under
 * the caller's message code. onHandleMessage replaces results on the refresh code, appends to it
 * on the load-more code, and on the no-data code only ends the list's loading state. Tapping a row
 * opens a popup whose buttons start the detail screen with that entry's fields.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.serverModel.PublicTelephoneInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class My_Telephone_Activity extends baseActivity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	private static final String TAG = My_Telephone_Activity.class
			.getSimpleName();
	private MyAdapter adapter;
	private PopupWindow popupwindow;
	/**
	 * Backs both MyAdapter and the popup buttons, which read it by adapter index. It is changed
	 * only in onHandleMessage, so rows and popups see the same order.
	 */
	private ArrayList<PublicTelephoneInfo> results = new ArrayList<PublicTelephoneInfo>();
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	/**
	 * Sent for request errors, server errors and a null parse result. It ends both the refresh and
	 * the load state, because the caller's kind of request is not carried with it.
	 */
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	private Button btnSee;
	private Button btnUpdate;
	private AutoListView telephoneLists;// 公用电话列表
	Intent intent = null;
	private ImageView addTelephone;
	/**
	 * One-based page number placed in the request URL. onLoad raises it before the request is
	 * made, and a failed load-more lowers it again so the next attempt asks for the same page.
	 */
	private int page = 1;
	private int PhoneId;
	String reqUrl = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_telephone_list);
		initView();
		addTelephone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent(My_Telephone_Activity.this,
						Home_Public_Telephone_Add_Activity.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// A refresh replaces every row with the first page. The list is cleared before the null
		// check, so a null payload leaves it empty.
		if (msg.what == MESSAGE_REFRESH_LIST) {
			List<PublicTelephoneInfo> res = (List<PublicTelephoneInfo>) msg.obj;
			telephoneLists.onRefreshComplete();
			results.clear();
			if (results != null && res != null) {
				results.addAll(res);
			}
			refreshListData();
		}
		// A load-more keeps the rows already shown and appends the new page after them. A null
		// payload adds nothing.
		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
			List<PublicTelephoneInfo> res = (List<PublicTelephoneInfo>) msg.obj;
			telephoneLists.onLoadComplete();
			if (res != null) {
				results.addAll(res);
			}
			refreshListData();
		}
		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
			telephoneLists.onLoadComplete();
			telephoneLists.onRefreshComplete();
			telephoneLists.HiddenFooter();
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		getData(MESSAGE_REFRESH_LIST);
	}

	@Override
	public void onLoad() {
		// Example: with two pages shown, page is 2 and this asks for page 3. If that request
		// fails, the error callback sets page back to 2.
		page++;
		getData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}

	private void initView() {
		addTelephone = (ImageView) findViewById(R.id.title_add);
		telephoneLists = (AutoListView) findViewById(R.id.telephone_list);
		adapter = new MyAdapter(this);
		telephoneLists.setOnRefreshListener(this);
		telephoneLists.setOnLoadListener(this);
		telephoneLists.setAdapter(adapter);
		telephoneLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The popup is built on the first tap; a tap while it shows closes it, and a
				// later tap builds it again for the row tapped.
				if (popupwindow == null) {
					// The tapped position is shifted down by one before it indexes results, so
					// tapping list position 1 builds the popup for results.get(0).
					initPopupWindowView(position - 1);
					// Offsets are in pixels from the row's lower-left corner. On a 1080-px-wide
					// row the popup starts 720 px in and sits 20 px higher.
					popupwindow.showAsDropDown(view, view.getWidth() - 360, -20);
				} else {
					if (popupwindow != null && popupwindow.isShowing()) {
						popupwindow.dismiss();
					} else {
						initPopupWindowView(position - 1);
						popupwindow.showAsDropDown(view, view.getWidth() - 360,
								-20);
					}
				}
			}
		});
	}

	/**
	 * 列表数据改变时重新显示列表数据
	 */
	private void refreshListData() {
		telephoneLists.setVisibility(View.GONE);
		// Passes the current row count to the list before the adapter is told its data changed.
		telephoneLists.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		telephoneLists.setVisibility(View.VISIBLE);
	}

	private final class ViewHolder {
		private TextView telephoneTitleView;
		private TextView telephoneView;
		private ImageView dropdown;

	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder;
		private Context context;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			// The count comes straight from results, so the adapter always reflects the shared
			// list.
			return results.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the entry; callers read entries from results
			// instead.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are inflated once and then recycled. Their child views are cached in a
			// ViewHolder stored as the row's tag.
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.my_telephone_list_item, null);
				holder = new ViewHolder();
				holder.telephoneTitleView = (TextView) convertView
						.findViewById(R.id.telephone_title);
				holder.telephoneView = (TextView) convertView
						.findViewById(R.id.telephone);
				holder.dropdown = (ImageView) convertView
						.findViewById(R.id.dropdown);

				convertView.setTag(holder);
				// The selector background is set only when a row is first inflated, and recycled
				// rows keep it.
				convertView.setBackgroundResource(R.drawable.list_selector);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.telephoneTitleView.setText(results.get(position)
					.getPhoneName());
			holder.telephoneView.setText(results.get(position).getPhoneNumber());
			return convertView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to this screen, for example after adding or editing an entry. It
		// starts again from the first page, as a refresh does, and replaces the list with it.
		page = 1;
		getData(MESSAGE_REFRESH_LIST);
	}

	private void getData(final int msgWhat) {
		// Builds the URL only when a user is known. Otherwise reqUrl keeps its previous value, and
		// the request is still made with it.
		MainApplication app = (MainApplication) getApplicationContext();
		if (app.userInfo != null) {
			this.reqUrl = getString(R.string.request_server_api)
					+ String.format(
							getString(R.string.request_url_my_telephone),
							app.userInfo.getId(), page, 20);
			Log.e("initPopupWindowView111111", reqUrl);
		}
		new ServerRequestGetList(reqUrl,
				new ServerRequestGetList.BDListListener() {

					@Override
					public void onReuqestError(VolleyError error) {
						Toast.makeText(My_Telephone_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
						// Only a load-more steps page back. A refresh already used page 1, so it
						// needs no rollback.
						if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
							page--;
						}
						mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
					}

					@Override
					public void onSuccess(String response) {
						Type listType = new TypeToken<ArrayList<PublicTelephoneInfo>>() {
						}.getType();
						// Gson returns null for null or empty response text, and that case is sent
						// as the no-data code.
						List<PublicTelephoneInfo> res = new Gson().fromJson(
								response, listType);
						if (res != null) {
							Message msg = mHandler.obtainMessage();
							msg.what = msgWhat;
							msg.obj = res;
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
						}
					}

					@Override
					public void onReturnError(String status, String message) {
						Toast.makeText(My_Telephone_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
						if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
							page--;
						}
						mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
					}
				});

	}

	/**
	 * 创建列表项的弹出菜单：State 为 "1" 时只有查看按钮，否则有查看和编辑按钮
	 */
	public void initPopupWindowView(final int position) {
		View customView = null;
		// Chooses the popup layout from the entry's State. toString() is called on the value, so a
		// null State throws here.
		if (results.get(position).getState().toString().equals("1")) {
			customView = getLayoutInflater().inflate(
					R.layout.telephone_single_see_button, null, false);
			btnSee = (Button) customView.findViewById(R.id.bt_comment_see);
		} else {
			customView = getLayoutInflater().inflate(
					R.layout.my_comment_edit, null, false);
			btnSee = (Button) customView.findViewById(R.id.bt_comment_see);
			btnUpdate = (Button) customView
					.findViewById(R.id.bt_comment_update);
			btnSee.setText("查看号码");
			btnUpdate.setText("编辑号码");
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					intent = new Intent(My_Telephone_Activity.this,
							Home_Public_Telephone_Detail_Activity.class);
					bundle.putString("PhoneName", results.get(position)
							.getPhoneName().toString());
					bundle.putString("ContactName", results.get(position)
							.getContactName().toString());
					bundle.putString("PhoneNumber", results.get(position)
							.getPhoneNumber().toString());
					bundle.putString("Address", results.get(position)
							.getAddress().toString());
					bundle.putString("Note", results.get(position).getNote()
							.toString());
					// The edit button opens the detail screen with State "0", while the see button
					// passes "1".
					bundle.putString("State", "0");
					bundle.putInt("PhoneId", results.get(position).getPhoneId());
					intent.putExtras(bundle);
					startActivity(intent);
					// Only the edit button closes the popup before leaving; the see button leaves
					// it as it is.
					popupwindow.dismiss();
				}
			});
		}

		// A new PopupWindow replaces the field on every build, so the fields btnSee and btnUpdate
		// always belong to the latest popup.
		popupwindow = new PopupWindow(customView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupwindow.setContentView(customView);

		// With outside touch and focus on, a touch outside the popup or the back key can close it.
		popupwindow.setOutsideTouchable(true);
		popupwindow.setFocusable(true);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		customView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the popup's content closes it and clears the field, so the next row
				// tap takes the build path. Returning false leaves the event unconsumed.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});

		btnSee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				intent = new Intent(My_Telephone_Activity.this,
						Home_Public_Telephone_Detail_Activity.class);
				bundle.putString("PhoneName", results.get(position)
						.getPhoneName().toString());
				bundle.putString("ContactName", results.get(position)
						.getContactName().toString());
				bundle.putString("PhoneNumber", results.get(position)
						.getPhoneNumber().toString());
				bundle.putString("Address", results.get(position).getAddress()
						.toString());
				bundle.putString("Note", results.get(position).getNote()
						.toString());
				bundle.putString("State", "1");
				bundle.putInt("PhoneId", results.get(position).getPhoneId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

	}

}
