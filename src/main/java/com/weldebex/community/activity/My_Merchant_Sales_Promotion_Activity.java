/*
 * Shows one merchant's sales promotions in a list that can pull to refresh and load more. Pages
 * come from the server as JSON and are parsed with Gson. Each request's callbacks post a message
 * to mHandler, and onHandleMessage then replaces or extends the shared results list and redraws
 * through the adapter. Each row's dropdown opens a single shared popup. Its edit and delete
 * buttons act on the row stored in mpos, and a confirmed delete sends a request and reloads the
 * first page when it succeeds.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.SalesPromotionInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class My_Merchant_Sales_Promotion_Activity extends baseActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    static final String TAG = "My_Merchant_Sales_Promotion_Activity";

    private MyAdapter adapter;
    private ImageView add;
    private Button btnEdit, btnDelete;
    private AutoListView saleLists;
    /**
     * Backs the adapter, so adapter positions are indexes into this list. A refresh replaces its
     * contents, a load-more appends to it, and the edit and delete buttons read it through mpos.
     */
    private ArrayList<SalesPromotionInfo> results = new ArrayList<SalesPromotionInfo>();
    String listUrl = null;
    Intent intent = null;
    private PopupWindow popupwindow;

    /**
     * These codes travel as Message.what. Code 1 replaces the list, code 2 appends to it, and code
     * 3 only ends the spinners, whether the cause was no data, a server error or a failed request.
     */
    private final static int MESSAGE_REFRESH_LIST = 1;
    private final static int MESSAGE_REFRESH_LIST_LOAD_MORE = 2;
    private final static int MESSAGE_REFRESH_LIST_N0_DATA = 3;
    /**
     * Page number sent in the list URL, counted from 1, with a fixed page size of 20.
     */
    private int page = 1;

    /**
     * Read from the launching intent, and 0 when the extra is absent. It fills the list URL and is
     * passed on to the add screen.
     */
    int curmerchantId = 0;
    /**
     * Position of the row whose dropdown was tapped last. The popup's buttons read this field
     * instead of the position passed to initPopupWindowView, which keeps them right when one popup
     * serves every row.
     */
    int mpos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_merchant_sales_promotion);

        curmerchantId = getIntent().getIntExtra("merchantId", 0);

        initView();
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(My_Merchant_Sales_Promotion_Activity.this, My_Add_Sales_Promotion_Activity.class);
                intent.putExtra("merchantId", curmerchantId);
                // The flag is sent as a String. The edit button opens the same screen with "false"
                // and the promotion's fields.
                intent.putExtra("isAddSales", "true");
                startActivity(intent);
            }
        });
    }

    private void initView() {
        add = (ImageView) findViewById(R.id.title_add);
        saleLists = (AutoListView) findViewById(R.id.sales_list);
        adapter = new MyAdapter(My_Merchant_Sales_Promotion_Activity.this);
        saleLists.setOnRefreshListener(this);
        saleLists.setOnLoadListener(this);
        saleLists.setAdapter(adapter);
        saleLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(My_Merchant_Sales_Promotion_Activity.this, My_See_Sales_Promotion_Activity.class);
                // List positions here run one ahead of results, so a tap at position 1 reads
                // results.get(0).
                intent.putExtra("salesPhoto", results.get(position - 1).getImageURL());
                intent.putExtra("salesTitle", results.get(position - 1).getGroupPurName());
                intent.putExtra("salesContent", results.get(position - 1).getGroupPurDes());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reloads on every return to the screen, so changes made in the add or edit screens
        // show up. It starts again from the first page, as the reply replaces the list.
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);

        if (msg.what == MESSAGE_REFRESH_LIST) {
            @SuppressWarnings("unchecked")
            List<SalesPromotionInfo> res = (List<SalesPromotionInfo>) msg.obj;
            saleLists.onRefreshComplete();
            // Clearing first makes a refresh replace the list. If res is null the list ends up
            // empty.
            results.clear();

            if (results != null && res != null)
                results.addAll(res);
            refreshListData();
        }

        if (msg.what == MESSAGE_REFRESH_LIST_LOAD_MORE) {
            @SuppressWarnings("unchecked")
            List<SalesPromotionInfo> res = (List<SalesPromotionInfo>) msg.obj;
            saleLists.onLoadComplete();

            // Load-more results go on the end, after the rows already shown.
            if (res != null)
                results.addAll(res);
            refreshListData();
        }

        // Server errors and request failures also end here. This finishes the refresh and load
        // spinners and hides the footer without touching results.
        if (msg.what == MESSAGE_REFRESH_LIST_N0_DATA) {
            saleLists.onLoadComplete();
            saleLists.onRefreshComplete();
            saleLists.HiddenFooter();
            refreshListData();
        }
    }

    /**
     * Called after every message kind. It passes the current result count to the list, notifies
     * the adapter and toggles visibility around the update.
     */
    private void refreshListData() {
        saleLists.setVisibility(View.GONE);
        saleLists.setResultSize(results.size());
        adapter.notifyDataSetChanged();
        saleLists.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        page = 1;
        getBindData(MESSAGE_REFRESH_LIST);
    }

    @Override
    public void onLoad() {
        // The page number advances before the request, and steps back if the request fails.
        // onRefresh resets it to 1.
        page = page + 1;
        getBindData(MESSAGE_REFRESH_LIST_LOAD_MORE);
    }

    private void getBindData(int msg) {
        // The format string gets the merchant id, the page and the page size. For example,
        // merchant 7 on page 2 fills it with 7, 2 and 20. The whole URL is then URL-decoded as
        // UTF-8 before the request is made.
        listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_sales_promotion_list), curmerchantId, page, 20);

        try {
            bindData(URLDecoder.decode(listUrl, "utf-8"), msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The success and failure paths all end in a handler message, never in direct list changes.
     * msgWhat decides whether a good reply replaces or extends the list.
     */
    private void bindData(String Url, final int msgWhat) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG, response);
                Type listType = new TypeToken<ArrayList<SalesPromotionInfo>>() {}.getType();
                // A JSON null reply parses to null and is routed to the no-data message. An empty
                // array parses to an empty list and goes through msgWhat, so on a refresh it
                // clears the list.
                List<SalesPromotionInfo> res = new Gson().fromJson(response, listType);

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
                Toast.makeText(My_Merchant_Sales_Promotion_Activity.this, "数据不存在，请浏览其它信息！", Toast.LENGTH_SHORT).show();
                // Only a failed load-more steps the page back, which undoes the increment in
                // onLoad. A refresh has already set page to 1.
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                if (msgWhat == MESSAGE_REFRESH_LIST_LOAD_MORE) {
                    page--;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = MESSAGE_REFRESH_LIST_N0_DATA;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Holds one row's child views, stored with setTag so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        private ImageView dropdown;
        private NetworkImageView salesPhotoView;
        private TextView salesTimeView;
        private TextView salesTitleView;
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;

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
            // Returns the position itself, not the promotion. The row code reads results directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view to reuse. The ViewHolder is
            // created and attached to that row at the same time.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_sales_promotion_list_item, null);
                holder = new ViewHolder();

                holder.salesPhotoView = (NetworkImageView) convertView.findViewById(R.id.my_sales_photo);
                holder.salesTitleView = (TextView) convertView.findViewById(R.id.my_sales_title);
                holder.salesTimeView = (TextView) convertView.findViewById(R.id.my_sales_time);
                holder.dropdown = (ImageView) convertView.findViewById(R.id.dropdown);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // When the promotion has no image URL, the server base URL string is used as the image
            // URL instead.
            if (results.get(position).getImageURL() != null && results.get(position).getImageURL().length() > 0)
                holder.salesPhotoView.setImageUrl(results.get(position).getImageURL(), ImageCacheManager.getInstance().getImageLoader());
            else
                holder.salesPhotoView.setImageUrl(getString(R.string.request_server_api), ImageCacheManager.getInstance().getImageLoader());
            holder.salesTitleView.setText(results.get(position).getGroupPurName());
            // The date string must be at least 16 characters long. For a value shaped like
            // yyyy-MM-dd?HH:mm:ss, this keeps yyyy-MM-dd and HH:mm, joins them with a space, and
            // drops the character at index 10 and the seconds.
            holder.salesTimeView.setText(results.get(position).getCreatedDate().substring(0, 10) + " " + results.get(position).getCreatedDate().substring(11, 16));
            holder.dropdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mpos is updated on every tap, including a tap that only closes the popup.
                    mpos = position;
                    // The popup is built lazily on the first tap and then reused. A tap on a shown
                    // popup dismisses it, and a tap on a hidden one shows it again under the
                    // tapped dropdown, shifted left by 360 pixels less than the anchor's width and
                    // down by 20.
                    if (popupwindow == null) {
                        initPopupWindowView(mpos);
                        popupwindow.showAsDropDown(view, view.getWidth() - 360, 20);
                    } else if (popupwindow != null && popupwindow.isShowing()) {
                        popupwindow.dismiss();
                    } else {
                        popupwindow.showAsDropDown(view, view.getWidth() - 360, 20);
                    }
                }
            });

            return convertView;
        }

        ViewHolder holder;
    }

    public void initPopupWindowView(final int position) {
        // Inflates the popup content and builds a new popup, replacing any earlier one held in
        // popupwindow.
        View customView = getLayoutInflater().inflate(R.layout.my_post_edit, null, false);

        // 创建PopupWindow实例
        popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupwindow.setContentView(customView);
        popupwindow.setOutsideTouchable(true);
        // Being focusable and outside-touchable lets a touch outside the popup close it.
        popupwindow.setFocusable(true);
        popupwindow.setAnimationStyle(R.style.AnimationFade);

        // Setting popupwindow to null here sends the next dropdown tap through the creation
        // branch. Returning false leaves the touch unconsumed.
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });

        btnEdit = (Button) customView.findViewById(R.id.bt_post_see);
        btnDelete = (Button) customView.findViewById(R.id.bt_post_edit);

        // The ids are reused from the post layout.
        btnEdit.setText("编辑促销");
        btnDelete.setText("删除促销");

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(My_Merchant_Sales_Promotion_Activity.this, My_Add_Sales_Promotion_Activity.class);
                intent.putExtra("groupPurchaseId", results.get(mpos).getGroupPurchaseId());
                intent.putExtra("isAddSales", "false");
                intent.putExtra("salesPhoto", results.get(mpos).getImageURL());
                intent.putExtra("salesTitle", results.get(mpos).getGroupPurName());
                intent.putExtra("salesContent", results.get(mpos).getGroupPurDes());
                startActivity(intent);
                // This only dismisses the popup and keeps the instance, so the next dropdown tap
                // shows the same popup again.
                popupwindow.dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion needs the user to confirm first, and the cancel button has no listener,
                // so it just closes the dialog.
                Dialog alertDialog = new AlertDialog.Builder(My_Merchant_Sales_Promotion_Activity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("删除后促销信息将不再显示在客户端，确定删除？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The application object holds the signed-in user. That user's id and auth
                        // code go into the delete URL with the promotion's id.
                        MainApplication app = (MainApplication)getApplicationContext();
                        // the popup is reused across rows, so the row last tapped is in mpos
                        String delUrl=getString(R.string.request_server_api)+String.format(getString(R.string.request_url_delete_promotion),results.get(mpos).getGroupPurchaseId(), app.userInfo.getId(),app.userInfo.getAuthCode());

                        bindDataDelete(delUrl);
                    }
                }).setNegativeButton("取消", null).show();

                alertDialog.show();
            }
        });
    }

    /**
     * On success the list reloads its first page from the server instead of removing the row
     * locally. Request failures are ignored silently.
     */
    private void bindDataDelete(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                page = 1;
                getBindData(MESSAGE_REFRESH_LIST);
                Toast.makeText(My_Merchant_Sales_Promotion_Activity.this, "删除成功！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReturnError(String status, String message) {
                // Shows the server's own message when the delete is rejected. The list is left
                // unchanged in that case.
                Toast.makeText(My_Merchant_Sales_Promotion_Activity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReuqestError(VolleyError error) {
            }
        });
    }
}
