/*
 * Lists a channel's merchants for the current community, 20 per page, and shows each one's
 * distance from the location stored in MainApplication. onCreate reads that location once, along
 * with the title and ChannelId from the intent. getUrl builds the request from ChannelId, the
 * current community setting and page. bindData fetches and parses the list, sets each merchant's
 * distance, and posts it through mHandler with a refresh or load-more code. onHandleMessage
 * replaces or appends to results before refreshListData redraws. Tapping a row opens the
 * merchant's detail screen with its merchantId.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MerchantListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.utility.ServerRequestGetList.BDListListener;
import com.weldebex.community.utility.Tools;
import com.weldebex.community.widget.AutoListView;
import com.weldebex.community.widget.AutoListView.OnLoadListener;
import com.weldebex.community.widget.AutoListView.OnRefreshListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Merchant_list_Activity extends baseActivity implements
		OnRefreshListener, OnLoadListener {

	private AutoListView merchantLists;
	/**
	 * Codes sent through mHandler: 1 replaces the list, 2 appends a page, and 3 ends both loading
	 * states and hides the footer.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	private List<MerchantListInfo> results = new ArrayList<MerchantListInfo>();
	private MyAdapter adapter;
	String listUrl = null;
	Intent intent = null;
	/**
	 * Device coordinates copied from MainApplication in onCreate and used for every distance
	 * computed later; they are not read again afterwards.
	 */
	private double lon1;
	private double lat1;
	/**
	 * 1-based page number read by getUrl; reset to 1 in onRefresh and raised in onLoad before the
	 * URL is built.
	 */
	private int page = 1;
	private TextView titleName;
	private String Title;
	private int ChannelId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_merchant_list);
		// This replaces the field's initial list before initview hands it to MyAdapter, so the
		// adapter and results share one object.
		results = new ArrayList<MerchantListInfo>();
		lon1 = ((MainApplication) getApplication()).Longitude;
		lat1 = ((MainApplication) getApplication()).Latitude;

		// 获取传递数据
		Bundle bundle = getIntent().getExtras();
		Title = bundle.getString("Title");
		// getInt yields 0 when "ChannelId" is absent; the extras bundle itself must be present.
		ChannelId = bundle.getInt("ChannelId");

		initview();
		bindData(getUrl(), MESSAGE_REFRESH_LIST);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		if (msg.what == MESSAGE_REFRESH_LIST) {
			List<MerchantListInfo> res = (List<MerchantListInfo>) msg.obj;
			merchantLists.onRefreshComplete();
			results.clear();
			// Refresh: the old rows are cleared first, so a null page leaves the list empty.
			if (results != null && res != null) {
				results.addAll(res);
			}
			refreshListData();
		}

		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
			List<MerchantListInfo> res = (List<MerchantListInfo>) msg.obj;
			merchantLists.onLoadComplete();
			// Load more: the new page is appended after the rows already shown.
			if (res != null) {
				results.addAll(res);
			}
			refreshListData();
		}

		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
			// Either load may be pending here, so both completion calls are made.
			merchantLists.onLoadComplete();
			merchantLists.onRefreshComplete();
			merchantLists.HiddenFooter();
		}
	}

	private void initview() {

		titleName = (TextView) findViewById(R.id.merchant_title_name);
		titleName.setText(Title);

		merchantLists = (AutoListView) findViewById(R.id.merchant_list_view);
		adapter = new MyAdapter(Merchant_list_Activity.this, results);
		merchantLists.setOnRefreshListener(this);
		merchantLists.setOnLoadListener(this);

		merchantLists.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// list positions are shifted by one for the header row
				intent = new Intent(Merchant_list_Activity.this,
						Merchant_list_Detail_Activity.class);
				intent.putExtra("merchantId", results.get(position - 1)
						.getMerchantId());
				startActivity(intent);
			}

		});
		merchantLists.setAdapter(adapter);
	}

	/**
	 * getCount reads the activity's results while getView reads list; both are the one list passed
	 * in initview.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<MerchantListInfo> list;
		DecimalFormat df = new DecimalFormat("######0.00");
		ViewHolder holder;
		private Context context;

		public MyAdapter(Context context, List<MerchantListInfo> list) {
			this.list = list;
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are inflated only when no recycled view is given, and their child views are
			// cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.main_merchant_list_item, null);

				holder = new ViewHolder();

				holder.merchantImg = (NetworkImageView) convertView
						.findViewById(R.id.merchant_photo);
				holder.merchantName = (TextView) convertView
						.findViewById(R.id.merchant_Name);
				holder.merchantSummary = (TextView) convertView
						.findViewById(R.id.merchant_summary);
				holder.merchantDate = (TextView) convertView
						.findViewById(R.id.merchant_date);
				holder.merchantDistance = (TextView) convertView
						.findViewById(R.id.merchant_distance);
				holder.pinDistance = (ImageView) convertView
						.findViewById(R.id.merchant_summary_map_pin);

				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.list_selector);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Positions beyond the current list are left unfilled.
			if (results != null && results.size() > position) {

				holder.merchantImg.setDefaultImageResId(R.drawable.defalut);
				holder.merchantImg.setErrorImageResId(R.drawable.defalut);

				// A missing value clears the recycled row's old one.
				if (list.get(position).getLogo() != null) {
					holder.merchantImg.setImageUrl(
							list.get(position).getLogo(), ImageCacheManager
									.getInstance().getImageLoader());
				} else {
					holder.merchantImg.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
				}

				if (list.get(position).getMerchantName() != null) {
					holder.merchantName.setText(list.get(position)
							.getMerchantName());
				} else {
					holder.merchantName.setText("");
				}

				if (list.get(position).getGroupTitile() != null) {
					holder.merchantSummary.setText(list.get(position)
							.getGroupTitile());
				} else {
					holder.merchantSummary.setText("");
				}

				// Only the first 10 characters of the creation timestamp are shown, so a non-null
				// value must be at least that long.
				if (list.get(position).getCreatedDate() != null) {
					holder.merchantDate.setText(list.get(position)
							.getCreatedDate().substring(0, 10));
				} else {
					holder.merchantDate.setText("");
				}

				// A distance of 0 is what bindData sets when coordinates are missing, so both the
				// distance text and the map pin are hidden.
				if (list.get(position).getDistance() == 0) {
					holder.merchantDistance.setVisibility(View.GONE);
					holder.pinDistance.setVisibility(View.GONE);
				} else {
					holder.merchantDistance.setVisibility(View.VISIBLE);
					holder.pinDistance.setVisibility(View.VISIBLE);
					// Above 1000 the value is shown in kilometres with two decimals, for example
					// 2345.6 gives df.format(2.3456), which is "2.35公里". Up to and including 1000
					// it is shown as truncated whole metres, so 856.9 gives "856米".
					if (list.get(position).getDistance() > 1000) {
						holder.merchantDistance.setText(df.format(list.get(
								position).getDistance() / 1000)
								+ "公里");
					} else {
						holder.merchantDistance.setText((int) list.get(
								position).getDistance()
								+ "米");
					}
				}
			}
			return convertView;
		}

	}

	/**
	 * Holder for one row's cached views, used by MyAdapter through each row's tag.
	 */
	private final class ViewHolder {
		private NetworkImageView merchantImg;
		private TextView merchantName;
		private TextView merchantSummary;
		private TextView merchantDate;
		private TextView merchantDistance;
		private ImageView pinDistance;
	}

	private void refreshListData() {
		merchantLists.setVisibility(View.GONE);
		merchantLists.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		merchantLists.setVisibility(View.VISIBLE);
	}

	private String getUrl() {
		Settings st;
		// If no current community is stored, the URL stays an empty string.
		st = ServiceForSettings.getInstance(this).getCurrentCommunity();
		String url = "";
		if (st != null) {

			// Format arguments fill the path in order: ChannelId, the community setting value
			// parsed as an int (non-numeric text throws NumberFormatException), page, and a page
			// size of 20.
			String apiReqUrl = getString(R.string.request_server_api)
					+ String.format(
							getString(R.string.request_url_merchant),
							ChannelId, Integer.parseInt(st.getSetting_value()),
							page, 20);
			try {
				// The whole URL is percent-decoded as UTF-8; if decoding throws, url stays empty.
				url = URLDecoder.decode(apiReqUrl, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return url;
	}

	private void bindData(String Url, final int messageWhat) {

		new ServerRequestGetList(Url, new BDListListener() {

			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<MerchantListInfo>>() {
				}.getType();
				List<MerchantListInfo> res = new Gson().fromJson(response,
						listType);
				if (res != null) {
					for (int i = 0; i < res.size(); i++) {
						// A merchant with either coordinate equal to 0 gets distance 0, which the
						// adapter treats as "hide distance".
						if (res.get(i).getLongitude() != 0
								&& res.get(i).getLatitude() != 0) {
							// Arguments go in order: device longitude and latitude, then merchant
							// longitude and latitude.
							res.get(i)
									.setDistance(
											Tools.LantitudeLongitudeDist(lon1,
													lat1, res.get(i)
															.getLongitude(),
													res.get(i).getLatitude()));
						} else {
							res.get(i).setDistance((0));
						}
					}

					Message msg = mHandler.obtainMessage();
					msg.what = messageWhat;
					msg.obj = res;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
				}
			}

			@Override
			public void onReuqestError(VolleyError error) {
				Toast.makeText(Merchant_list_Activity.this,
						"获取资讯信息失败!", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}

			@Override
			public void onReturnError(String statusCode, String msg) {
				Toast.makeText(Merchant_list_Activity.this,
						"获取资讯信息失败!" + msg, Toast.LENGTH_SHORT).show();
				// A server-reported error still posts the no-data code so the loading indicators
				// stop.
				Message message = mHandler.obtainMessage();
				message.what = MESSAGE_REFRESH_LIST_N0_DATA;
				message.obj = null;
				mHandler.sendMessage(message);
			}
		});
	}

	@Override
	public void onRefresh() {
		page = 1;
		// getUrl runs after page is reset, so the request asks for the first page.
		bindData(getUrl(), MESSAGE_REFRESH_LIST);
	}

	@Override
	public void onLoad() {
		page = page + 1;
		// page is raised before getUrl runs, so the request asks for the next page.
		bindData(getUrl(), MESSAGE_REFRESH_LIST_LOAD_MORE);
	}
}
