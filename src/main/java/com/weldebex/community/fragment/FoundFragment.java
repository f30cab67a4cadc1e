/*
 * Shows a paged list of channels fetched from the server and opens a merchant list for the channel
 * that is tapped. getBindData builds the page URL. bindData sends the request and, on success,
 * parses the JSON into ChannelListInfo objects and posts them to mHandler with a what code.
 * onHandleMessage then replaces or extends results and refreshes the adapter, which reads results
 * directly. Pull-to-refresh resets page to 1, load-more increments it, and a failed load-more
 * steps it back. The back button returns to the home tab, and the search icon opens the search
 * screen.
 */
package com.weldebex.community.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.activity.Found_Search_Activity;
import com.weldebex.community.activity.Merchant_list_Activity;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.ChannelListInfo;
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

public class FoundFragment extends BaseFragment implements View.OnClickListener, AutoListView.OnRefreshListener,
        AutoListView.OnLoadListener {
    private View rootView;

    //发现列表
    private ImageView search;
    private AutoListView foundLists;
    private MyAdapter adapter;
    /**
     * Backing list for both the adapter and item clicks. Only onHandleMessage changes it, and
     * refreshListData always follows the change so the adapter sees the new count.
     */
    private ArrayList<ChannelListInfo> results = new ArrayList<ChannelListInfo>();
    /**
     * One-based page index sent as pageIndex. onRefresh sets it to 1, onLoad adds 1, and an error
     * on a load-more takes that 1 back.
     */
    private int page = 1;
    /**
     * Used as Message.what and as the msgWhat passed to bindData. 1 replaces the list, 2 appends
     * to it, and 3 only ends the loading states and closes the footer.
     */
    private static final int MESSAGE_REFRESH_LIST = 1;
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3;

    String listUrl = null;
    Intent intent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_found, null);
        initView(rootView);
        // The host activity is cast to MainTabsFragment, so this fragment expects to be shown
        // inside that activity.
        rootView.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainTabsFragment)getActivity()).gotoHome();
            }
        });
        // Every view creation starts with a replace fetch of the current page, and the handler
        // clears results first, so only that page is shown.
        getBindData(MESSAGE_REFRESH_LIST);
        return rootView;
    }

    /**
     * 初始化控件和绑定事件
     */
    private void initView(View v) {

        search = (ImageView) v.findViewById(R.id.title_search);
        search.setOnClickListener(this);
        foundLists = (AutoListView) v.findViewById(R.id.found_list);
        adapter = new MyAdapter(getActivity());
        foundLists.setOnRefreshListener(this);
        foundLists.setOnLoadListener(this);
        foundLists.setAdapter(adapter);
        foundLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Bundle bundle = new Bundle();
                intent = new Intent(getActivity(), Merchant_list_Activity.class);
                // position 0 is the list header
                bundle.putString("Title", results.get(position - 1).getChannelName());
                // The Title and ChannelId extras carry the tapped channel to
                // Merchant_list_Activity.
                bundle.putInt("ChannelId", results.get(position - 1).getChannelId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // obj is null for the no-data message, which sends no object, and may be null when the
        // response parses to nothing.
        List<ChannelListInfo> res = (List<ChannelListInfo>) msg.obj;
        if (msg.what == MESSAGE_REFRESH_LIST) {
            // A replace ends the pull-to-refresh state and then rebuilds results from this page
            // alone. A null page leaves the list empty.
            foundLists.onRefreshComplete();
            results.clear();
            if (results != null) {
                if (res != null) {
                    results.addAll(res);
                }
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            // A load-more appends. For example, with 40 rows loaded and page 3 returning 20 more,
            // results then holds 60.
            foundLists.onLoadComplete();
            if (res != null) {
                results.addAll(res);
            }
            refreshListData();
        }
        // A failed request ends here: both indicators stop and the footer is hidden.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            foundLists.onLoadComplete();
            foundLists.onRefreshComplete();
            foundLists.HiddenFooter();
        }
    }

    private void refreshListData() {
        foundLists.setVisibility(View.GONE);
        // The list is given the new total row count before the adapter is notified.
        foundLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        foundLists.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // Starting over from page 1 pairs with the replace code, so the first 20 channels replace
        // whatever was loaded.
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
        // The page is advanced before the request. With page 2 loaded, this asks for pageIndex=3.
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    /**
     * msg becomes the handler's what code: 1 for refresh, 2 for load-more. The request asks for
     * the current page, 20 channels a page.
     */
    private void getBindData(int msg) {
        // For page 2 this gives the two resource strings joined, followed by
        // "?pageIndex=2&pageSize=20".
        listUrl = getString(R.string.request_server_api) + getString(R.string.request_url_merchant_list)
                + "?pageIndex=" + page + "&pageSize=20";
        try {
            // The URL is built from two string resources and the page, and URL-decoded as UTF-8
            // before the request. UTF-8 is always supported, so the catch does not trigger in
            // practice.
            bindData(URLDecoder.decode(listUrl, "utf-8"), msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void bindData(String Url, final int msgWhat) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ChannelListInfo objects and not untyped maps.
                Type listType = new TypeToken<ArrayList<ChannelListInfo>>() {
                }.getType();
                List<ChannelListInfo> res = new Gson().fromJson(response, listType);
                // The parsed list is handed to the handler rather than applied here, so
                // onHandleMessage updates results and the list on the handler's thread.
                Message msg = mHandler.obtainMessage();
                msg.what = msgWhat;
                msg.obj = res;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(getActivity(), "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                // Undoes onLoad's increment. With page 3 loaded, onLoad moved page to 4; a failure
                // sets it back to 3, so the next load-more asks for 4 again.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                // Results are left unchanged on failure; only the loading states end.
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(getActivity(), "数据不存在，请浏览其它信息！", Toast.LENGTH_SHORT).show();
                // Same rollback as for a network error, here for a status error that the server
                // returned.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the search icon is routed here; the back button has its own listener.
        switch (v.getId()) {
            case R.id.title_search:
                Intent intent = new Intent(getActivity(), Found_Search_Activity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private final class ViewHolder {
        private CircleNetworkImageView foundPhotoView;
        private TextView foundChannelNameView;
    }

    /**
     * 发现频道listview列表数据源
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        /**
         * A single holder field is reassigned on every getView call, so it refers only to the row
         * being bound at that moment.
         */
        ViewHolder holder = null;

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
            // A new row is inflated only when none is offered for reuse, and its holder is stored
            // in the tag so later calls skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.main_found_list_item, null);
                holder = new ViewHolder();
                holder.foundPhotoView = (CircleNetworkImageView) convertView.findViewById(R.id.found_photo);
                holder.foundChannelNameView = (TextView) convertView.findViewById(R.id.found_title);
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.drawable.list_selector);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The default and error images are set again on every bind because a recycled row may
            // come from another channel.
            holder.foundPhotoView.setDefaultImageResId(R.drawable.defalut);
            holder.foundPhotoView.setErrorImageResId(R.drawable.defalut);
            // The image loads through the shared ImageCacheManager loader.
            holder.foundPhotoView.setImageUrl(results.get(position).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
            holder.foundChannelNameView.setText(results.get(position).getChannelName());
            return convertView;
        }
    }

}
