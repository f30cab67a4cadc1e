/*
 * Shows one community post with the first page of its replies, and decides what the write-comment
 * button does. onCreate reads PostsId and titleName from the launching intent's extras and binds
 * the views; each onResume then makes two requests: bindData fetches the post and setValues fills
 * the header from results, while getBindData and bindContentData fetch replies. The parsed reply
 * list goes out through mHandler and comes back to onHandleMessage, which copies it into
 * commentResults, the list MyAdapter draws from. The button sends guests to login, sends community
 * members to the comment screen, and offers everyone else checkInCommunity first.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.CommunityInfo;
import com.weldebex.community.serverModel.PostReplyListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.CircleNetworkImageView;
import com.weldebex.community.widget.NoScrollListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Home_Community_Share_Detail_Activity extends baseActivity {

	/**
	 * Header views filled by setValues; title shows the titleName extra.
	 */
	private TextView authorName, publishDate, replyCount, browseCount,
			postTitle, content, title;
	private Button writeComment;

	/**
	 * Parsed post detail; replaced on each bindData success, and only its first entry is read.
	 */
	private ArrayList<CommunityInfo> results = new ArrayList<CommunityInfo>();
	private ImageView verifystatus;
	/**
	 * Post id from the intent extras; it is put into every request URL and passed on to the
	 * comment and reply-list screens.
	 */
	private int PostsId;
	/**
	 * Backing list for MyAdapter; it is changed only in onHandleMessage and is never reassigned,
	 * so the adapter keeps reading this same instance.
	 */
	private ArrayList<PostReplyListInfo> commentResults = new ArrayList<PostReplyListInfo>();
	private NoScrollListView commentLists;
	private MyAdapter adapter;
	Intent intent = null;
	private String titleName;
	Bundle bundle;
	String listUrl = null;
	/**
	 * Reply page requested by getBindData; it stays 1 here, so only the first 20 replies are
	 * loaded.
	 */
	private int page = 1;
	ScrollView sv;
	/**
	 * Message what used to tag the reply-list result; onHandleMessage ignores messages with any
	 * other value.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_community_notice_detail);

		bundle = this.getIntent().getExtras();
		// getExtras() and the titleName extra must be present: bundle is dereferenced here and
		// titleName.toString() is called in findViewById.
		PostsId = bundle.getInt("PostsId");
		titleName = bundle.getString("titleName");
		findViewById();

		writeComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MainApplication app = (MainApplication) getApplicationContext();
				final Settings st = ServiceForSettings.getInstance(
						Home_Community_Share_Detail_Activity.this)
						.getCurrentCommunity();
				// Login is checked before membership, so a guest always goes to
				// LoginFragmentActivity, whatever the community setting holds.
				if (app.userInfo != null) {
					// The current community's identify flag decides between opening the comment
					// screen now and offering a check-in first.
					if (st.getBool_identify()) {
						Bundle bundle = new Bundle();
						intent = new Intent(
								Home_Community_Share_Detail_Activity.this,
								Home_Community_Notice_Detail_Comment_Activity.class);
						bundle.putInt("PostsId", PostsId);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Dialog alertDialog = new AlertDialog.Builder(
								Home_Community_Share_Detail_Activity.this, AlertDialog.THEME_HOLO_LIGHT)
								.setTitle("提示")
								.setMessage("您还不是本小区的用户，无法发表评论，是否入住此小区？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The community id comes from the setting value
												// parsed as an int; a non-numeric value would throw
												// NumberFormatException here. userInfo is non-null
												// on this path because the dialog is only offered
												// inside the logged-in branch.
												checkInCommunity(Integer
														.parseInt(st
																.getSetting_value()));
											}
										}).setNegativeButton("取消", null).show();
						alertDialog.show();
					}
				} else {
					intent = new Intent(
							Home_Community_Share_Detail_Activity.this,
							LoginFragmentActivity.class);
					startActivity(intent);
				}

			}
		});

	}

	/**
	 * Binds every view and wires the list; it must run after titleName is read, because it sets
	 * the title from it.
	 */
	private void findViewById() {
		sv = (ScrollView) findViewById(R.id.scrollView);
		authorName = (TextView) findViewById(R.id.notice_detail_authorName);
		verifystatus = (ImageView) findViewById(R.id.identification_img);
		publishDate = (TextView) findViewById(R.id.notice_detail_date);
		replyCount = (TextView) findViewById(R.id.notice_response_number);
		browseCount = (TextView) findViewById(R.id.notice_browse_number);
		postTitle = (TextView) findViewById(R.id.notice_detail_title);
		title = (TextView) findViewById(R.id.title_name);
		title.setText(titleName.toString());
		content = (TextView) findViewById(R.id.notice_detail_content);
		writeComment = (Button) findViewById(R.id.notice_detail_write_review);
		commentLists = (NoScrollListView) findViewById(R.id.comment_list);
		adapter = new MyAdapter(this);
		commentLists.setAdapter(adapter);
		// Every row opens the full reply list for the same post; the tapped position is not passed
		// on.
		commentLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Intent intent = new Intent(
						Home_Community_Share_Detail_Activity.this,
						Post_Comment_List_Activity.class);
				intent.putExtra("PostsId", PostsId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Asks the server to register the logged-in user in community id; the URL is filled with user
	 * id, community id and auth code, in that order.
	 */
	private void checkInCommunity(int id) {
		MainApplication app = (MainApplication) getApplicationContext();
		final String reqUrl = getString(R.string.request_server_api)
				+ String.format(
						getString(R.string.request_url_check_in_community),
						app.userInfo.getId(), id, app.userInfo.getAuthCode());
		new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String response) {
				// On success the current community setting is saved again with its own value and
				// description, with true as the third argument, and then the comment screen opens
				// as in the member path.
				Settings st = ServiceForSettings.getInstance(
						Home_Community_Share_Detail_Activity.this)
						.getCurrentCommunity();
				ServiceForSettings.getInstance(
						Home_Community_Share_Detail_Activity.this)
						.setCurrentCommunity(st.getSetting_value(),
								st.getDescription(), true);
				Toast.makeText(Home_Community_Share_Detail_Activity.this,
						"入住小区成功!", Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				intent = new Intent(Home_Community_Share_Detail_Activity.this,
						Home_Community_Notice_Detail_Comment_Activity.class);
				bundle.putInt("PostsId", PostsId);
				intent.putExtras(bundle);
				startActivity(intent);
			}

			// Transport failures are ignored, so the user gets no feedback; server-side errors
			// show their message instead.
			@Override
			public void onReuqestError(VolleyError arg0) {

			}

			@Override
			public void onReturnError(String code, String msg) {
				Toast.makeText(Home_Community_Share_Detail_Activity.this, msg,
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Both loads run on every resume, not only in onCreate, so returning from the comment screen
	 * refetches the post counts and the reply list.
	 */
	@Override
	public void onResume() {
		super.onResume();
		String Url;

		Url = getString(R.string.request_server_api)
				+ String.format(getString(R.string.request_url_detail_post),
						PostsId);

		bindData(Url);

		getBindData(MESSAGE_REFRESH_LIST);

	}

	/**
	 * Parses the response as a JSON array of CommunityInfo; the error callbacks are empty, so a
	 * failed request leaves the previous header values in place.
	 */
	private void bindData(String Url) {
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<CommunityInfo>>() {
				}.getType();
				results = new Gson().fromJson(response, listType);
				setValues();
			}

			@Override
			public void onReuqestError(VolleyError arg0) {
			}

			@Override
			public void onReturnError(String code, String msg) {

			}
		});
	}

	/**
	 * Uses the first entry, which must have a non-null verifyState. An empty reply (no such post)
	 * leaves the screen empty.
	 */
	private void setValues() {
		if (results == null || results.isEmpty()) {
			return;
		}
		authorName.setText(results.get(0).getAuthorName());
		if (results.get(0).getVerifyState().equals("1")) {
			verifystatus.setVisibility(View.VISIBLE);
		} else {
			verifystatus.setVisibility(View.GONE);
		}
		// Date slicing expects a string shaped like yyyy-MM-ddTHH:mm:ss: substring(0, 10) gives
		// the yyyy-MM-dd part and substring(11, 16) the HH:mm part, skipping the separator at
		// index 10. A shorter string makes substring throw.
		publishDate.setText("发表:"
				+ results.get(0).getCreatedDate().substring(0, 10)
				+ "  "
				+ results.get(0).getCreatedDate().substring(11, 16));
		// These counts are passed straight to setText, so the getters' return type decides whether
		// setText treats them as text or as a resource id.
		replyCount.setText(results.get(0).getReplyCount());
		browseCount.setText(results.get(0).getClickCount());
		postTitle.setText(results.get(0).getPostsTitle());
		content.setText(results.get(0).getContent());
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// The cast is unchecked; obj is the list built in bindContentData, and it may be null if
		// Gson parsed an empty or null body.
		List<PostReplyListInfo> res = (List<PostReplyListInfo>) msg.obj;
		if (msg.what == MESSAGE_REFRESH_LIST) {
			// The list is cleared before copying, so a null result leaves the comment list empty
			// instead of showing the previous replies.
			commentResults.clear();
			if (commentResults != null && res != null) {
				commentResults.addAll(res);
			}
			refreshListData();
		}
	}

	/**
	 * Hides the list, notifies the adapter, then shows it again, so the list is drawn anew from
	 * commentResults.
	 */
	private void refreshListData() {
		commentLists.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
		commentLists.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the reply URL from PostsId, the page and a page size of 20, then URL-decodes it as
	 * UTF-8 before requesting; if the decode throws, the exception is only printed and no request
	 * is made.
	 */
	private void getBindData(int msg) {
		listUrl = getString(R.string.request_server_api)
				+ String.format(getString(R.string.request_url_post_reply),
						PostsId, page, 20);

		try {
			bindContentData(URLDecoder.decode(listUrl, "utf-8"), msg);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * msgWhat is carried into the Message unchanged so onHandleMessage can tell which load
	 * produced the list; the parsed list travels in obj.
	 */
	private void bindContentData(String Url, final int msgWhat) {
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<PostReplyListInfo>>() {
				}.getType();
				List<PostReplyListInfo> res = new Gson().fromJson(response,
						listType);

				Message msg = mHandler.obtainMessage();
				msg.what = msgWhat;
				msg.obj = res;
				mHandler.sendMessage(msg);
			}

			@Override
			public void onReuqestError(VolleyError arg0) {
			}

			@Override
			public void onReturnError(String code, String msg) {
			}
		});
	}

	/**
	 * Draws one row per reply in commentResults; getItem returns the position rather than the
	 * reply, so callers must index commentResults themselves.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return commentResults.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		ViewHolder holder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are inflated once and their child views are cached in a ViewHolder stored as
			// the view tag; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.comment_list_item,
						null);
				holder = new ViewHolder();
				holder.commentPhotoView = (CircleNetworkImageView) convertView
						.findViewById(R.id.comment_photo);
				holder.commentNameView = (TextView) convertView
						.findViewById(R.id.comment_name);
				holder.commentContentView = (TextView) convertView
						.findViewById(R.id.comment_content);
				holder.commentTimeView = (TextView) convertView
						.findViewById(R.id.comment_time);
				holder.image1 = (NetworkImageView) convertView
						.findViewById(R.id.image1);
				holder.image2 = (NetworkImageView) convertView
						.findViewById(R.id.image2);
				holder.image3 = (NetworkImageView) convertView
						.findViewById(R.id.image3);
				holder.image4 = (NetworkImageView) convertView
						.findViewById(R.id.image4);
				holder.image5 = (NetworkImageView) convertView
						.findViewById(R.id.image5);
				holder.image6 = (NetworkImageView) convertView
						.findViewById(R.id.image6);
				holder.image7 = (NetworkImageView) convertView
						.findViewById(R.id.image7);
				holder.image8 = (NetworkImageView) convertView
						.findViewById(R.id.image8);
				holder.image9 = (NetworkImageView) convertView
						.findViewById(R.id.image9);
				holder.commentVip = (ImageView) convertView
						.findViewById(R.id.comment_vip);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The avatar URL is used as given, while attached image paths below are prefixed with
			// request_server_site.
			holder.commentPhotoView.setDefaultImageResId(R.drawable.defalut);
			holder.commentPhotoView.setErrorImageResId(R.drawable.defalut);

			holder.commentPhotoView.setImageUrl(
					commentResults.get(position).getUserIcon(),
					ImageCacheManager.getInstance().getImageLoader());

			holder.commentNameView.setText(commentResults.get(position)
					.getReplyUserName());
			holder.commentContentView.setText(commentResults.get(position)
					.getContent());
			// Uses the same yyyy-MM-ddTHH:mm slicing as setValues, with one space instead of two,
			// so each reply date needs at least 16 characters.
			holder.commentTimeView.setText(commentResults.get(position)
					.getRepDate().substring(0, 10)
					+ " "
					+ commentResults.get(position).getRepDate()
							.substring(11, 16));

			// Every optional view is reset to GONE first because a recycled row still shows the
			// previous reply's images and badge.
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
			holder.image4.setVisibility(View.GONE);
			holder.image5.setVisibility(View.GONE);
			holder.image6.setVisibility(View.GONE);
			holder.image7.setVisibility(View.GONE);
			holder.image8.setVisibility(View.GONE);
			holder.image9.setVisibility(View.GONE);
			holder.commentVip.setVisibility(View.GONE);
			// Images are shown in rows of three: a non-empty image1, image4 or image7 reveals its
			// whole row and loads all three URLs, whatever the other two fields hold.
			if (!TextUtils.isEmpty(commentResults.get(position).getImage1())) {
				holder.image1.setVisibility(View.VISIBLE);
				holder.image1.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage1(),ImageCacheManager.getInstance().getImageLoader());
				holder.image2.setVisibility(View.VISIBLE);
				holder.image2.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage2(),ImageCacheManager.getInstance().getImageLoader());
				holder.image3.setVisibility(View.VISIBLE);
				holder.image3.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage3(),ImageCacheManager.getInstance().getImageLoader());
			}
			
			if (!TextUtils.isEmpty(commentResults.get(position).getImage4())) {
				holder.image4.setVisibility(View.VISIBLE);
				holder.image4.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage4(),ImageCacheManager.getInstance().getImageLoader());
				holder.image5.setVisibility(View.VISIBLE);
				holder.image5.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage5(),ImageCacheManager.getInstance().getImageLoader());
				holder.image6.setVisibility(View.VISIBLE);
				holder.image6.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage6(),ImageCacheManager.getInstance().getImageLoader());
			}
			
			if (!TextUtils.isEmpty(commentResults.get(position).getImage7())) {
				holder.image7.setVisibility(View.VISIBLE);
				holder.image7.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage7(),ImageCacheManager.getInstance().getImageLoader());
				holder.image8.setVisibility(View.VISIBLE);
				holder.image8.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage8(),ImageCacheManager.getInstance().getImageLoader());
				holder.image9.setVisibility(View.VISIBLE);
				holder.image9.setImageUrl(getString(R.string.request_server_site)
						+ commentResults.get(position).getImage9(),ImageCacheManager.getInstance().getImageLoader());
			}
			// TextUtils.equals tolerates a null verifyState, unlike the equals call in setValues;
			// only the value "1" shows the badge.
			if (TextUtils.equals(
					commentResults.get(position).getVerifyState(), "1")) {
				holder.commentVip.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView skips findViewById calls on recycled rows; the nine
	 * image slots are three rows of three.
	 */
	private final class ViewHolder {
		private CircleNetworkImageView commentPhotoView;
		private TextView commentNameView;
		private TextView commentContentView;
		private TextView commentTimeView;
		private NetworkImageView image1;
		private NetworkImageView image2;
		private NetworkImageView image3;
		private NetworkImageView image4;
		private NetworkImageView image5;
		private NetworkImageView image6;
		private NetworkImageView image7;
		private NetworkImageView image8;
		private NetworkImageView image9;
		private ImageView commentVip;
	}

}
