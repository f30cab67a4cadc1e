/*
 * Shows the communities the user has picked on this device alongside those the logged-in user has
 * checked into, and lets them switch, check in, check out or clear the list. getSelectedData first
 * loads the local picks as not checked in. getOccupancyData then fetches the user's checked-in
 * communities, drops the matching local entries and appends the server ones as checked in. Every
 * change to the shared results list posts MESSAGE_REFRESH_LIST, which onHandleMessage turns into a
 * redraw through refreshListData. A row tap stores that entry as the current community, and the
 * row's status icon checks in or out.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.serverModel.CommunityListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.NoScrollListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 小区切换界面
 *
 */
public class Home_Community_Switch_Activity extends baseActivity implements View.OnClickListener {
    /**
     * Log tag, used when logging the raw check-in response.
     */
    static final String TAG = "Home_Community_Switch_Activity";
    private NoScrollListView lvResult; // 列表视图
    private MyAdapter lvAdapter;
    /**
     * The single list behind the adapter, changed by the load methods, the network callbacks and
     * the clear button; local picks come first and server entries are appended after them.
     */
    private ArrayList<MCommunityList> results = new ArrayList<MCommunityList>();
    private static final int MESSAGE_REFRESH_LIST = 1;
    private ImageView ivCleanHistory; //清空历史记录的icon
    /**
     * Counter for not-checked-in entries, filled per clear-button click; it is 0 on entry because
     * the only branch that leaves it non-zero resets it, and the other branch ends with it still
     * 0.
     */
    private int occupancyOut=0;//未入住的小区数量


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_community_switch);
        initView();

        // Local picks are loaded before the server call so the server reply can find and replace
        // duplicate local entries.
        getSelectedData();

        getOccupancyData();
    }

    private void initView() {
        ivCleanHistory = (ImageView) findViewById(R.id.community_history_clean);
        ivCleanHistory.setOnClickListener(this);

        lvResult = (NoScrollListView) findViewById(R.id.community_search_list_view);
        lvAdapter = new MyAdapter(this);
        lvResult.setAdapter(lvAdapter);
        findViewById(R.id.home_community_switch_find).setOnClickListener(this);//查找按钮

        //设置选择
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Saves the tapped entry as the current community, with its id turned into a
                // string, then opens the main tab screen.
                ServiceForSettings.getInstance(Home_Community_Switch_Activity.this).setCurrentCommunity(
                        results.get(position).getCommunityId() + "", results.get(position).getCommunityName(),
                        results.get(position).getIsOccupancy());
                Intent intent = new Intent(Home_Community_Switch_Activity.this,
                        MainTabsFragment.class);
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onHandleMessage(final Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MESSAGE_REFRESH_LIST:
                refreshListData();
                break;
        }
    }

    /**
     * 刷新列表数据
     */
    private void refreshListData() {
        lvResult.setVisibility(View.GONE); // 先隐藏再刷新
        lvAdapter.notifyDataSetChanged();

        lvResult.setVisibility(View.VISIBLE);
    }

    /**
     * 获取选定的数据
     */
    private void getSelectedData() {
        List<Settings> selected = ServiceForSettings.getInstance(this).getSeletedCommunity();
        for (int i = 0; i < selected.size(); i++) {
            MCommunityList info = new MCommunityList();
            // The stored setting value must be a numeric id; a non-numeric value makes parseInt
            // throw NumberFormatException.
            info.setCommunityId(Integer.parseInt(selected.get(i).getSetting_value()));
            info.setCommunityName(selected.get(i).getDescription());
            // Local entries always start as not checked in; getOccupancyData replaces those the
            // server reports as checked in.
            info.setIsOccupancy(false);
            results.add(info);
        }
        // Redraws with the local entries right away, without waiting for the server reply.
        mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
    }

    /**
     * 获取已入住的数据
     */
    private void getOccupancyData() {
        MainApplication app = (MainApplication) getApplicationContext();
        // Only a logged-in user with a positive id is looked up; otherwise the list keeps only the
        // local picks.
        if (app.userInfo != null && app.userInfo.getId() > 0) {

            String reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_my_community), app.userInfo.getId());
            new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

                @Override
                public void onSuccess(String backData) {

                    // A TypeToken is needed so Gson knows the generic element type, which is
                    // erased at runtime.
                    Type listType = new TypeToken<ArrayList<CommunityListInfo>>() {
                    }.getType();
                    List<CommunityListInfo> res = new Gson().fromJson(backData, listType);

                    if (res != null) {
                        for (int i = 0; i < res.size(); i++) {
                            // For each server entry, scans from the end and removes one local
                            // not-checked-in entry with the same id. Example: results [A local, B
                            // local] and server [B] gives [A local], and the next loop makes it [A
                            // local, B checked in].
                            for (int j = results.size() - 1; j >= 0; j--) {
                                if (results.get(j).getCommunityId() == res.get(i)
                                        .getCommunityId() && results.get(j).getIsOccupancy() == false) {
                                    results.remove(results.get(j));
                                    break;
                                }
                            }
                        }
                        // Server entries are appended as checked in, after the remaining local
                        // ones.
                        for (int i = 0; i < res.size(); i++) {
                            MCommunityList info = new MCommunityList();
                            info.setCommunityId(res.get(i).getCommunityId());
                            info.setCommunityName(res.get(i).getCommunityName());
                            info.setIsOccupancy(true);
                            results.add(info);
                        }
                        // The redraw happens only when the reply parsed to a non-null list.
                        mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);

                    }
                }

                @Override
                public void onReuqestError(VolleyError e) {

                }

                @Override
                public void onReturnError(String status_code, String status_msg) {

                }

            });

        }
    }

    /**
     * 办理入住
     *
     */
    private void checkInCommunity(final int community_id) {
        MainApplication app = (MainApplication) getApplicationContext();
        if (app.userInfo != null && app.userInfo.getId() > 0) {

            // The check-in URL template is filled with user id, community id and the user's auth
            // code, in that order.
            String reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_check_in_community), app.userInfo.getId(),
                    community_id, app.userInfo.getAuthCode());
            new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

                @Override
                public void onSuccess(String backData) {

                    Log.e(TAG, backData);
                    // Every entry with the checked-in id is flagged, so duplicates all change
                    // together.
                    for (int i = 0; i < results.size(); i++) {
                        if (results.get(i).getCommunityId() == community_id) {
                            results.get(i).setIsOccupancy(true);
                        }
                    }
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
                    Toast.makeText(Home_Community_Switch_Activity.this,
                            "入住小区成功!", Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onReuqestError(VolleyError e) {

                }

                @Override
                public void onReturnError(String status_code, String status_msg) {

                    Toast.makeText(Home_Community_Switch_Activity.this,
                            status_msg, Toast.LENGTH_SHORT)
                            .show();

                }

            });

        } else {
            // A user who is not logged in is sent to the login screen instead.
            Intent intent = new Intent(Home_Community_Switch_Activity.this,
                    LoginFragmentActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 取消入住
     *
     */
    private void checkoutCommunity(final int community_id) {
        MainApplication app = (MainApplication) getApplicationContext();

        if (app.userInfo != null && app.userInfo.getId() > 0) {

            // Same URL shape as check-in: user id, community id, auth code.
            String reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_check_out_community), app.userInfo.getId(),
                    community_id, app.userInfo.getAuthCode());
            new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

                @Override
                public void onSuccess(String backData) {

                    // Flags every entry with this id as not checked in, so the row icon flips back
                    // after the redraw.
                    for (int i = 0; i < results.size(); i++) {
                        if (results.get(i).getCommunityId() == community_id) {
                            results.get(i).setIsOccupancy(false);
                        }
                    }
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
                    Toast.makeText(Home_Community_Switch_Activity.this,
                            "取消入住小区成功!", Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onReuqestError(VolleyError e) {

                }

                @Override
                public void onReturnError(String status_code, String status_msg) {

                    Toast.makeText(Home_Community_Switch_Activity.this,
                            status_msg, Toast.LENGTH_SHORT)
                            .show();

                }

            });

        } else {
            Intent intent = new Intent(Home_Community_Switch_Activity.this,
                    LoginFragmentActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.community_history_clean:
                // Counts entries not checked in; for example [A local, B checked in] gives 1, so
                // the clear goes ahead.
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).getIsOccupancy() == false) {
                        occupancyOut++;
                    }
                }
                if (occupancyOut == 0) {
                    Toast.makeText(Home_Community_Switch_Activity.this,
                            "您没有未入住的小区", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    occupancyOut=0;
                    // Deletes all stored local picks, empties the list and rebuilds it: settings
                    // now give nothing, so only the server's checked-in entries come back.
                    ServiceForSettings.getInstance(this).deleteAllSelectedCommunity();
                    if (results != null) {
                        results.clear();
                    }
                    getSelectedData();

                    getOccupancyData();
                    Toast.makeText(Home_Community_Switch_Activity.this,
                            "未入住的小区已被清空", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.home_community_switch_find:
                // Opens the search screen.
                Intent intent = new Intent(Home_Community_Switch_Activity.this,
                        Home_Community_Search_Activity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * 小区列表项的数据模板
     *
     */
    private class MCommunityList {
        private int communityId; // 小区id
        private String communityName;//小区名称
        /**
         * Boxed Boolean, set on every entry this activity creates.
         */
        private Boolean isOccupancy;//当前小区是否已入住

        public int getCommunityId() {
            return communityId;
        }

        public void setCommunityId(int communityId) {
            this.communityId = communityId;
        }

        public String getCommunityName() {
            return communityName;
        }

        public void setCommunityName(String communityName) {
            this.communityName = communityName;
        }

        public Boolean getIsOccupancy() {
            return isOccupancy;
        }

        public void setIsOccupancy(Boolean isOccupancy) {
            this.isOccupancy = isOccupancy;
        }
    }

    /**
     * 列表节点的样式控制
     *
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private Context context;

        CommunityViewHolder holder;

        /**
         * Two-decimal number format.
         */
        DecimalFormat df = new DecimalFormat("######0.00");

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 when the list is null.
            return results != null ? results.size() : 0;
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself, not the entry; callers read results directly.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A new row is inflated only when there is no recycled view, and its holder is
                // stored as the tag so later calls skip the lookups.
                convertView = mInflater.inflate(R.layout.home_community_switch_list_item, null);
                holder = new CommunityViewHolder();
                holder.communityName = (TextView) convertView.findViewById(R.id.community_name);//设置小区名称数据
                holder.communityStatus = (ImageView) convertView.findViewById(R.id.community_status);//小区入住状态
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.drawable.list_selector);
            } else {
                holder = (CommunityViewHolder) convertView.getTag();
            }

            // Binds text and icon only when the position is still inside results.
            if (results.size() > position) {
                holder.communityName.setText(results.get(position).getCommunityName());

                if (results.get(position).getIsOccupancy()) {
                    holder.communityStatus.setImageResource(R.drawable.comment_add_community);
                } else {
                    holder.communityStatus.setImageResource(R.drawable.comment_move_community);
                }
            }

            //入住或者取消入住
            // The listener is rebound on every call because recycled rows keep the listener of
            // their previous position.
            holder.communityStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the flag when the icon is clicked, so the action matches the entry's
                    // state at that moment and not at bind time.
                    if (results.get(position).getIsOccupancy()) { // 取消入住
                        checkoutCommunity(results.get(position).communityId);
                    } else { // 入住
                        checkInCommunity(results.get(position).communityId);
                    }
                }

            });

            return convertView;
        }

        /**
         * Caches the two row views found at inflation.
         */
        private final class CommunityViewHolder {
            private TextView communityName;
            private ImageView communityStatus;
        }

    }

}
