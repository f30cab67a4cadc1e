/*
 * Lets the user search forum posts by keyword and pages the matching posts into a pull-to-refresh
 * list. A search, a pull-to-refresh or a load-more builds a request URL from the current
 * community, the keyword and page. The request callback hands the parsed list to mHandler, tagged
 * with what to do with it. onHandleMessage then replaces or extends the shared results list, which
 * MyAdapter draws row by row. page is the cursor that refresh resets to 1, load-more advances and
 * a failed load-more steps back, and tapping a row opens that post's detail screen by its id.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.serverModel.CommunityForumInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Home_Community_Forum_Search_Activity extends baseActivity implements View.OnClickListener, AutoListView.OnRefreshListener, AutoListView.OnLoadListener{

	/**
	 * The three what codes sent through mHandler: replace results with page 1, append the next
	 * page, or end the loading states with no new rows.
	 */
	private static final int MESSAGE_REFRESH_LIST = 1;
	private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
	private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
	Button btn_Search;
	ImageView iv_delete;
	EditText et_Keyword;
	private AutoListView searchLists;
	private MyAdapter adapter;
	/**
	 * Rows drawn by MyAdapter; changed only in onHandleMessage and the search button handler, and
	 * read by row clicks and getView.
	 */
	private ArrayList<CommunityForumInfo> results = new ArrayList<CommunityForumInfo>();
	String listUrl = null;
    Intent intent = null;
    /**
     * 1-based page number that getBindData puts in the URL, so it must be set before each fetch.
     */
    private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_forum_search);
		initView();
	}

	private void initView() {
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		iv_delete.setOnClickListener(this);
		btn_Search = (Button) findViewById(R.id.btn_search);
		btn_Search.setOnClickListener(this);
		et_Keyword = (EditText) findViewById(R.id.et_keyword);
		// Shows the clear icon only while the field has text; clearing the field through iv_delete
		// therefore hides the icon again.
		et_Keyword.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
                    iv_delete.setVisibility(View.VISIBLE);
				} else
                    iv_delete.setVisibility(View.GONE);

			}
		});
		searchLists = (AutoListView) findViewById(R.id.forum_search_list);
        adapter = new MyAdapter(this);
        searchLists.setOnRefreshListener(this);
        searchLists.setOnLoadListener(this);
        searchLists.setAdapter(adapter);
        
        // Draws the still-empty list once with a result size of 0; no request is made until the
        // user searches.
        refreshListData();
        
        searchLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Bundle bundle = new Bundle();
                Intent intent = new Intent (Home_Community_Forum_Search_Activity.this,Home_Community_Share_Detail_Activity.class);
                // The list's click position runs one ahead of the results index, so position 1
                // opens results.get(0).
                bundle.putInt("PostsId", results.get(position - 1).getPostsId());
                bundle.putString("titleName", "社区讨论区详情");
                intent.putExtras(bundle);
                startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// An empty keyword is refused before any request, so the list keeps whatever it
			// showed.
			if (et_Keyword.getText().toString().length() == 0) {
				Toast.makeText(this, "请输入关键字！", Toast.LENGTH_SHORT).show();
			} else {
				// Clearing results and resetting page before requesting makes a new keyword start
				// from its first page. The reply replaces the list.
				results.clear();
				adapter.notifyDataSetChanged();
				page = 1;
				getBindData(MESSAGE_REFRESH_LIST);
			}
			break;
		case R.id.iv_delete:
			// Only the text is cleared; results and page stay as they are until the next search.
			et_Keyword.setText("");
			break;

		default:
			break;
		}

	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		
		// Fresh first page: the old rows are dropped before the new ones are added, so a null
		// payload leaves the list empty.
		if (msg.what == MESSAGE_REFRESH_LIST) {
			List<CommunityForumInfo> res = (List<CommunityForumInfo>) msg.obj;
			searchLists.onRefreshComplete();
			results.clear();
			if(results!=null && res!=null){
				results.addAll(res);
			}
			refreshListData();
        } 
        // Next page: rows are appended after the existing ones; with 20 per page and full earlier
        // pages, page 3 fills indices 40 to 59.
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
        	List<CommunityForumInfo>  res = (List<CommunityForumInfo>)msg.obj;
        	searchLists.onLoadComplete();
        	if(res != null){
        		results.addAll(res);
        	}
        	refreshListData();
        } 
        // No data ends the refresh and loading states and hides the footer. results is left unchanged.
        if(msg.what == MESSAGE_REFRESH_LIST_N0_DATA){
            searchLists.onLoadComplete();
            searchLists.onRefreshComplete();
            searchLists.HiddenFooter();
            refreshListData();
        }
	}
	
	/**
	 * Pushes the current row count to the list through setResultSize and tells the adapter to
	 * redraw; the list is hidden during the update and shown again at the end.
	 */
	private void refreshListData(){
        searchLists.setVisibility(View.GONE);
        searchLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        searchLists.setVisibility(View.VISIBLE);
    }

	/**
	 * Pull-to-refresh restarts from page 1, and the reply replaces results.
	 */
	@Override
	public void onRefresh() {
		page = 1;
		getBindData(MESSAGE_REFRESH_LIST);
	}

	/**
	 * Load-more advances page before asking, and onReuqestError steps it back if the request
	 * fails, so the next attempt asks for the same page.
	 */
	@Override
	public void onLoad() {
		page ++;
		getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
	}
	
	/**
	 * Builds the list URL from the server base and the forum-list format string. The string is
	 * filled with the current community id parsed as an int, a class id of 0, the URL-encoded
	 * keyword, page and a page size of 20. A setting value that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private void getBindData(int msg){
	
        Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_forum_list),  Integer.parseInt(st.getSetting_value()),0,URLEncoder.encode(et_Keyword.getText().toString()), page, 20);
        Log.e("expireState", listUrl);
        bindData(listUrl,msg);
    }

    /**
     * Hands Url to a new ServerRequestGetList and turns each callback into a message for mHandler.
     * Only a successful reply carries msgWhat, so onHandleMessage knows whether to replace or
     * append.
     */
    private void bindData(String Url, final int msgWhat){
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response){
                Type listType = new TypeToken<ArrayList<CommunityForumInfo>>() {
                }.getType();
                // Gson maps the JSON array onto a list of CommunityForumInfo. A null result, as
                // Gson returns for empty input, is reported as no data instead of a page.
                List<CommunityForumInfo> res = new Gson().fromJson(response, listType);
                
                if (res!=null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = msgWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
                }
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(Home_Community_Forum_Search_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                // Rolls back the page advanced in onLoad: after a failed load of page 3 the cursor
                // is 2 again, and the next load retries page 3.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Home_Community_Forum_Search_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
                // A failure reported by the server ends the loading states through the same
                // no-data message, without touching page.
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }
        });
    }

	/**
	 * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	private final class ViewHolder {
		private TextView noticeTitleView;
		private TextView noticeNameView;
		private TextView noticeDateView;
		private TextView noticeResNumberView;
		private Button expireState;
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
			// The row count follows results, so a notifyDataSetChanged after each change to
			// results keeps the list in step.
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

			 // Reuses a recycled row and its holder when one is given; otherwise inflates a row
			 // and stores a new holder in its tag.
			 if(convertView == null) {
	                convertView = mInflater.inflate(R.layout.main_home_notice_list_item, null);
	                holder = new ViewHolder();
	                holder.noticeTitleView = (TextView)convertView.findViewById(R.id.notice_title);
	                holder.noticeNameView = (TextView)convertView.findViewById(R.id.notice_name);
	                holder.noticeDateView = (TextView)convertView.findViewById(R.id.notice_date);
	                holder.noticeResNumberView = (TextView)convertView.findViewById(R.id.notice_response_number);
	                holder.expireState = (Button)convertView.findViewById(R.id.expire_state);

	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder)convertView.getTag();
	            }

	            holder.noticeTitleView.setText(results.get(position).getPostsTitle());
	            holder.noticeNameView.setText(results.get(position).getAuthorName());
	            // Takes characters 5–9 and 11–15 of the date, so a value shaped yyyy-MM-dd
	            // HH:mm:ss displays as MM-dd HH:mm; a value shorter than 16 characters throws
	            // StringIndexOutOfBoundsException.
	            holder.noticeDateView.setText(results.get(position).getCreatedDate().substring(5,10) + " "+
	                    results.get(position).getCreatedDate().substring(11,16));
	            holder.noticeResNumberView.setText(results.get(position).getReplyCount());
	            // A state of exactly "1" hides the expire marker; any other value shows it.
	            if(results.get(position).getState().equals("1")) {
                    holder.expireState.setVisibility(View.GONE);
                }else{
                    holder.expireState.setVisibility(View.VISIBLE);
                }
			return convertView;
		}

	}
}
