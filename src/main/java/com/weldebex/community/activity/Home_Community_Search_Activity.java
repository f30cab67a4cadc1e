/*
 * Lets the user search communities by keyword within a chosen city, shows each match with its
 * distance from the current position, and saves the one tapped. onCreate uses the saved city if
 * there is one; otherwise it fetches the city list, picks the city whose name matches the app's
 * located city, and falls back to a dialog. Every search, pull-to-refresh and load-more goes
 * through getBindData, which builds a paged request URL, and bindData, whose callbacks compute
 * distances, sort, and post a message code. That code tells onHandleMessage whether to replace the
 * results list, append to it, or only end the loading state. The results list is shared by the
 * handler, the adapter and the item click listener, and page holds the page the next request asks
 * for.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.fragment.MainTabsFragment;
import com.weldebex.community.serverModel.CityListInfo;
import com.weldebex.community.serverModel.CommunityListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.utility.Tools;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Home_Community_Search_Activity extends baseActivity implements TextView.OnEditorActionListener, View.OnClickListener, AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    final static String TAG = "Home_Community_Search_Activity";
    private EditText et_keyword;
    Button btn_Search;
    ImageView iv_delete;
    /**
     * Position used for distances; bindData reloads it from MainApplication before each distance
     * pass, so the values read in onCreate are replaced on the first non-empty result.
     */
    private double lon1, lat1;    //当前位置

    private AutoListView lvResult;
    private MyAdapter lvAdapter;
    /**
     * Rows shown by the list; replaced on MESSAGE_REFRESH_LIST, appended to on
     * MESSAGE_REFRESH_LIST_LOAD_MORE, and cleared when a new city is picked in the dialog.
     */
    private List<CommunityListInfo> results = new ArrayList<CommunityListInfo>();
    /**
     * Handler codes: replace the list, append a page, or end the refresh and load state without
     * touching results.
     */
    private static final int MESSAGE_REFRESH_LIST = 0X001;
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 0X002;
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 0X003;
    /**
     * Page number sent with each request; reset to 1 for a new search or refresh, raised by
     * onLoad, and lowered again if a load-more request fails at the network level.
     */
    private int page = 1;
    /**
     * 当前选择的城市ID
     */
    private String curSelectCityId = "";
    TextView tvTitleCityName;
    /**
     * City names in the same order as mCityLists, so an index picked in the chooseCity dialog also
     * indexes mCityLists.
     */
    private List<String> mCityNames = new ArrayList<String>();
    private List<CityListInfo> mCityLists = new ArrayList<CityListInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_community_search);
        lon1 = ((MainApplication) getApplication()).Longitude;
        lat1 = ((MainApplication) getApplication()).Latitude;
        initView();
        // A saved city is used at once and the city list is fetched only for later use; with none
        // saved, getCityList(true) goes on to pick a city once the list arrives.
        Settings scity = ServiceForSettings.getInstance(this).getCurrentCity();
        if (scity != null) {
            tvTitleCityName.setText(scity.getDescription());
            curSelectCityId = scity.getSetting_value();
            getCityList(false);
        }
        else{
        getCityList(true);
        }
        // This result replaces the list. It may run before a city is known, in which case the
        // city id is sent as "0".
        getBindData(MESSAGE_REFRESH_LIST);
    }

    private void initView() {
        tvTitleCityName = (TextView) findViewById(R.id.title_name);
        findViewById(R.id.title_name).setOnClickListener(this);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        btn_Search = (Button) findViewById(R.id.btn_search);
        btn_Search.setOnClickListener(this);
        et_keyword = (EditText) findViewById(R.id.et_keyword);
        et_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the keyword field has text.
                if (s.length() > 0) {
                    iv_delete.setVisibility(View.VISIBLE);
                } else {
                    iv_delete.setVisibility(View.GONE);
                }

            }
        });

        et_keyword.setOnEditorActionListener(this);

        lvResult = (AutoListView) findViewById(R.id.community_search_list_view);
        lvAdapter = new MyAdapter(this);
        lvResult.setOnRefreshListener(this);
        lvResult.setOnLoadListener(this);
        lvResult.setAdapter(lvAdapter);
        lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is reduced by one, so the code treats list row 0 as a row ahead of the
                // first result; the tapped community is stored both as current and as selected
                // before the main tabs screen opens.
                ServiceForSettings.getInstance(Home_Community_Search_Activity.this).setCurrentCommunity("" + results.get(position - 1).getCommunityId(), results.get(position - 1).getCommunityName(), false);
                ServiceForSettings.getInstance(Home_Community_Search_Activity.this).saveSelectedCommunity(Integer.toString(results.get(position - 1).getCommunityId()), results.get(position - 1).getCommunityName());
                Intent intent = new Intent(Home_Community_Search_Activity.this, MainTabsFragment.class);
                startActivity(intent);
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_name:
                // The city dialog opens only after getCityList has filled the names.
                if (mCityNames.size() > 0) {
                    chooseCity();
                }
                break;
            case R.id.btn_search:
                // An empty keyword is refused here, though the keyboard's search action sends it
                // anyway.
                if (et_keyword.getText().toString().length() == 0) {
                    Toast.makeText(Home_Community_Search_Activity.this, "请输入小区名称！", Toast.LENGTH_SHORT).show();
                    return;
                }
                page = 1;
                getBindData(MESSAGE_REFRESH_LIST);
                break;
            case R.id.iv_delete:
                et_keyword.setText("");
                break;
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MESSAGE_REFRESH_LIST) {
            // A null obj, as posted for an empty first page, leaves results empty after the clear.
            List<CommunityListInfo> res = (List<CommunityListInfo>) msg.obj;
            lvResult.onRefreshComplete();
            this.results.clear();
            if (results != null) {
                if (res != null)
                    this.results.addAll(res);
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            // The new page follows the existing rows; bindData sorted only this page, so the order
            // is per page rather than across the whole list.
            List<CommunityListInfo> res = (List<CommunityListInfo>) msg.obj;
            lvResult.onLoadComplete();
            if (res != null)
                results.addAll(res);
            refreshListData();
        }
        // Ends both loading states and hides the footer; results stay as they were.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            lvResult.onLoadComplete();
            lvResult.onRefreshComplete();
            lvResult.HiddenFooter();
            refreshListData();
        }
    }

    /**
     * Passes the current count to the list view before notifying the adapter, and hides the view
     * while the data changes.
     */
    private void refreshListData() {
        lvResult.setVisibility(View.GONE);
        lvResult.setResultSize(results.size());
        lvAdapter.notifyDataSetChanged();
        lvResult.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
        // The page is raised before the request; if the request fails at the network level,
        // bindData lowers it again so the next load-more asks for the same page.
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    /**
     * Fills request_url_community_list in order with city id, URL-encoded keyword, longitude,
     * latitude, page and a page size of 20. The coordinates are read fresh from MainApplication,
     * not from lon1 and lat1.
     */
    private void getBindData(final int msgWhat) {
        // An unset city id becomes "0" and stays in the field until a city is chosen.
        if (curSelectCityId.length() == 0) {
            curSelectCityId = "0";
        }
        String reqURL = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_community_list),
                curSelectCityId, URLEncoder.encode(et_keyword.getText().toString()),
                ((MainApplication) getApplication()).Longitude, ((MainApplication) getApplication()).Latitude, page, 20);
        Log.e(TAG, reqURL);
        bindData(reqURL, msgWhat);
    }

    private void bindData(String url, final int msgWhat) {
        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<CommunityListInfo>>() {
                }.getType();
                List<CommunityListInfo> res = new Gson().fromJson(response, listType);
                // A null or empty page goes to MESSAGE_REFRESH_LIST_N0_DATA, which leaves results
                // untouched and hides the footer; on a refresh or new search it empties the list.
                if (res != null && res.size() > 0) {
                    lon1 = ((MainApplication) getApplication()).Longitude;
                    lat1 = ((MainApplication) getApplication()).Latitude;
                    // Distances are computed locally for the whole page before sorting, so the
                    // sort and the adapter see the same values.
                    for (int i = 0; i < res.size(); i++) {
                        res.get(i).setDistance(Tools.LantitudeLongitudeDist(lon1, lat1, res.get(i).getLongitude(), res.get(i).getLatitude()));
                    }

                    // Sorts by CommunityListInfo's natural ordering, applied to this page alone.
                    Collections.sort(res);


                    Message msg = mHandler.obtainMessage();
                    msg.what = msgWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                    return;
                } else {
                    // For an empty result, a refresh or new search posts MESSAGE_REFRESH_LIST with
                    // no obj, which clears the list; a load-more posts
                    // MESSAGE_REFRESH_LIST_N0_DATA instead.
                    mHandler.sendEmptyMessage(msgWhat == MESSAGE_REFRESH_LIST ? MESSAGE_REFRESH_LIST : MESSAGE_REFRESH_LIST_N0_DATA);
                    return;
                }
            }

            @Override
            public void onReturnError(String status, String message) {
                // An error reported by the server ends the loading state but leaves page
                // unchanged.
                Toast.makeText(Home_Community_Search_Activity.this, "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onReuqestError(VolleyError volleyError) {
                Toast.makeText(Home_Community_Search_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                // Only a failed load-more undoes the increment made in onLoad.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                InputMethodManager imm = (InputMethodManager) et_keyword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the focused view's window token, then searches from
                // page 1.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                page = 1;
                getBindData(MESSAGE_REFRESH_LIST);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Caches a row's two text views so reused rows skip findViewById.
     */
    private final class CommunityViewHolder {
        private TextView communityName, communityDistance;
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        /**
         * Formats kilometres with two decimal places, so 2500 metres becomes 2.50.
         */
        DecimalFormat df = new DecimalFormat("######0.00");
        CommunityViewHolder holder;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return results != null ? results.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the CommunityListInfo; the item click listener reads
            // results directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused, with the holder stored in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.home_community_search_list_item, null);
                holder = new CommunityViewHolder();
                holder.communityName = (TextView) convertView.findViewById(R.id.community_name);
                holder.communityDistance = (TextView) convertView.findViewById(R.id.community_distance);
                convertView.setTag(holder);
            } else {
                holder = (CommunityViewHolder) convertView.getTag();
            }
            if (results.size() > position) {
                holder.communityName.setText(results.get(position).getCommunityName());
                // A distance above 1000 shows in kilometres (2500 gives 2.50公里), exactly 0 shows
                // as unknown, and anything else shows in whole metres with the fraction dropped
                // (456.7 gives 456米, 1000 gives 1000米).
                if (results.get(position).getDistance() > 1000) {
                    holder.communityDistance.setText(df.format(results.get(position).getDistance() / 1000.0) + "公里");
                } else if (results.get(position).getDistance() == 0) {
                    holder.communityDistance.setText("未知");
                } else {
                    holder.communityDistance.setText((int) results.get(position).getDistance() + "米");
                }
            }
            return convertView;
        }
    }

    /**
     * isShowCityNow is true only when no city was saved; then, once the list loads, the located
     * city is matched or the dialog is shown.
     */
    private void getCityList(final boolean isShowCityNow) {
        String url = getString(R.string.request_server_api) + getString(R.string.request_url_get_city_list);
        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<CityListInfo>>() {
                }.getType();
                // Replaces mCityLists outright and rebuilds mCityNames from it in the same order.
                mCityLists = new Gson().fromJson(response, listType);
                if (mCityNames != null)
                    mCityNames.clear();

                for (int i = 0; i < mCityLists.size(); i++) {
                    mCityNames.add(mCityLists.get(i).CityName);
                }

                if (isShowCityNow) {
                    chooseLocationCity();
                }
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Home_Community_Search_Activity.this, "获取城市列表失败!" + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReuqestError(VolleyError volleyError) {
                Toast.makeText(Home_Community_Search_Activity.this, "获取城市列表失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Compares the application's located city name exactly against the list. On a match it saves
     * that city and searches again with its id; otherwise the user picks from the dialog.
     */
    public void chooseLocationCity() {
        boolean isChoosed = false;
        String cName = ((MainApplication) getApplication()).CityName;
        for (int i = 0; i < mCityLists.size(); i++) {
            if (TextUtils.equals(mCityLists.get(i).CityName, cName)) {
                tvTitleCityName.setText(mCityLists.get(i).CityName);
                curSelectCityId = mCityLists.get(i).CityId;
                ServiceForSettings.getInstance(Home_Community_Search_Activity.this).setCurrentCity("" + curSelectCityId, mCityLists.get(i).CityName);
                isChoosed = true;
                getBindData(MESSAGE_REFRESH_LIST);
                break;
            }
        }
        if (!isChoosed) {
            chooseCity();
        }
    }

    public void chooseCity() {
        // The dialog items come from mCityNames, so they can be picked only after the city list
        // has loaded.
        final String[] items = mCityNames.toArray(new String[mCityNames.size()]);
        Dialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).
                setTitle("请选择城市").
                setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvTitleCityName.setText(items[which]);
                        // which also indexes mCityLists because mCityNames was built from it in
                        // the same order.
                        curSelectCityId = mCityLists.get(which).CityId;
                        ServiceForSettings.getInstance(Home_Community_Search_Activity.this).setCurrentCity("" + curSelectCityId, items[which]);
                        // The old city's rows are cleared at once so they don't stay on screen
                        // while the new search runs.
                        results.clear();
                        lvAdapter.notifyDataSetChanged();
                        page = 1;
                        getBindData(MESSAGE_REFRESH_LIST);
                    }

                }).
                create();
        alertDialog.show();
    }

}
