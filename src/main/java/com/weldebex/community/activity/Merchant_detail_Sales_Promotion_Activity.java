/*
 * Shows a merchant's sales promotions as a paged list, 20 per page, for the merchantId carried by
 * the launching intent. getData builds the request URL from merchantId and page and parses the
 * JSON reply with Gson. It then posts a message through the base class's mHandler, tagged with the
 * code the caller chose. onHandleMessage replaces the list on a refresh code, appends on a
 * load-more code, and on the no-data code only stops the loading indicators. refreshListData then
 * redraws the list, and tapping a row opens a detail screen with that promotion's image, name and
 * description.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MerchantSalesPromotion;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.utility.ServerRequestGetList.BDListListener;
import com.weldebex.community.widget.AutoListView;
import com.weldebex.community.widget.AutoListView.OnLoadListener;
import com.weldebex.community.widget.AutoListView.OnRefreshListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class Merchant_detail_Sales_Promotion_Activity extends baseActivity implements
		OnRefreshListener, OnLoadListener {

	private static final String TAG = "Merchant_detail_Sales_Promotion_Activity";
	/**
	 * Codes sent through mHandler: 1 replaces the list, 2 appends a page, and 3 ends both loading
	 * states and hides the footer.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;

	AutoListView salesList;
	/**
	 * The same list object is given to MyAdapter, so clearing or appending here changes what the
	 * adapter draws once notifyDataSetChanged runs.
	 */
	private List<MerchantSalesPromotion> results = new ArrayList<MerchantSalesPromotion>();
	private MyAdapter adapter;

	/**
	 * 1-based page number read by getData when building the URL; onRefresh resets it to 1 and
	 * onLoad raises it before requesting.
	 */
	int page = 1;
	int merchantId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.merchant_detail_sales_promotion_list);
		// The intent must carry extras; getInt yields 0 if the "merchantId" key is absent.
		merchantId = getIntent().getExtras().getInt("merchantId");

		initView();
		// The first load uses the refresh code, so it fills the empty list the same way a
		// pull-to-refresh would.
		getData(MESSAGE_REFRESH_LIST);
	}

	private void initView() {
		salesList = (AutoListView) findViewById(R.id.merchante_detail_sales_promotion_list);
		adapter = new MyAdapter(Merchant_detail_Sales_Promotion_Activity.this,
				results);
		salesList.setAdapter(adapter);
		salesList.setOnRefreshListener(this);
		salesList.setOnLoadListener(this);
		salesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// list positions are shifted by one for the header row
				Intent intent = new Intent(
						Merchant_detail_Sales_Promotion_Activity.this,
						My_See_Sales_Promotion_Activity.class);
				intent.putExtra("salesPhoto", results.get(position - 1).ImageURL);
				intent.putExtra("salesTitle", results.get(position - 1).GroupPurName);
				intent.putExtra("salesContent",
						results.get(position - 1).GroupPurDes);
				startActivity(intent);
			}
		});
	}

	private void getRequestUrl() {
		String url = getString(R.string.request_url_merchant_sales_promotion_list);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// Refresh: the old rows are cleared before the new page is added, so a null page leaves
		// the list empty.
		if (msg.what == MESSAGE_REFRESH_LIST) {
			List<MerchantSalesPromotion> res = (List<MerchantSalesPromotion>) msg.obj;
			salesList.onRefreshComplete();
			results.clear();
			if (results != null && res != null) {
				results.addAll(res);
			}
			refreshListData();
		}

		// Load more: the new page is appended after the rows already shown; page was advanced by
		// onLoad before the request.
		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
			List<MerchantSalesPromotion> res = (List<MerchantSalesPromotion>) msg.obj;
			salesList.onLoadComplete();
			if (res != null) {
				results.addAll(res);
			}
			refreshListData();
		}

		// Either load may be pending here, so both completion calls are made.
		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
			salesList.onLoadComplete();
			salesList.onRefreshComplete();
			salesList.HiddenFooter();
		}
	}

	@Override
	public void onRefresh() {
		page = 1;
		getData(MESSAGE_REFRESH_LIST);
	}

	@Override
	public void onLoad() {
		page = page + 1;
		getData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}

	/**
	 * getCount reads the activity's results while getView reads list, but both refer to the one
	 * list passed in initView.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<MerchantSalesPromotion> list;
		DecimalFormat df = new DecimalFormat("######0.00");
		ViewHolder holder;
		private Context context;

		public MyAdapter(Context context, List<MerchantSalesPromotion> list) {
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

			// A new row is inflated only when there is no recycled view; its child views are
			// cached in a ViewHolder stored as the tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.my_sales_promotion_list_item, null);

				holder = new ViewHolder();

				holder.salesPhotoView = (NetworkImageView) convertView
						.findViewById(R.id.my_sales_photo);
				holder.salesTitleView = (TextView) convertView
						.findViewById(R.id.my_sales_title);
				holder.salesTimeView = (TextView) convertView
						.findViewById(R.id.my_sales_time);

				convertView.setTag(holder);
				convertView.setBackgroundResource(R.drawable.list_selector);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (results != null && results.size() > position) {

				// The placeholder shows while the image loads and also when the load fails.
				holder.salesPhotoView.setDefaultImageResId(R.drawable.defalut);
				holder.salesPhotoView.setErrorImageResId(R.drawable.defalut);

				if (list.get(position).ImageURL != null) {
					// The image is fetched through the shared ImageLoader from ImageCacheManager.
					holder.salesPhotoView.setImageUrl(list.get(position).ImageURL,
							ImageCacheManager.getInstance().getImageLoader());
				}


				if (list.get(position).GroupPurName != null) {
					holder.salesTitleView.setText(list.get(position).GroupPurName);
				}

				// For a value shaped like yyyy-MM-ddTHH:mm:ss, the text shown is yyyy-MM-dd HH:mm.
				if (list.get(position).ModifiedDate != null
						&& list.get(position).ModifiedDate.length() >= 16) {
					// Keeps characters 0-9 and 11-15, dropping the separator at index 10 and
					// everything after minute precision; a missing or shorter date shows none.
					holder.salesTimeView
							.setText(list.get(position).ModifiedDate
									.substring(0, 10)
									+ " "
									+ list.get(position).ModifiedDate
											.substring(11, 16));
				} else {
					holder.salesTimeView.setText("");
				}

			}
			return convertView;
		}

		private final class ViewHolder {
			private NetworkImageView salesPhotoView;
			private TextView salesTitleView;
			private TextView salesTimeView;

		}

	}
	
	private void refreshListData() {
		// The list is hidden, given the new row count, notified, and then shown again, all in one
		// pass on the handler's thread.
		salesList.setVisibility(View.GONE);
		salesList.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		salesList.setVisibility(View.VISIBLE);
	}
	
	private void getData(final int messageWhat) {

		// Format arguments fill the request path in order: merchantId, page, and a page size of
		// 20.
		String reqUrl = getString(R.string.request_server_api)
				+ String.format(
						getString(R.string.request_url_promotion_list),
						merchantId, page, 20);
		Log.e("redffsssss", reqUrl);
		new ServerRequestGetList(reqUrl, new BDListListener() {

			@Override
			public void onSuccess(String response) {
				// A TypeToken is needed because a plain ArrayList.class would lose the element
				// type, and Gson would then not build MerchantSalesPromotion objects.
				Type listType = new TypeToken<ArrayList<MerchantSalesPromotion>>() {
				}.getType();
				List<MerchantSalesPromotion> res = new Gson().fromJson(response,
						listType);
					// Gson returns null for an empty reply, which is treated as no data; an empty
					// JSON array gives an empty list and goes through the normal refresh or append
					// path.
					if (res != null) {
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
				// A failed request still posts the no-data code so the pull or load indicator
				// stops.
				Toast.makeText(Merchant_detail_Sales_Promotion_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}

			@Override
			public void onReturnError(String statusCode, String msg) {
				Toast.makeText(Merchant_detail_Sales_Promotion_Activity.this, "获取资讯信息失败!" + msg, Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}
		});
	}
}
