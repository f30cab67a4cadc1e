/*
 * Shows the replies to one post in a pull-to-refresh list of 20 replies a page; the post's id
 * comes from the starting intent's "PostsId" extra. onCreate and onRefresh request page 1 and
 * onLoad requests the next page. getBindData builds and decodes the URL, then bindData fetches it,
 * parses the JSON array with Gson and posts the list to mHandler under the caller's message code.
 * onHandleMessage replaces or appends results and refreshes the list, while the no-data code only
 * ends its loading state. Each row shows an avatar, name, content, a shortened reply time, up to
 * nine images in three groups and a badge when VerifyState is "1".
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.PostReplyListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.weldebex.community.widget.CircleNetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Post_Comment_List_Activity extends baseActivity implements
		AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
	private MyAdapter adapter;
	/**
	 * Backs MyAdapter and is read by position in getView. It is changed only in onHandleMessage.
	 */
	private ArrayList<PostReplyListInfo> results = new ArrayList<PostReplyListInfo>();
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	/**
	 * Posted after request errors, server errors or a null parse. It ends both loading states and
	 * hides the list footer.
	 */
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	private AutoListView commentLists;// 帖子评论
	String listUrl = null;// 地址
	Intent intent = null;
	/**
	 * One-based page number. onLoad raises it, and a failed load-more lowers it again so the same
	 * page is asked for next time.
	 */
	private int page = 1;
	private int PostsId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_post_list);
		Bundle bundle = this.getIntent().getExtras();
		// The activity must be started with extras, or getExtras() returns null and this line
		// throws. A missing "PostsId" key yields the Bundle default of 0.
		PostsId = bundle.getInt("PostsId");
		initView();
		// Loads the first page as soon as the views are ready. The list has no onResume reload.
		getBindData(MESSAGE_REFRESH_LIST);
	}

	private void initView() {
		commentLists = (AutoListView) findViewById(R.id.main_post_comment_list);
		adapter = new MyAdapter(this);
		commentLists.setOnRefreshListener(this);
		commentLists.setOnLoadListener(this);
		commentLists.setAdapter(adapter);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		// On a refresh every row is replaced by the first page. The list is cleared even when res
		// is null, which leaves it empty.
		if (msg.what == MESSAGE_REFRESH_LIST) {
			List<PostReplyListInfo> res = (List<PostReplyListInfo>) msg.obj;
			commentLists.onRefreshComplete();
			results.clear();
			if (results != null && res != null) {
				results.addAll(res);
			}
			refreshListData();
		}
		// On a load-more the new page is added after the existing rows; a null payload adds
		// nothing.
		if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
			List<PostReplyListInfo> res = (List<PostReplyListInfo>) msg.obj;
			commentLists.onLoadComplete();
			if (res != null) {
				results.addAll(res);
			}
			refreshListData();
		}
		if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
			commentLists.onLoadComplete();
			commentLists.onRefreshComplete();
			commentLists.HiddenFooter();
		}
	}

	/**
	 * 列表数据改变时重新显示列表数据
	 */
	private void refreshListData() {
		commentLists.setVisibility(View.GONE);
		commentLists.setResultSize(results.size());
		adapter.notifyDataSetChanged();
		commentLists.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		page = 1;
		getBindData(MESSAGE_REFRESH_LIST);
	}

	@Override
	public void onLoad() {
		this.page++;
		// Example: after one page, page becomes 2 and page 2 is requested. If it fails, bindData's
		// error callbacks set page back to 1.
		getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}

	private void getBindData(int msgWhat) {

		// The format string receives the post id, the page number and the page size 20, in that
		// order.
		this.listUrl = getString(R.string.request_server_api)
				+ String.format(getString(R.string.request_url_post_reply),
						PostsId, page, 20);
		Log.e("listlistlist", listUrl);
		try {
			// The whole URL is percent-decoded with UTF-8 before the request, so any %XX escapes
			// become characters and '+' becomes a space. Every Java platform must support UTF-8,
			// so the catch is not expected to run.
			bindData(URLDecoder.decode(listUrl, "utf-8"), msgWhat);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	private void bindData(String Url, final int msgWhat) {
		new ServerRequestGetList(Url,
				new ServerRequestGetList.BDListListener() {
					@Override
					public void onReuqestError(VolleyError error) {
						Toast.makeText(Post_Comment_List_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
						// Only a load-more steps page back. A refresh always asks for page 1.
						if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
							page--;
						mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(String response) {
						Type listType = new TypeToken<ArrayList<PostReplyListInfo>>() {
						}.getType();
						// Gson gives null for null or empty response text, and that case becomes
						// the no-data message.
						List<PostReplyListInfo> res = new Gson().fromJson(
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
						// Shows the server's message text by itself, with no prefix.
						Toast.makeText(Post_Comment_List_Activity.this, message, Toast.LENGTH_SHORT).show();
						if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
							page--;
						mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
					}
				});
	}

	private final class ViewHolder {
		private CircleNetworkImageView commentPhotoView;
		private TextView commentNameView;
		private TextView commentFloorView;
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

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder;
		@SuppressWarnings("unused")
		private Context context;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return results.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the reply, so code that needs data reads results
			// directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Rows are inflated once and reused; the ViewHolder kept in the tag avoids repeated
			// findViewById calls.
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
			// The placeholder is shown while the avatar loads and also when loading fails.
			holder.commentPhotoView.setDefaultImageResId(R.drawable.defalut);
			holder.commentPhotoView.setErrorImageResId(R.drawable.defalut);
			holder.commentPhotoView.setImageUrl(results.get(position)
					.getUserIcon(), ImageCacheManager.getInstance()
					.getImageLoader());
			holder.commentNameView.setText(results.get(position)
					.getReplyUserName());
			holder.commentContentView.setText(results.get(position)
					.getContent());
			// The reply time needs at least 16 characters, or substring throws. Characters 0–9 and
			// 11–15 are kept, so "YYYY-MM-DDThh:mm:ss" is shown as "YYYY-MM-DD hh:mm".
			holder.commentTimeView.setText(results.get(position).getRepDate()
					.substring(0, 10)
					+ " "
					+ results.get(position).getRepDate().substring(11, 16));

			// Every image and the badge are hidden first, because a recycled row still shows the
			// previous reply's images.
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
			// Images come in three groups of three, and each group is keyed on its first image.
			// When image1 is set, images 2 and 3 are also shown with whatever path they hold
			// appended to the site address.
			if (!(TextUtils.isEmpty(results.get(position).getImage1()))) {
				holder.image1.setVisibility(View.VISIBLE);
				holder.image1.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage1(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image2.setVisibility(View.VISIBLE);
				holder.image2.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage2(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image3.setVisibility(View.VISIBLE);
				holder.image3.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage3(),
						ImageCacheManager.getInstance().getImageLoader());
			}

			// The second group, images 4 to 6, depends only on image4.
			if (!(TextUtils.isEmpty(results.get(position).getImage4()))) {
				holder.image4.setVisibility(View.VISIBLE);
				holder.image4.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage4(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image5.setVisibility(View.VISIBLE);
				holder.image5.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage5(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image6.setVisibility(View.VISIBLE);
				holder.image6.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage6(),
						ImageCacheManager.getInstance().getImageLoader());
			}

			// The third group, images 7 to 9, depends only on image7.
			if (!(TextUtils.isEmpty(results.get(position).getImage7()))) {
				holder.image7.setVisibility(View.VISIBLE);
				holder.image7.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage7(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image8.setVisibility(View.VISIBLE);
				holder.image8.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage8(),
						ImageCacheManager.getInstance().getImageLoader());

				holder.image9.setVisibility(View.VISIBLE);
				holder.image9.setImageUrl(
						getString(R.string.request_server_site)
								+ results.get(position).getImage9(),
						ImageCacheManager.getInstance().getImageLoader());
			}
			// TextUtils.equals treats null as unequal to "1", so a missing VerifyState leaves the
			// badge hidden.
			if (TextUtils.equals(results.get(position).getVerifyState(), "1")) {
				holder.commentVip.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

}
