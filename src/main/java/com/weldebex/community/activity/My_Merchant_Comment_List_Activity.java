/*
 * Shows the comments a merchant has received in a pull-to-refresh list that loads more pages on
 * demand, and lets the merchant open a reply or edit screen for each comment. onCreate reads the
 * merchant id and comment type from the launching intent, and getData requests one page of them.
 * The network callback parses the JSON into a list and posts it to mHandler with a what code,
 * which onHandleMessage uses to either replace or extend the shared results list before redrawing.
 * The adapter reads results directly, and results is changed only in onHandleMessage.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MyCommentInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class My_Merchant_Comment_List_Activity extends baseActivity implements AutoListView.OnRefreshListener,AutoListView.OnLoadListener {
	AutoListView listView;
	private MyAdapter adapter;
	/**
	 * 1-based page number sent with each request. onRefresh resets it to 1, and onLoad advances it
	 * before fetching (a failed load steps it back).
	 */
	int page = 1;
	/**
	 * Merchant whose comments are listed, taken from the "merchantId" extra; onCreate sends no
	 * first request when it is not positive.
	 */
	int curMerchantId = 0;
	/**
	 * Value of the "commenttype" extra, passed unchanged as the second request parameter.
	 */
	int type = 0;
	final static String TAG = "My_Merchant_Comment_List_Activity";

	/**
	 * What codes for mHandler: 1 replaces results, 2 appends to it, and 3 only ends the refresh
	 * and load indicators and hides the footer.
	 */
	private final static int MESSAGE_REFRESH_LIST = 1;
	private final static int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	private final static int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	
	/**
	 * Every comment loaded so far across pages; getCount and getView read it directly.
	 */
	private ArrayList<MyCommentInfo> results = new ArrayList<MyCommentInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_merchant_comment_list);
		initView();

		Intent intent = this.getIntent();
		curMerchantId = intent.getIntExtra("merchantId", 0);
		type = intent.getIntExtra("commenttype", 0);

		if (curMerchantId > 0) {
			this.getData(MESSAGE_REFRESH_LIST);
		} else {
			Toast.makeText(this, "无法获取得到当前商户信息，请重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads page 1 and replaces the list; onRestart calls it, so coming back from the reply
	 * screen refetches the comments.
	 */
	public void invisibleOnScreen() {
		page = 1;
		getData(MESSAGE_REFRESH_LIST);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		invisibleOnScreen();
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		if (msg.what == MESSAGE_REFRESH_LIST) {

			@SuppressWarnings("unchecked")
			List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
			// Clearing before adding keeps a reload of page 1 from duplicating rows already shown.
			listView.onRefreshComplete();
			results.clear();
			if (results != null && res != null) {
				results.addAll(res);
			}
			refreshListData();
		}

		// Appends the next page; onLoad has already advanced page before this request.
		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
			@SuppressWarnings("unchecked")
			List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
			listView.onLoadComplete();

			if (res != null) {
				results.addAll(res);
			}

			refreshListData();
		}

		// Sent when parsing gives null or the request is refused or fails. An empty JSON array
		// parses to an empty list and arrives as a normal refresh or load-more, so the footer is
		// not hidden then.
		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
			listView.onLoadComplete();
			listView.onRefreshComplete();
			listView.HiddenFooter();
		}
	}

	@Override
	public void onLoad() {
		// Advance before fetching so the URL asks for the next page; with page 1 shown this
		// requests 2, and a failure steps it back to 1 so the next load asks for 2 again.
		page++;
		getData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}

	@Override
	public void onRefresh() {
		page = 1;
		getData(MESSAGE_REFRESH_LIST);
	}

	private void initView() {
		listView = (AutoListView) findViewById(R.id.my_merchant_comment_list);
		adapter = new MyAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
	}

	/**
	 * Hands the list view the new total, then notifies the adapter, hiding the list during the
	 * update and showing it again afterwards.
	 */
	private void refreshListData() {
		listView.setVisibility(View.GONE);
		listView.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
	}

	private void getData(final int msgWhat) {
		// Base API string plus the formatted path, filled in order with merchant id, type, page
		// and a fixed page size of 20.
		String requrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_comment_list),
				curMerchantId,type,page, 20);
		
		Log.e(TAG, requrl);
		
		new ServerRequestGetList(requrl, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				// The TypeToken keeps the element type so Gson builds MyCommentInfo objects rather
				// than generic maps.
				Type listType = new TypeToken<ArrayList<MyCommentInfo>>(){}.getType();

				List<MyCommentInfo> res = new Gson().fromJson(response, listType);
				// A null parse result is reported as no data and leaves the current list
				// untouched.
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
				Toast.makeText(My_Merchant_Comment_List_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
				// Undo onLoad's increment so the next load asks for the same page again; a failed
				// refresh leaves page at 1.
				if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
					page--;
				}
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}

			@Override
			public void onReuqestError(VolleyError error) {
				Toast.makeText(My_Merchant_Comment_List_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
				if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
					page--;
				}
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}

		});
	}
	

	/**
	 * Binds one row for each entry in results and reuses rows through the ViewHolder stored in
	 * each row's tag; holder and commName only hold the row being bound.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		ViewHolder holder;
		String commName;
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
			// Returns the position, not the comment, so callers must index results themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// New rows look up their child views once; recycled rows take the holder from their
			// tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.my_merchant_comments_list_item, null);
				holder = new ViewHolder();
				holder.commNameView = (TextView) convertView
						.findViewById(R.id.comment_name);
				holder.commDateView = (TextView) convertView
						.findViewById(R.id.comment_time);
				holder.commContentView = (TextView) convertView
						.findViewById(R.id.comment_content);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
				holder.score=(TextView)convertView.findViewById(R.id.star_score);
				holder.commMerchantReply=(TextView)convertView.findViewById(R.id.merchant_reply);
				holder.imgReply=(ImageView)convertView.findViewById(R.id.img_reply);
				holder.imgEdit=(ImageView)convertView.findViewById(R.id.img_edit);
				holder.tvReply=(TextView)convertView.findViewById(R.id.tv_reply);
				holder.tvEdit=(TextView)convertView.findViewById(R.id.tv_edit);
				holder.image1 = (NetworkImageView) convertView.findViewById(R.id.image1);
				holder.image2 = (NetworkImageView) convertView.findViewById(R.id.image2);
				holder.image3 = (NetworkImageView) convertView.findViewById(R.id.image3);
				holder.image4 = (NetworkImageView) convertView.findViewById(R.id.image4);
				holder.image5 = (NetworkImageView) convertView.findViewById(R.id.image5);
				holder.image6 = (NetworkImageView) convertView.findViewById(R.id.image6);
				holder.image7 = (NetworkImageView) convertView.findViewById(R.id.image7);
				holder.image8 = (NetworkImageView) convertView.findViewById(R.id.image8);
				holder.image9 = (NetworkImageView) convertView.findViewById(R.id.image9);
				holder.comment_vip=(ImageView)convertView.findViewById(R.id.comment_vip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			commName = results.get(position).getUserName();
			// mask the user name, keeping only its first and last character
			if (commName !=null &&commName.length()>2) {
				holder.commNameView.setText(commName.substring(0, 1)+"***"+commName.substring(commName.length()-1, commName.length()));
			}else{
				holder.commNameView.setText(commName);
			}
			// Keeps characters 0 to 9 and 11 to 15, so a value shaped like yyyy-MM-ddTHH:mm:ss
			// shows as yyyy-MM-dd HH:mm; the value must be at least 16 characters long or
			// substring throws.
			holder.commDateView.setText(results.get(position).getCommDateTime().substring(0, 10) +" "
					+ results.get(position).getCommDateTime().substring(11, 16));
			holder.commContentView.setText(results.get(position).getCommContent());
			// The score string must parse as a float, or parseFloat throws here.
			holder.ratingBar.setRating(Float.parseFloat(results.get(position).getCommScore()));
			holder.score.setText(results.get(position).getCommScore() + "分");
			// With no reply, only the reply action is shown; otherwise the reply text and the edit
			// action are shown. Both branches set all five views because a recycled row may come
			// from the other state.
			if(TextUtils.isEmpty(results.get(position).getMerchantReply())){
				holder.commMerchantReply.setVisibility(View.GONE);
				holder.imgEdit.setVisibility(View.GONE);
				holder.tvEdit.setVisibility(View.GONE);
				holder.imgReply.setVisibility(View.VISIBLE);
				holder.tvReply.setVisibility(View.VISIBLE);
			}else{
				holder.commMerchantReply.setVisibility(View.VISIBLE);
				holder.commMerchantReply.setText("回复:"+results.get(position).getMerchantReply());
				holder.imgReply.setVisibility(View.GONE);
				holder.tvReply.setVisibility(View.GONE);
				holder.imgEdit.setVisibility(View.VISIBLE);
				holder.tvEdit.setVisibility(View.VISIBLE);
			}
			// Listeners are set again on every bind so the captured position matches the comment
			// now in this row.
			holder.tvReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							My_Merchant_Comment_List_Activity.this,
							My_Merchant_Comment_Reply_Activity.class);
					intent.putExtra("Title", "回复点评");
					intent.putExtra("merchantId", curMerchantId);
					intent.putExtra("CommentId",results.get(position).getCommentId());
					My_Merchant_Comment_List_Activity.this.startActivity(intent);
				}
			});
			// Edit also passes the current reply so the reply screen opens with it filled in.
			holder.tvEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							My_Merchant_Comment_List_Activity.this,
							My_Merchant_Comment_Reply_Activity.class);
					intent.putExtra("Title", "编辑回复");
					intent.putExtra("MerchantReply", results.get(position).getMerchantReply());
					intent.putExtra("merchantId", curMerchantId);
					intent.putExtra("CommentId",results.get(position).getCommentId());
					My_Merchant_Comment_List_Activity.this.startActivity(intent);
				}
			});
			// Hide all nine images and the badge first, so a recycled row does not keep pictures
			// from an earlier comment.
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
			holder.image4.setVisibility(View.GONE);
			holder.image5.setVisibility(View.GONE);
			holder.image6.setVisibility(View.GONE);
			holder.image7.setVisibility(View.GONE);
			holder.image8.setVisibility(View.GONE);
			holder.image9.setVisibility(View.GONE);
			
			holder.comment_vip.setVisibility(View.GONE);
			
			// Images go in groups of three, and each group is shown only when its first field (1,
			// 4 or 7) is non-empty; the other two views in that group are then shown and loaded
			// whatever their own fields hold.
			if (!TextUtils.isEmpty(results.get(position).getImage1())) {
				holder.image1.setVisibility(View.VISIBLE);
				holder.image1.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage1(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image2.setVisibility(View.VISIBLE);
				holder.image2.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage2(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image3.setVisibility(View.VISIBLE);
				holder.image3.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage3(),
						ImageCacheManager.getInstance().getImageLoader());
			}
			if (!TextUtils.isEmpty(results.get(position).getImage4())) {
				holder.image4.setVisibility(View.VISIBLE);
				holder.image4.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage4(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image5.setVisibility(View.VISIBLE);
				holder.image5.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage5(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image6.setVisibility(View.VISIBLE);
				holder.image6.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage6(),
						ImageCacheManager.getInstance().getImageLoader());
			}
			if (!TextUtils.isEmpty(results.get(position).getImage7())) {
				holder.image7.setVisibility(View.VISIBLE);
				holder.image7.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage7(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image8.setVisibility(View.VISIBLE);
				holder.image8.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage8(),
						ImageCacheManager.getInstance().getImageLoader());
				holder.image9.setVisibility(View.VISIBLE);
				holder.image9.setImageUrl(getString(R.string.request_server_site)+ results.get(position).getImage9(),
						ImageCacheManager.getInstance().getImageLoader());
			}
			// The badge shows only when the verify state is exactly "1"; otherwise it stays hidden
			// from the reset above.
			if(TextUtils.equals(results.get(position).getVerifyState(),"1")){
				holder.comment_vip.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
	}

	/**
	 * Child views of one row, found once when the row is inflated and kept as its tag.
	 */
	private final class ViewHolder {
		private TextView commNameView;
		private TextView commDateView;
		private TextView commContentView;
		private TextView commMerchantReply;
		private RatingBar ratingBar;
		private TextView score;
		private NetworkImageView image1, image2, image3,image4,image5,image6,image7,image8,image9;		
		private ImageView imgReply,imgEdit,comment_vip;
		private TextView tvReply,tvEdit;
	}
}
