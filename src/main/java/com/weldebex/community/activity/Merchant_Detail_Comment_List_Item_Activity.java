/*
 * Shows a paged, pull-to-refresh list of comments for one merchant; the merchant id and comment
 * type come from the starting Intent. getData builds the request URL from those values and the
 * current page, parses the JSON reply with Gson and posts the result to mHandler. onHandleMessage
 * then replaces or extends results, and refreshListData redraws the list. onRefresh, onRestart and
 * invisibleOnScreen reload page 1, while onLoad asks for the next page. MyAdapter reads results
 * directly, and results is changed only in onHandleMessage, right before the adapter is notified.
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

/* ************************
* Description : 当前商户评论列表Item
* 
**************************/
public class Merchant_Detail_Comment_List_Item_Activity extends baseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	static final String TAG = "My_Merchant_Comment_List_Activity";
	/**
	 * Reply codes for getData: 1 replaces the list, 2 appends to it, 3 means the reply parsed to
	 * null or the request failed and only ends the loading states.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	
	//声明变量
	private MyAdapter adapter;
	/**
	 * Pull-to-refresh list that calls back into onRefresh and onLoad on this activity.
	 */
	AutoListView listView;
	
	/**
	 * Page number, starting at 1. onRefresh sets it back to 1 and onLoad raises it before asking
	 * for the next page (a failed load lowers it again); each page asks for 20 comments.
	 */
	int page=1;
	
	/**
	 * Read from the "merchantId" extra; a missing extra leaves 0, and then no request is made.
	 */
	int curMerchantId = 0;
	/**
	 * Read from the "commenttype" extra and passed unchanged into the request URL.
	 */
	int type = 0;

	/**
	 * Rows shown by MyAdapter; getCount returns its size, so it must match what the list was last
	 * told.
	 */
	private ArrayList<MyCommentInfo> results = new ArrayList<MyCommentInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_merchant_comment_list);
		
		// initView runs before getData so that listView and adapter exist before any reply reaches
		// onHandleMessage.
		initView();
		
		//获取当前选定的商户ID
		Intent intent = getIntent();
		curMerchantId = intent.getIntExtra("merchantId", 0);
		type = intent.getIntExtra("commenttype",0);
		// An id of 0 or below, which is also what a missing extra gives, skips the request and
		// only shows a toast.
		if (curMerchantId > 0){
			getData(MESSAGE_REFRESH_LIST);
		} else {
			Toast.makeText(this, "无法获取得到当前商户信息，请重试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Asks again for the first page and replaces the list with it.
	 */
	public void invisibleOnScreen()
	{
		page=1;
		getData(MESSAGE_REFRESH_LIST);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Each return to this activity reloads page 1, which drops any extra pages loaded before.
		invisibleOnScreen();
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		if (msg.what == MESSAGE_REFRESH_LIST ) {
			List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
			listView.onRefreshComplete();
			// Clearing first makes a page-1 reply replace everything loaded so far instead of
			// being added after it.
			results.clear();
			if(results != null && res != null)
			{
				results.addAll(res);
			}

			refreshListData();
		}

		//加载更多
		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE ) {
			List<MyCommentInfo> res = (List<MyCommentInfo>) msg.obj;
			// Ends the load-more footer state before the new rows are added.
			listView.onLoadComplete();
			if(res != null)
			{
				results.addAll(res);
			}
			refreshListData();
		} 
		
		// Gson yields null for an empty response, and a refused or failed request ends here too, so
		// loading ends with no data and the footer is hidden.
		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA ) {
			listView.onLoadComplete();
			listView.onRefreshComplete();
			listView.HiddenFooter();
		}
	}
	

	
	@Override
	public void onLoad() {	//加载更多
		
		// The page is raised before the request. On failure the error callbacks lower it again, so
		// the next onLoad retries the same page: page 2 failing goes back to 1, and the next
		// onLoad asks for 2 again.
		page++;
		getData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}

	@Override
	public void onRefresh() {	//顶部刷新
		
		// Same steps as invisibleOnScreen: go back to page 1 and replace the list.
		page=1;
		getData(MESSAGE_REFRESH_LIST);
	}

	/**
	 * Registers this activity as both the load-more and the refresh listener of the list.
	 */
	private void initView() {
		listView = (AutoListView) findViewById(R.id.my_merchant_comment_list);
		adapter = new MyAdapter(Merchant_Detail_Comment_List_Item_Activity.this);
		listView.setAdapter(adapter);
		listView.setOnLoadListener(this);
		listView.setOnRefreshListener(this);
	}


	private void refreshListData() {
		listView.setVisibility(View.GONE);
		// Hands AutoListView the current row count before the adapter redraws.
		listView.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
	}
	
	
	/*
	 * 加载数据
	 */
	private void getData(final int msgWhat) {
		// Fills the URL pattern with merchant id, type, page and 20, in that order. For example,
		// merchant 5, type 0 and page 2 give the arguments (5, 0, 2, 20).
		String requrl = getString(R.string.request_server_api) +
				String.format(getString(R.string.request_url_merchant_comment_list), curMerchantId,type, page, 20);
		Log.e(TAG, requrl);
		new ServerRequestGetList(requrl, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<MyCommentInfo>>() {
				}.getType();
				// The TypeToken keeps the element type, so Gson builds MyCommentInfo objects
				// rather than generic maps.
				List<MyCommentInfo> res = new Gson().fromJson(
						response, listType);
				// msgWhat, chosen by the caller, decides in onHandleMessage whether the page
				// replaces the list or is appended to it.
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
				Toast.makeText(Merchant_Detail_Comment_List_Item_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
				// Only a load-more raised page before the request, so only a load-more lowers it
				// here.
				if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
					page--;
				}
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}

			@Override
			public void onReuqestError(VolleyError error) {
				Toast.makeText(Merchant_Detail_Comment_List_Item_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
				if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
					page--;
				}
				mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
			}
		});
	}
	
	
	/**
	 * Keeps one row's view lookups. It is stored as that row's tag, so a recycled row skips
	 * findViewById.
	 */
	private final class ViewHolder {
		private TextView commNameView;
		private TextView commDateView;
		private TextView commContentView;
		private RatingBar ratingBar;
		private TextView score;
		private TextView commMerchantReply;
		private NetworkImageView image1;
		private NetworkImageView image2;
		private NetworkImageView image3;
		private NetworkImageView image4;
		private NetworkImageView image5;
		private NetworkImageView image6;
		private NetworkImageView image7;
		private NetworkImageView image8;
		private NetworkImageView image9;
		private ImageView verifystatus;
	}
	
	
	
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;
		/**
		 * One shared field, reassigned on every getView call to the holder of the row being drawn.
		 */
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
			// Returns the position itself, not the comment at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated and its views looked up once; a recycled row reuses the holder
			// from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.merchant_comments_list_item, null);
				holder = new ViewHolder();
				holder.commNameView = (TextView) convertView.findViewById(R.id.comment_name);
				holder.commDateView = (TextView) convertView.findViewById(R.id.comment_time);
				holder.commContentView = (TextView) convertView.findViewById(R.id.comment_content);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
				holder.score = (TextView) convertView.findViewById(R.id.star_score);
				holder.commMerchantReply = (TextView) convertView.findViewById(R.id.merchant_reply);
				holder.image1 = (NetworkImageView) convertView.findViewById(R.id.image1);
				holder.image2 = (NetworkImageView) convertView.findViewById(R.id.image2);
				holder.image3 = (NetworkImageView) convertView.findViewById(R.id.image3);
				holder.image4 = (NetworkImageView) convertView.findViewById(R.id.image4);
				holder.image5 = (NetworkImageView) convertView.findViewById(R.id.image5);
				holder.image6 = (NetworkImageView) convertView.findViewById(R.id.image6);
				holder.image7 = (NetworkImageView) convertView.findViewById(R.id.image7);
				holder.image8 = (NetworkImageView) convertView.findViewById(R.id.image8);
				holder.image9 = (NetworkImageView) convertView.findViewById(R.id.image9);
				holder.verifystatus = (ImageView) convertView.findViewById(R.id.identification_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//对用户名进行处理 隐藏名字中间字母
			
			commName = results.get(position).getUserName();
			// Names longer than 2 characters keep only their first and last character with "***"
			// between, so "abcde" becomes "a***e". A null name, or one of 2 characters or fewer,
			// is shown unchanged.
			if(commName!=null&&commName.length()>2)
			{
				holder.commNameView.setText(commName.substring(0, 1) + "***" + commName.substring(commName.length()-1, commName.length()));
			}
			else
			{
				holder.commNameView.setText(commName);
			}			
			// Takes characters 5 to 9 and 11 to 15 of the modified date; for a "yyyy-MM-dd
			// HH:mm:ss" string this gives "MM-dd HH:mm".
			holder.commDateView.setText(results.get(position).getModifiedDate().substring(5, 10) + " " +
					results.get(position).getModifiedDate().substring(11, 16) );
			holder.commContentView.setText(results.get(position).getCommContent());
			// The score string is parsed as a float for the rating bar and is also shown as text
			// with the "分" suffix.
			holder.ratingBar.setRating(Float.parseFloat(results.get(position).getCommScore()));
			holder.score.setText(results.get(position).getCommScore() + "分");
			
			
			// A recycled row may still show an earlier comment's reply, so an empty or null reply
			// hides the line explicitly.
			if(!TextUtils.isEmpty(results.get(position).getMerchantReply()))
			{
				holder.commMerchantReply.setVisibility(View.VISIBLE);
				holder.commMerchantReply.setText("商家回复：" + results.get(position).getMerchantReply());
			}	
			else
			{
				holder.commMerchantReply.setVisibility(View.GONE);
			}			
			
			// A recycled row keeps its earlier visibility, so all nine images and the badge are
			// hidden first and then shown again only where needed.
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
			holder.image4.setVisibility(View.GONE);
			holder.image5.setVisibility(View.GONE);
			holder.image6.setVisibility(View.GONE);
			holder.image7.setVisibility(View.GONE);
			holder.image8.setVisibility(View.GONE);
			holder.image9.setVisibility(View.GONE);
			holder.verifystatus.setVisibility(View.GONE);
			// Images come in groups of three, keyed on the first of each group (1, 4, 7). When
			// that URL is non-empty, all three images in the group are shown, each with
			// request_server_site put before its path.
			if(results.get(position).getImage1() != null && results.get(position).getImage1().length()>0) {
				holder.image1.setVisibility(View.VISIBLE);
				holder.image1.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage1(), ImageCacheManager.getInstance().getImageLoader());
				holder.image2.setVisibility(View.VISIBLE);
				holder.image2.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage2(), ImageCacheManager.getInstance().getImageLoader());
				holder.image3.setVisibility(View.VISIBLE);
				holder.image3.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage3(), ImageCacheManager.getInstance().getImageLoader());
			}
			if(results.get(position).getImage4()!= null && results.get(position).getImage4().length()>0) {
				holder.image4.setVisibility(View.VISIBLE);
				holder.image4.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage4(), ImageCacheManager.getInstance().getImageLoader());
				holder.image5.setVisibility(View.VISIBLE);
				holder.image5.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage5(), ImageCacheManager.getInstance().getImageLoader());
				holder.image6.setVisibility(View.VISIBLE);
				holder.image6.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage6(), ImageCacheManager.getInstance().getImageLoader());
			}
			if(results.get(position).getImage7()!=null && results.get(position).getImage7().length()>0) {
				holder.image7.setVisibility(View.VISIBLE);
				holder.image7.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage7(), ImageCacheManager.getInstance().getImageLoader());
				holder.image8.setVisibility(View.VISIBLE);
				holder.image8.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage8(), ImageCacheManager.getInstance().getImageLoader());
				holder.image9.setVisibility(View.VISIBLE);
				holder.image9.setImageUrl(getString(R.string.request_server_site) + results.get(position).getImage9(), ImageCacheManager.getInstance().getImageLoader());
				
			}
			// A verify state of "1" shows the identification badge.
			if(results.get(position).getVerifyState().equals("1")) {
				holder.verifystatus.setVisibility(View.VISIBLE);
			}
				
			
			return convertView;
		}

	}	
}
