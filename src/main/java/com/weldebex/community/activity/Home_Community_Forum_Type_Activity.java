/*
 * Lists the forum posts of one class, named by the launching Intent, in a pull-to-refresh list
 * that pages 20 posts at a time. onCreate reads classID, titleName and downAll, builds the views
 * and requests page 1. Pull-to-refresh, onRestart and load-more then request again, with page
 * reset to 1 or advanced. Each reply is parsed and posted to mHandler tagged as replace, append or
 * no data, and onHandleMessage applies it to the shared results list that MyAdapter renders.
 * Tapping a row opens that post's detail screen.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class Home_Community_Forum_Type_Activity extends baseActivity implements 
    AutoListView.OnRefreshListener, AutoListView.OnLoadListener{
	
	/**
	 * Tag under which getBindData logs the request URL.
	 */
	static final String TAG = "Home_Community_Forum_Type_Activity";
    private static final int MESSAGE_REFRESH_LIST = 1;
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    private static final int MESSAGE_REFRESH_LIST_N0_DATA  = 3;
    
    private AutoListView forumLists;
    private MyAdapter adapter;
    /**
     * Posts drawn by MyAdapter; replaced on a page-1 reply, extended on a load-more reply, and
     * read by row clicks and getView.
     */
    private ArrayList<CommunityForumInfo> results = new ArrayList<CommunityForumInfo>();
    private RelativeLayout head;
    private TextView title;
    String listUrl = null;
    Intent intent = null;
    /**
     * 1-based page number used in the URL; reset by onRefresh and invisibleOnScreen, advanced by
     * onLoad.
     */
    private int page = 1;
    /**
     * Forum class whose posts are requested; it goes into the URL where the keyword search passes
     * 0.
     */
    int classID;
    private String titleName,downAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_community_forum_type);
        // The launching Intent must carry extras that include classID and downAll. getExtras() is
        // null when there are no extras, and a missing downAll leaves a null that initView calls
        // equals on.
        classID = getIntent().getExtras().getInt("classID");
		titleName =getIntent().getStringExtra("titleName");
		downAll = getIntent().getStringExtra("downAll");
        initView();
        getBindData(MESSAGE_REFRESH_LIST);

    }

    /**
     * Overridden with an empty body and no super call, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
   
    /**
     * Reloads through the refresh path from page 1, as a pull-to-refresh does. The list is replaced
     * by that page.
     */
    public void invisibleOnScreen(){
    	page = 1;
    	getBindData(MESSAGE_REFRESH_LIST);
    }

    /**
     * Each return to this screen after it was stopped reloads page 1 through invisibleOnScreen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        invisibleOnScreen();
    }

    private void initView(){
		 title = (TextView) findViewById(R.id.title_name);
        title.setText(titleName);
		 head =(RelativeLayout) findViewById(R.id.rl_head);
		 // The header row is made visible only when downAll is exactly "true"; otherwise its
		 // layout visibility is kept.
		 if(downAll.equals("true")){
			 head.setVisibility(View.VISIBLE);
		 }
        forumLists = (AutoListView) findViewById(R.id.forum_list);
        adapter = new MyAdapter(this);
        forumLists.setOnRefreshListener(this);
        forumLists.setOnLoadListener(this);
        forumLists.setAdapter(adapter);

        forumLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent (Home_Community_Forum_Type_Activity.this,Home_Community_Share_Detail_Activity.class);
                // Click positions run one ahead of results indices, so position 1 opens the post
                // at results.get(0).
                bundle.putInt("PostsId", results.get(position - 1).getPostsId());
                bundle.putString("titleName", "帖子详情");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);

        // Page-1 reply: old rows are cleared before the new page is added, so a null payload
        // leaves the list empty.
        if (msg.what == MESSAGE_REFRESH_LIST) {
            List<CommunityForumInfo> res = (List<CommunityForumInfo>) msg.obj;
            forumLists.onRefreshComplete();
            results.clear();
            if(results!=null && res!=null){
                results.addAll(res);
            }
            refreshListData();
        } 
        // Load-more reply: rows are appended, so with pages of 20 and a full page 1, page 2 lands
        // at indices 20 to 39.
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
        	List<CommunityForumInfo>  res = (List<CommunityForumInfo>)msg.obj;
        	forumLists.onLoadComplete();
            if(res != null){
                results.addAll(res);
            }
            refreshListData();
        }
        // No data ends both loading states and hides the footer, but unlike the other cases the
        // adapter is not notified, so the rows already shown stay.
        if(msg.what == MESSAGE_REFRESH_LIST_N0_DATA){
            forumLists.onLoadComplete();
            forumLists.onRefreshComplete();
            forumLists.HiddenFooter();
        }
        
    }
    /**
     * Gives the list the current row count through setResultSize and redraws the adapter while the
     * list is hidden, then shows it again.
     */
    private void refreshListData(){
        forumLists.setVisibility(View.GONE);
        forumLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        forumLists.setVisibility(View.VISIBLE);
    }
    
    
    /**
     * Pull-to-refresh restarts at page 1, so the reply replaces results.
     */
    public void onRefresh() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
    	// Advanced before the request; onReuqestError steps it back on failure, so the next load
    	// asks for the same page.
    	page ++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    /**
     * Builds the list URL from the current community id, classID, an empty keyword, page and a
     * page size of 20. The community id is parsed as an int, so a non-numeric setting throws
     * NumberFormatException. The whole string is then URL-decoded as UTF-8 before it is requested,
     * so a %20 in the formatted string is sent as a space.
     */
    private void getBindData(int msg){
    
        Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_forum_list),  Integer.parseInt(st.getSetting_value()),classID,"", page, 20);
        Log.e(TAG, listUrl);
        try {
            bindData(URLDecoder.decode(listUrl,"utf-8"), msg);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Hands Url to a new ServerRequestGetList and converts each callback into a message for
     * mHandler; only a successful non-null reply carries msgWhat.
     */
    private void bindData(String Url, final int msgWhat){
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response){
                Type listType = new TypeToken<ArrayList<CommunityForumInfo>>() {
                }.getType();
                // Parses the JSON array into CommunityForumInfo objects; a null result, which Gson
                // returns for empty input, is posted as no data.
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
                Toast.makeText(Home_Community_Forum_Type_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                // Undoes onLoad's increment, so a failed request for page 4 leaves page at 3.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Home_Community_Forum_Type_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
                // A failure reported by the server also ends the loading states through the
                // no-data message and leaves page unchanged.
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Holds a row's child views and is kept in the row's tag, so the lookups run once per inflated
     * row.
     */
    private final class ViewHolder {
        private TextView noticeTitleView;
        private TextView noticeNameView;
        private TextView noticeDateView;
        private TextView noticeResNumberView;
        private Button stateView;
        private ImageView verifystatus;
    }

    private class MyAdapter extends BaseAdapter{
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
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows bring their holder in the tag; new rows are inflated from
            // main_home_tao_lun_list_item and given a new holder.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.main_home_tao_lun_list_item, null);
                holder = new ViewHolder();
                holder.noticeTitleView = (TextView)convertView.findViewById(R.id.notice_title);
                holder.noticeNameView = (TextView)convertView.findViewById(R.id.notice_name);
                holder.noticeDateView = (TextView)convertView.findViewById(R.id.notice_date);
                holder.noticeResNumberView = (TextView)convertView.findViewById(R.id.notice_response_number);
                holder.stateView = (Button)convertView.findViewById(R.id.expire_state);
                holder.verifystatus = (ImageView)convertView.findViewById(R.id.identification_img);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.noticeTitleView.setText(results.get(position).getPostsTitle());
            holder.noticeNameView.setText(results.get(position).getAuthorName());
            // Takes characters 5–9 and 11–15 of the created date, so a yyyy-MM-dd HH:mm:ss value
            // displays as MM-dd HH:mm; a value under 16 characters throws
            // StringIndexOutOfBoundsException.
            holder.noticeDateView.setText(results.get(position).getCreatedDate().substring(5,10) + " "+
                    results.get(position).getCreatedDate().substring(11,16));
            holder.noticeResNumberView.setText(results.get(position).getReplyCount());
            // A state of exactly "1" hides the expire marker; any other value shows it.
            if(results.get(position).getState().equals("1")){
            	 holder.stateView.setVisibility(View.GONE);
            }else{
            	 holder.stateView.setVisibility(View.VISIBLE);
            }
            // The verification badge works the other way round: it is shown only when the verify
            // state is "1".
            if(results.get(position).getVerifyState().equals("1")){
                holder.verifystatus.setVisibility(View.VISIBLE);
            }else{
                holder.verifystatus.setVisibility(View.GONE);
            }
                return convertView;
        }

    }
}
