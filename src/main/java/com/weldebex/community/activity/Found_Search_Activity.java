/*
 * Searches merchants by keyword and shows the results in a paged list with pull-to-refresh and
 * load-more. The search button and onRefresh reset page to 1, and onLoad moves to the next page.
 * getBindData builds the search URL from the community id, the encoded keyword, the page and a
 * page size of 20. bindData parses the reply, sets each merchant's distance from the position read
 * in onCreate, and sends a message through mHandler. onHandleMessage then replaces or extends
 * results and calls refreshListData. MyAdapter draws rows straight from results.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MerchantListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.utility.Tools;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, refresh and load listener, so onClick, onRefresh and onLoad here
 * are the entry points for all requests.
 */
public class Found_Search_Activity extends baseActivity implements
        View.OnClickListener, AutoListView.OnRefreshListener, AutoListView.OnLoadListener {

    /**
     * These are the msg.what codes.
     */
    private final static int MESSAGE_REFRESH_LIST = 1;
    /**
     * Code 2 appends a page to results, while code 1 replaces them.
     */
    private final static int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    /**
     * Code 3 ends the refresh and loading states without changing results.
     */
    private final static int MESSAGE_REFRESH_LIST_N0_DATA = 3;

    private AutoListView searchLists;
    private MyAdapter adapter;
    /**
     * Passed to MyAdapter as its list and read directly by getCount. It is only cleared and added
     * to, never reassigned, so the adapter always sees the same object.
     */
    private ArrayList<MerchantListInfo> results = new ArrayList<MerchantListInfo>();

    String listUrl = null;
    EditText et_Keyword;
    Button btn_Search;
    ImageView iv_delete;
    Intent intent = null;
    /**
     * Read once in onCreate, so every distance in this screen is measured from that position even
     * if the stored location changes later.
     */
    private double lat1, lon1;
    // 当前页-初始第一页
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_found_search);

        this.lon1= ((MainApplication) getApplication()).Longitude;
        this.lat1= ((MainApplication) getApplication()).Latitude;

        initView();

    }


    private void initView() {


        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        btn_Search = (Button) findViewById(R.id.btn_search);
        btn_Search.setOnClickListener(this);

        et_Keyword = (EditText) findViewById(R.id.et_keyword);
        // 编辑框的监听事件
        et_Keyword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // 判断文本框是否为空
                if (editable.length() > 0) {
                    iv_delete.setVisibility(View.VISIBLE);
                } else {
                    iv_delete.setVisibility(View.GONE);
                }
            }
        });

        searchLists = (AutoListView) findViewById(R.id.found_search_list);
        adapter = new MyAdapter(this, results);
        searchLists.setOnRefreshListener(this);
        searchLists.setOnLoadListener(this);
        searchLists.setAdapter(adapter);
        // The first call runs with an empty results list, so the list starts with a result size of
        // 0.
        refreshListData();

        searchLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                intent = new Intent(Found_Search_Activity.this,
                        Merchant_list_Detail_Activity.class);
                // The row position is one more than the results index: row 1 opens results.get(0).
                intent.putExtra("merchantId", results.get(position - 1)
                        .getMerchantId());
                startActivity(intent);

            }

        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search:
                // An empty keyword shows a toast and sends no request.
                if(et_Keyword.getText().toString().length() == 0){
                    Toast.makeText(Found_Search_Activity.this, "请输入商户名称！", Toast.LENGTH_SHORT).show();
                    break;
                }
                // A new search clears the old entries, tells the list, and restarts at page 1.
                results.clear();
                refreshListData();
                page = 1;
                getBindData(MESSAGE_REFRESH_LIST);
                break;
            case R.id.iv_delete:
                et_Keyword.setText("");
                break;
            default:

                break;
        }

    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        // A refresh replaces every entry. For example, after three loaded pages of 20, the 60 rows
        // become just the new first page.
        if (msg.what == MESSAGE_REFRESH_LIST) {
            @SuppressWarnings("unchecked")
            List<MerchantListInfo> res = (List<MerchantListInfo>) msg.obj;
            // The refreshing state is ended before results change, so the list leaves its loading
            // display either way.
            searchLists.onRefreshComplete();
            results.clear();
            if (results != null) {
                if (res != null) {
                    results.addAll(res);
                }
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            @SuppressWarnings("unchecked")
            List<MerchantListInfo> res = (List<MerchantListInfo>) msg.obj;
            // Pages are appended in the order their replies arrive.
            searchLists.onLoadComplete();
            if (res != null) {
                results.addAll(res);
            }
            refreshListData();
        }
        // Reached when Gson returned null, the server reported an error or the request failed. It
        // ends the refresh and loading states without changing results.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            searchLists.onLoadComplete();
            searchLists.onRefreshComplete();
            searchLists.HiddenFooter();
            refreshListData();
        }
    }

    /**
     * Runs after every change to results, passing the current count to the list before the adapter
     * is notified.
     */
    private void refreshListData() {
        searchLists.setVisibility(View.GONE);
        searchLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        searchLists.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // Resetting page here means a later load-more asks for page 2.
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);

    }
    @Override
    public void onLoad() {
        // page is advanced before the request and stepped back on failure, so the next load asks
        // for the same page again.
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);

    }

    private void getBindData(int msgWhat) {


        Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();

        // The page size of 20 is fixed in the URL. The keyword is read from the box on every
        // request, including refresh and load-more, not saved from the last search.
        listUrl = getString(R.string.request_server_api)
                + String.format(
                getString(R.string.request_url_merchant_search),
                Integer.parseInt(st.getSetting_value()),
                URLEncoder.encode(et_Keyword.getText().toString()), page, 20);

        bindData(listUrl,msgWhat);
    }


    private void bindData(String Url,final int msgWhat) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<MerchantListInfo>>() {
                }.getType();
                List<MerchantListInfo> res = new Gson().fromJson(
                        response, listType);
                // A null parse goes to code 3, while an empty list is still posted with msgWhat.
                // So an empty refresh reply clears results and an empty page adds nothing.
                if(res !=null) {
                    for (int i = 0; i < res.size(); i++) {
                        // The arguments go in the order longitude, latitude, longitude, latitude.
                        // The adapter treats the value as metres.
                        res.get(i).setDistance( Tools.LantitudeLongitudeDist(lon1, lat1, res.get(i).getLongitude(), res.get(i).getLatitude()));
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = msgWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);
                }else{
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
                }


            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Found_Search_Activity.this,
                        "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    // Only load-more steps page back; a failed refresh leaves page at 1 anyway.
                    page--;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                msg.obj = null;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(Found_Search_Activity.this,
                        "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });
    }

    /**
     * Holds the same list object as results, so list.get and results.get in getView read the same
     * entry.
     */
    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<MerchantListInfo> list;
        private Context context;
        ViewHolder holder;

        public MyAdapter(Context context, List<MerchantListInfo> list) {
            this.list = list;
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        /**
         * Keeps two decimals. For example, 1534 m becomes 1534 / 1000 = 1.534, which is shown as
         * "1.53公里".
         */
        DecimalFormat df = new DecimalFormat("######0.00");
        @Override
        public Object getItem(int position) {
            // Returns the position, not the merchant; callers use results with position - 1
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row gets a ViewHolder stored as its tag, and a recycled row gets its holder
            // back from that tag, so each row does findViewById only once.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.main_merchant_list_item, null);
                holder = new ViewHolder();

                holder.merchantImg = (NetworkImageView) convertView
                        .findViewById(R.id.merchant_photo);
                holder.merchantName = (TextView) convertView
                        .findViewById(R.id.merchant_Name);
                holder.merchantSummary = (TextView) convertView
                        .findViewById(R.id.merchant_summary);
                holder.merchantDate = (TextView) convertView
                        .findViewById(R.id.merchant_date);

                holder.merchantDistance = (TextView) convertView
                        .findViewById(R.id.merchant_distance);

                holder.pinDistance = (ImageView) convertView.findViewById(R.id.merchant_summary_map_pin);

                convertView.setTag(holder);

                convertView.setBackgroundResource(R.drawable.list_selector);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The guard skips binding for a position past the end of results, leaving the row's
            // views as they were.
            if (results != null && results.size() > position) {
                // Both the placeholder and the error image are set to the same drawable before
                // each bind.
                holder.merchantImg.setDefaultImageResId(R.drawable.defalut);
                holder.merchantImg.setErrorImageResId(R.drawable.defalut);

                // A missing value clears the recycled row's old one.
                if (list.get(position).getLogo() !=null) {
                    holder.merchantImg.setImageUrl(list.get(position)
                                    .getLogo(),
                            ImageCacheManager.getInstance().getImageLoader());
                } else {
                    holder.merchantImg.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
                }
                if (list.get(position).getMerchantName() !=null) {
                    holder.merchantName.setText(list.get(position)
                            .getMerchantName());
                } else {
                    holder.merchantName.setText("");
                }
                if (list.get(position).getGroupTitile() !=null) {
                    holder.merchantSummary.setText(list.get(position)
                            .getGroupTitile());
                } else {
                    holder.merchantSummary.setText("");
                }
                if (list.get(position).getCreatedDate() !=null) {
                    // Keeps the first ten characters of the date; the string must be at least that
                    // long, or substring throws StringIndexOutOfBoundsException.
                    holder.merchantDate.setText(list.get(position)
                            .getCreatedDate().substring(0,10));
                } else {
                    holder.merchantDate.setText("");
                }
                // Over 1000 m shows kilometres, exactly 0 hides the distance and pin, and anything
                // else shows whole metres. For example, 532.7 is shown as "532米", and 1000 itself
                // stays in metres.
                if (results.get(position).getDistance()>1000) {
                    holder.pinDistance.setVisibility(View.VISIBLE);
                    holder.merchantDistance.setVisibility(View.VISIBLE);
                    holder.merchantDistance.setText(df.format(results.get(position).getDistance()/1000)+"公里");
                }else if(results.get(position).getDistance()==0) {
                    holder.merchantDistance.setVisibility(View.GONE);
                    holder.pinDistance.setVisibility(View.GONE);
                }else{
                    holder.pinDistance.setVisibility(View.VISIBLE);
                    holder.merchantDistance.setVisibility(View.VISIBLE);
                    holder.merchantDistance.setText(((int)results.get(position).getDistance())+"米");
                }


            }



            return convertView;
        }
    }

    /**
     * Caches one row's views so getView can refill a recycled row without looking them up again.
     */
    private final class ViewHolder {
        private NetworkImageView merchantImg;
        private TextView merchantName, merchantSummary, merchantDate, merchantDistance;
        private ImageView pinDistance;
    }


}
