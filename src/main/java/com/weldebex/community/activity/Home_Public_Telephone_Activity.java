/*
 * Shows the current community's public telephone list in a list that supports pull-to-refresh and
 * load-more, fetched 20 entries per page. getBindData builds the request URL from the stored
 * current community id and the shared page counter, and bindData fetches and parses it. bindData
 * then posts a message whose code tells onHandleMessage whether to replace or append to results.
 * onRefresh resets page to 1 and onLoad advances it; a failed load-more moves it back. Tapping a
 * row opens the detail screen with that entry's fields, and the add icon opens the add screen, or
 * login when no user is set.
 */
package com.weldebex.community.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.serverModel.PublicTelephoneInfo;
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
 * 公共电话
 *
 */

public class Home_Public_Telephone_Activity extends baseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    private MyAdapter adapter;
    private AutoListView telephoneLists;
    private ImageView addTelephone; //公共电话添加
    private ArrayList<PublicTelephoneInfo> results = new ArrayList<PublicTelephoneInfo>();
    /**
     * The most recently built request URL, before decoding.
     */
    String listUrl = null;
    private static final int MESSAGE_REFRESH_LIST = 1; // 刷新页面
    private static final int MESSAGE_REFRESH_LIST_LOAD_MORE = 2; // 加载下一页
    /**
     * Posted for an empty reply or any failure, to end the loading states.
     */
    private static final int MESSAGE_REFRESH_LIST_N0_DATA = 3; // 返回的list为null
    /**
     * Reused for every screen this activity starts.
     */
    Intent intent=null;
    /**
     * 1-based page number shared by refresh, load-more and the error callbacks.
     */
    private int page=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_public_telephone);
        initView();
        addTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MainApplication app = (MainApplication) getApplicationContext();
                // Only checks that user info exists, not its id.
                if (app.userInfo != null) {
                    intent = new Intent(Home_Public_Telephone_Activity.this, Home_Public_Telephone_Add_Activity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(Home_Public_Telephone_Activity.this, LoginFragmentActivity.class);
                    startActivity(intent);
                }
            }
        });
        getBindData(MESSAGE_REFRESH_LIST);//获取当前小区的公共电话列表
    }


    private void initView() {
        addTelephone = (ImageView) findViewById(R.id.title_add);
        telephoneLists = (AutoListView) findViewById(R.id.telephone_list);
        adapter = new MyAdapter(Home_Public_Telephone_Activity.this);
        telephoneLists.setOnRefreshListener(this);
        telephoneLists.setOnLoadListener(this);
        telephoneLists.setAdapter(adapter);
        telephoneLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
                Bundle bundle=new Bundle();
                intent = new Intent(Home_Public_Telephone_Activity.this, Home_Public_Telephone_Detail_Activity.class);
                // The list position is one ahead of the results index here: position 1 maps to
                // results[0].
                bundle.putString("PhoneName", results.get(position - 1).getPhoneName().toString());
                bundle.putString("ContactName", results.get(position - 1).getContactName().toString());
                bundle.putString("PhoneNumber", results.get(position - 1).getPhoneNumber().toString());
                // Address and note go into the bundle only when non-empty, so the detail screen
                // gets no key for missing values.
                if (results.get(position - 1).getAddress() != null && results.get(position - 1).getAddress().length() > 0) {
                    bundle.putString("Address", results.get(position - 1).getAddress());
                }
                if (results.get(position - 1).getNote() != null && results.get(position - 1).getNote().length() > 0) {
                    bundle.putString("Note", results.get(position - 1).getNote());
                }
                bundle.putString("State", "1");
                bundle.putInt("PhoneId", results.get(position-1).getPhoneId());
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onHandleMessage(final Message msg) {
        super.onHandleMessage(msg);
        if (msg.what == MESSAGE_REFRESH_LIST) {
            // Refresh replaces the whole list with the first page.
            List<PublicTelephoneInfo> res = (List<PublicTelephoneInfo>) msg.obj;
            telephoneLists.onRefreshComplete();
            results.clear();

            // Only the server list is checked for null, since results is created with the field.
            if (results != null && res != null) {
                results.addAll(res);
            }
            refreshListData();
        }
        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            // Load-more appends the next page after the existing entries.
            List<PublicTelephoneInfo> res = (List<PublicTelephoneInfo>) msg.obj;
            telephoneLists.onLoadComplete(); // 刷新完成状态；
            if (res != null) {
                results.addAll(res);
            }

            refreshListData();

        }
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {

            telephoneLists.onLoadComplete(); // 刷新完成状态；
            telephoneLists.onRefreshComplete();
            // Ends both loading states and hides the footer.
            telephoneLists.HiddenFooter();
        }

    }

    private void refreshListData() {
        telephoneLists.setVisibility(View.GONE); // 先隐藏再刷新
        // Passes the new row count to the list before the adapter change.
        telephoneLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();

        telephoneLists.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        page=1;
        getBindData(MESSAGE_REFRESH_LIST);

    }

    @Override
    public void onLoad() {
        page++;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);

    }

    private void getBindData(final int messageWhat) {

        Settings setting = ServiceForSettings.getInstance(this).getCurrentCommunity();
        // The template gets community id, page and page size 20; page 3 asks for entries 41 to 60.
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_public_telephone),
                Integer.parseInt(setting.getSetting_value()), page, 20);
        try {
            // The built URL is URL-decoded before the request; if that fails, only the stack trace
            // is printed and no request is sent.
            bindData(URLDecoder.decode(listUrl, "utf-8"), messageWhat);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private void bindData(final String url, final int messageWhat) {

        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String backData) {
                Type listType = new TypeToken<ArrayList<PublicTelephoneInfo>>() {
                }.getType();
                List<PublicTelephoneInfo> res = new Gson().fromJson(backData, listType);


                // A null parse result is treated like an empty reply.
                if (res != null) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = messageWhat;
                    msg.obj = res;
                    mHandler.sendMessage(msg);

                } else {
                    mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
                }

            }

            @Override
            public void onReuqestError(VolleyError e) {
                Toast.makeText(Home_Public_Telephone_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                // Undoes the onLoad increment so the next load-more asks for the same page again:
                // failing on page 2 sets page back to 1, and the next onLoad requests 2 again.
                if (messageWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }

            @Override
            public void onReturnError(String status_code, String status_msg) {
                Toast.makeText(Home_Public_Telephone_Activity.this, status_msg, Toast.LENGTH_SHORT).show();
                // Same page rollback as the network error case, for an error status from the
                // server.
                if (messageWhat == MESSAGE_REFRESH_LIST_LOAD_MORE)
                    page--;
                mHandler.sendEmptyMessage(MESSAGE_REFRESH_LIST_N0_DATA);
            }
        });

    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        ViewHolder holder;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count follows results directly.
            return results.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // New rows are inflated only when there is no recycled view; the holder is kept in
                // the tag.
                convertView = mInflater.inflate(R.layout.main_home_telephone_list_item, null);
                holder = new ViewHolder();
                holder.telephoneTitleView = (TextView) convertView.findViewById(R.id.telephone_title);
                holder.telephoneView = (TextView) convertView.findViewById(R.id.telephone);
                holder.telephoneImageView = (ImageView) convertView.findViewById(R.id.telephone_image);
                convertView.setTag(holder);
                convertView.setBackgroundResource(R.drawable.list_selector);

            } else {
                holder = (ViewHolder) convertView.getTag();

            }

            holder.telephoneTitleView.setText(results.get(position).getPhoneName());
            holder.telephoneView.setText(results.get(position).getPhoneNumber());
            // The phone icon starts a call with a tel: URI, and only when the entry has a
            // non-empty number.
            holder.telephoneImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (results.get(position).getPhoneNumber() != null && results.get(position).getPhoneNumber().length() > 0) {
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + results.get(position).getPhoneNumber()));
                        startActivity(intent);
                    }

                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's title, number and call icon views.
     */
    private final class ViewHolder {
        private TextView telephoneTitleView;
        private TextView telephoneView;
        private ImageView telephoneImageView;
    }


}
