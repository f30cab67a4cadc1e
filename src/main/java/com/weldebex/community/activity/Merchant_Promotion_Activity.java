/*
 * Loads one list of promotions from the server and shows each with its picture, name and creation
 * time. onCreate builds the request URL from fixed format arguments, URL-decodes it and hands it
 * to bindData. bindData sends the request and posts the Gson-parsed list to mHandler;
 * onHandleMessage copies it into results, and refreshListData redraws through MyAdapter. The list
 * is requested once per onCreate, and a failed request sends no message.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.PromotionInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;

/* ************************
* Name : Merchant_Promotion_Activity.java
* Description : 当前商户促销活动
* 
**************************/
public class Merchant_Promotion_Activity extends baseActivity {
	private static final int MESSAGE_REFRESH_LIST = 1;

	private MyAdapter adapter;
	private ListView promotionLists;
	private ArrayList<PromotionInfo> results = new ArrayList<PromotionInfo>();
	/**
	 * Request URL built once in onCreate.
	 */
	String listUrl = null;
	Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_promotion_list);
		promotionLists = (ListView)findViewById(R.id.promotion_list);
		
		adapter = new MyAdapter(Merchant_Promotion_Activity.this);
		promotionLists.setAdapter(adapter);
		
		// The three format arguments are fixed numbers here, not values taken from the Intent.
		listUrl = getString(R.string.request_server_api) +
				String.format(getString(R.string.request_url_promotion_list), 1011, 1, 20);
		
		try
		{
			// URLDecoder turns %-escapes in the URL back into characters before the request.
			// "utf-8" is a charset every Java platform supports, so the catch only prints the
			// stack trace.
			bindData(URLDecoder.decode(listUrl, "utf-8"));
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// results is refilled here, just before the redraw, so the list never sees a count change
		// it was not told of; a null reply leaves the list empty.
		if (msg.what == MESSAGE_REFRESH_LIST) {
			results.clear();
			if (msg.obj != null) {
				results.addAll((ArrayList<PromotionInfo>) msg.obj);
			}
			refreshListData();
		}
	}

	/**
	 * Hides the list, redraws it from results and shows it again.
	 */
	private void refreshListData() {
		promotionLists.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		promotionLists.setVisibility(View.VISIBLE);
	}
	
	private void bindData(String Url) { 
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<PromotionInfo>>(){}.getType();
				// The parsed list goes to mHandler, so results changes and notifyDataSetChanged runs
				// together in onHandleMessage.
				Message msg = mHandler.obtainMessage();
				msg.what = MESSAGE_REFRESH_LIST;
				msg.obj = new Gson().fromJson(response, listType);
				mHandler.sendMessage(msg);
			}

			// Both error callbacks do nothing, so no message reaches mHandler and results keeps
			// whatever it held.
			@Override
			public void onReturnError(String status, String message) {
			
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});	
	}	
	

	
	/**
	 * Holds one row's three views and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	private final class ViewHolder {
		private NetworkImageView promotionPhotoView;
		private TextView promotionTitleView;
		private TextView promotionDateView;
	}
	
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;
		ViewHolder holder;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the promotion at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_promotion_list_item, null);
				holder = new ViewHolder();
				holder.promotionPhotoView = (NetworkImageView) convertView.findViewById(R.id.promotion_Photo);
				holder.promotionTitleView = (TextView) convertView.findViewById(R.id.promotion_Name);
				holder.promotionDateView = (TextView) convertView.findViewById(R.id.promotion_Date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
		    }
			
			
			// The default image shows while loading and on error. The URL from getImageURL is used
			// as given, with no prefix put before it.
			holder.promotionPhotoView.setDefaultImageResId(R.drawable.defalut);
			holder.promotionPhotoView.setErrorImageResId(R.drawable.defalut);
			holder.promotionPhotoView.setImageUrl(results.get(position).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
			
			holder.promotionTitleView.setText(results.get(position).getGroupPurName());
			// Characters 5 to 9 and 11 to 15 of the created date; for a "yyyy-MM-dd HH:mm:ss"
			// string this gives "MM-dd HH:mm".
			holder.promotionDateView.setText(results.get(position).getCreatedDate().substring(5, 10) + " " +
					results.get(position).getCreatedDate().substring(11, 16) );
			
			return convertView;
		}

	}	
}
