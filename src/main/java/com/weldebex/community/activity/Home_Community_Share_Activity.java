/*
 * Shows a paged list of community posts fetched from a server, with pull-to-refresh, load-more and
 * a tap that opens a detail screen. onCreate reads the title and postType from the intent extras,
 * initView attaches one of two adapters chosen by postType, and getBindData builds the request URL
 * from the current community setting, postType and the page counter. The request callbacks in
 * bindData parse the JSON with Gson and send a message code through mHandler, and onHandleMessage
 * either replaces or appends to the shared results list before refreshListData notifies the
 * attached adapter. Both adapters and the item click listener read that same results list, so its
 * order is the display order.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.serverModel.CommunityInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 公告、办事办证列表页面
 */
public class Home_Community_Share_Activity extends baseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    static final String TAG = "Home_Community_Share_Activity";

    /**
     * 更新列表
     */
    private static final int MESSAGE_REFRESH_LIST = 1;
    /**
     * 刷新更多列表
     */
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;

    /**
     * Sent when the parsed response is null, on a network error and on a server-reported error; it
     * ends both the refresh and load-more indicators and leaves results unchanged.
     */
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;
    /* 页面title头部 */
    private TextView title;
    /* ListView列表 */
    private AutoListView noticeLists;
    /* 列表数据适配器 */
    private MyAdapter adapter;
    /**
     * Used only when postType is 2; otherwise adapter is attached instead, and refreshListData
     * must notify whichever one is attached.
     */
    private MyAdapterGG madapterGG;
    /*标题名*/
    private String titleName;
    /*分享类型，2.公告，其它为办事办证*/
    private int postType;

    /*列表数据*/
    private ArrayList<CommunityInfo> results = new ArrayList<>();
    /*获取列表URL*/
    String listUrl = null;
    Intent intent = null;
    /*获取信息为第几页*/
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_community_notice);
        Bundle bundle = this.getIntent().getExtras();
        // getExtras must return a bundle carrying titleName, since initView calls toString on it
        // and a missing value throws.
        titleName = bundle.getString("titleName");

        postType = bundle.getInt("postType");
        initView();
        // The first load uses the refresh code, so its result replaces the list rather than
        // appending to it.
        getBindData(MESSAGE_REFRESH_LIST);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        title = (TextView) findViewById(R.id.title_name);
        title.setText(titleName.toString());

        noticeLists = (AutoListView) findViewById(R.id.notice_list);
        adapter = new MyAdapter(this);
        madapterGG = new MyAdapterGG(this);

        noticeLists.setOnRefreshListener(this);
        noticeLists.setOnLoadListener(this);
        if (postType == 2) {
            noticeLists.setAdapter(madapterGG);
        } else {
            noticeLists.setAdapter(adapter);
        }
        noticeLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Captures postType when the listener is created, choosing the detail screen's title.
            int type = postType;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                intent = new Intent(Home_Community_Share_Activity.this, Home_Community_Share_Detail_Activity.class);
                // Positions are offset by one, so tapping position 1 opens results.get(0).
                bundle.putInt("PostsId", results.get(position - 1).getPostsId());
                if (type == 2) {
                    bundle.putString("titleName", "公告详情");
                } else {
                    bundle.putString("titleName", "办事办证详情");
                }

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // A refresh clears results first, so a null result list leaves the screen empty.
        if (msg.what == MESSAGE_REFRESH_LIST) {
            List<CommunityInfo> res = (List<CommunityInfo>) msg.obj;
            noticeLists.onRefreshComplete();
            results.clear();
            if (results != null && res != null) {
                results.addAll(res);
            }
            refreshListData();
        }

        // Load-more appends the new page after the existing rows without clearing them.
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            List<CommunityInfo> res = (List<CommunityInfo>) msg.obj;
            noticeLists.onLoadComplete();
            if (res != null) {
                results.addAll(res);
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            noticeLists.onLoadComplete();
            noticeLists.onRefreshComplete();
            noticeLists.HiddenFooter();
        }
    }

    /**
     * 刷新列表数据
     */
    private void refreshListData() {
        // The list is hidden while the result size and adapter are updated and shown again
        // afterwards.
        noticeLists.setVisibility(View.GONE);
        noticeLists.setResultSize(results.size());
        if (postType == 2) {
            madapterGG.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
        noticeLists.setVisibility(View.VISIBLE);
    }

    /* 下拉刷新 */
    @Override
    public void onRefresh() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    /* 加载更多 */
    @Override
    public void onLoad() {
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    /**
     * 根据messgage.what来确认是刷新还是加载更多
     *
     */
    private void getBindData(int msgWhat) {
        //获取小区配置
        Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();
        // The format gets the community id parsed as an int from the setting value, then postType,
        // page and a page size of 20; with page 3 this asks for rows 41 to 60. A non-numeric
        // setting value makes parseInt throw.
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_community_information), Integer.parseInt(st.getSetting_value()) ,postType, page, 20);
        Log.e("dffsdgfsddg", listUrl);
        try {
            // The URL is decoded as UTF-8 before sending; if decoding throws, only the stack trace
            // is printed and no request is made.
            bindData(URLDecoder.decode(listUrl, "utf-8"), msgWhat);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载数据,并且和页面绑定
     */
    private void bindData(String Url, final int msgWhat) {

        Log.e(TAG,Url);
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // CommunityInfo objects instead of maps.
                Type listType = new TypeToken<ArrayList<CommunityInfo>>() {
                }.getType();
                List<CommunityInfo> res = new Gson().fromJson(response, listType);
                // An empty body yields null from Gson and ends loading without touching the list,
                // while an empty JSON array passes through as an empty list; on a refresh that
                // empty list clears the screen.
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
            public void onReuqestError(VolleyError error) {
                Toast.makeText(Home_Community_Share_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                // Rolling back a failed load-more lets the next onLoad ask for the same page
                // again: if page 3 fails, page drops to 2 and the next load requests 3.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReturnError(String status, String message) {
                // A server-reported error shows a toast and ends the refresh or load-more.
                Toast.makeText(Home_Community_Share_Activity.this, "数据不存在，请浏览其它信息！", Toast.LENGTH_SHORT).show();
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });
    }

    /**
     * 办事办证列表适配器
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Both adapters count and read the activity's results list directly, so they reflect
         * whatever onHandleMessage last put there.
         */
        public int getCount() {
            return results == null ? 0 : results.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new view is inflated only when convertView is null, and its child
         * views are cached in a ViewHolder stored as the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_home_share_list_item, null);
                holder = new ViewHolder();
                holder.noticeTitleView = (TextView) convertView.findViewById(R.id.notice_title);
                holder.noticeNameView = (TextView) convertView.findViewById(R.id.notice_name);
                holder.noticeDateView = (TextView) convertView.findViewById(R.id.notice_date);
                holder.noticeResNumberView = (TextView) convertView.findViewById(R.id.notice_response_number);
                holder.stateView = (Button) convertView.findViewById(R.id.expire_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.noticeTitleView.setText(results.get(position).getPostsTitle());
            holder.noticeNameView.setText(results.get(position).getAuthorName());
            // For a date shaped like YYYY-MM-DDTHH:MM:SS, characters 5 to 10 give MM-DD and 11 to
            // 16 give HH:MM. A string shorter than 16 characters throws.
            holder.noticeDateView.setText(results.get(position).getCreatedDate().substring(5, 10) + " " + results.get(position).getCreatedDate().substring(11, 16));
            holder.noticeResNumberView.setText(results.get(position).getReplyCount());
            // Both branches set visibility because a recycled row may still carry the previous
            // item's setting.
            if (TextUtils.equals(results.get(position).getState(), "1")) {
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.stateView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    /**
     * 公告列表适配器
     */
    private class MyAdapterGG extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

        public MyAdapterGG(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getCount() {
            return results == null ? 0 : results.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Identical to MyAdapter apart from the row layout it inflates.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_home_gong_gao_list_item, null);
                holder = new ViewHolder();
                holder.noticeTitleView = (TextView) convertView.findViewById(R.id.notice_title);
                holder.noticeNameView = (TextView) convertView.findViewById(R.id.notice_name);
                holder.noticeDateView = (TextView) convertView.findViewById(R.id.notice_date);
                holder.noticeResNumberView = (TextView) convertView.findViewById(R.id.notice_response_number);
                holder.stateView = (Button) convertView.findViewById(R.id.expire_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.noticeTitleView.setText(results.get(position).getPostsTitle());
            holder.noticeNameView.setText(results.get(position).getAuthorName());
            holder.noticeDateView.setText(results.get(position).getCreatedDate().substring(5, 10) + " " + results.get(position).getCreatedDate().substring(11, 16));
            holder.noticeResNumberView.setText(results.get(position).getReplyCount());
            // Same state rule as MyAdapter: "1" hides the expire button, any other or no state
            // shows it.
            if (TextUtils.equals(results.get(position).getState(), "1")) {
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.stateView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    /**
     * 控件绑定
     */
    private final class ViewHolder {
        /**
         * Holds one row's looked-up child views so getView does not repeat findViewById for reused
         * rows.
         */
        private TextView noticeTitleView;
        private TextView noticeNameView;
        private TextView noticeDateView;
        private TextView noticeResNumberView;
        private Button stateView;

    }
}
