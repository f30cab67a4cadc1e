/*
 * Shows the signed-in user's merchants and opens screens for editing, comments and promotions of
 * the merchant currently selected. Each onResume with a user id above 0 reloads the list. Gson
 * parses the reply into MyMerchantInfo objects, and their names go into myMerchantList for the
 * chooser dialog. The list then goes through mHandler to onHandleMessage, which replaces results
 * and selects the first entry. The selection lives in curentMerchantId, where 0 means none, and
 * the edit, comment and promotion buttons refuse to act while it is 0.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.MyMerchantInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class My_Merchant_Activity extends baseActivity implements View.OnClickListener {

    private final static String TAG = "My_Merchant_Activity";
    /**
     * Message codes for a loaded list and for a failed load, both handled in onHandleMessage.
     */
    private static final int MSG_FINISH_GET_DATA = 1;
    private static final int MESSAGE_FINISH_GET_N0_DATA = 99;
    private LinearLayout lvData;
    private LinearLayout lvNoData;

    MainApplication app;
    NetworkImageView cur_merchant_logo;
    List<MyMerchantInfo> results = new ArrayList<MyMerchantInfo>();
    /**
     * Id of the selected merchant; 0 means nothing is selected. It is set by selectMerchant and
     * reset by a failed load.
     */
    int curentMerchantId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_merchant);
        initView();
    }

    /**
     * Reloading on every resume means a merchant added in My_Merchant_Basic_Info_Activity shows up
     * when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        app = (MainApplication) getApplicationContext();
        if (app.userInfo != null && app.userInfo.getId() > 0) {
            getdata();
        } else {
            Toast.makeText(this, "还未登录，请先登录", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_FINISH_GET_DATA:
                // The object is the list that getdata's onSuccess parsed from the response.
                List<MyMerchantInfo> res = (List<MyMerchantInfo>) msg.obj;
                if (res.size() > 0) {
                    results.clear();
                    results.addAll(res);
                    // After every reload the first merchant becomes the selection, replacing any
                    // earlier choice.
                    selectMerchant(0);
                } else {
                    Toast.makeText(My_Merchant_Activity.this, "无法获取商户信息", Toast.LENGTH_SHORT).show();
                }
                break;
            case MESSAGE_FINISH_GET_N0_DATA:
                // A server or network error clears only the selection. results and myMerchantList
                // keep their old contents.
                curentMerchantId = 0;
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_mamager_merchant:
                chooseMerchant();
                break;
            case R.id.my_merchant_add_merchant:
                Intent intent = new Intent(My_Merchant_Activity.this, My_Merchant_Basic_Info_Activity.class);
                startActivity(intent);
                break;
            case R.id.my_merchant_edit_basic_info:
                if (curentMerchantId == 0) {
                    Toast.makeText(My_Merchant_Activity.this, "请先选择商户", Toast.LENGTH_SHORT).show();
                } else {
                    if (results.size() > 0) {
                        Intent intent1 = new Intent(My_Merchant_Activity.this, My_Merchant_Basic_Info_Activity.class);
                        // Finds the selected merchant by id and passes its fields under these
                        // exact keys. The "" + prefix turns a null field into the text "null".
                        for (int i = 0; i < results.size(); i++) {
                            if (results.get(i).getMerchantId() == curentMerchantId) {
                                intent1.putExtra("merchantId", curentMerchantId);
                                intent1.putExtra("merchantName", "" + results.get(i).MerchantName);
                                intent1.putExtra("merchantAddress", "" + results.get(i).MerchantAddress);
                                intent1.putExtra("merchantPhone", "" + results.get(i).MerchatPhone);
                                intent1.putExtra("merchantSummary", "" + results.get(i).MerchatDescription);
                                intent1.putExtra("mershantLogo", "" + results.get(i).LogoUrl);
                                intent1.putExtra("longitude", "" + results.get(i).Longitude);
                                intent1.putExtra("latitude", "" + results.get(i).Latitude);
                                startActivity(intent1);
                                break;
                            }
                        }
                    }

                }
                break;
            case R.id.my_merchant_manage_comment:
                if (curentMerchantId == 0) {
                    Toast.makeText(My_Merchant_Activity.this, "请先选择商户", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent1 = new Intent(My_Merchant_Activity.this, My_Merchant_Comment_Activity.class);
                    intent1.putExtra("merchantId", curentMerchantId);
                    startActivity(intent1);
                }

                break;
            case R.id.my_merchant_manage_sales_promotion:
                if (curentMerchantId == 0) {
                    Toast.makeText(My_Merchant_Activity.this, "请先选择商户", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent1 = new Intent(My_Merchant_Activity.this, My_Merchant_Sales_Promotion_Activity.class);
                    intent1.putExtra("merchantId", curentMerchantId);
                    startActivity(intent1);
                }
                break;
        }
    }

    private void initView() {
        lvData = (LinearLayout) findViewById(R.id.my_merchant_data);
        lvNoData = (LinearLayout) findViewById(R.id.my_merchant_nodata);
        cur_merchant_logo = (NetworkImageView) findViewById(R.id.my_merchant_cur_merchant_logo);
        cur_merchant_logo.setImageUrl(getString(R.string.request_server_api), ImageCacheManager.getInstance().getImageLoader());
        findViewById(R.id.my_mamager_merchant).setOnClickListener(this);
        findViewById(R.id.my_merchant_add_merchant).setOnClickListener(this);
        findViewById(R.id.my_merchant_edit_basic_info).setOnClickListener(this);
        findViewById(R.id.my_merchant_manage_comment).setOnClickListener(this);
        findViewById(R.id.my_merchant_manage_sales_promotion).setOnClickListener(this);
    }

    private void getdata() {

        // Formats the list URL with the user id followed by 1 and 1000.
        String reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_my_list), app.userInfo.getId(), 1, 1000);
        Log.e(TAG, reqUrl);
        new ServerRequestGetList(reqUrl,
                new ServerRequestGetList.BDListListener() {

                    @Override
                    public void onSuccess(String response) {
                        Log.e(TAG, response);
                        Type listType = new TypeToken<ArrayList<MyMerchantInfo>>() {
                        }.getType();

                        // Gson returns null for an empty body; that case shows the no-data layout
                        // and sends no message.
                        List<MyMerchantInfo> res = new Gson().fromJson(response, listType);
                        if (res != null) {
                            lvData.setVisibility(View.VISIBLE);
                            lvNoData.setVisibility(View.GONE);
                            // myMerchantList is filled here, while results is replaced later in
                            // onHandleMessage. Both follow the response order, so dialog indices
                            // match indices in results.
                            if (myMerchantList != null) {
                                myMerchantList.clear();
                            }
                            for (int i = 0; i < res.size(); i++) {
                                myMerchantList.add(res.get(i).getMerchantName());
                            }
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_FINISH_GET_DATA;
                            msg.obj = res;
                            mHandler.sendMessage(msg);
                        } else {
                            lvData.setVisibility(View.GONE);
                            lvNoData.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onReturnError(String status, String message) {
                        Toast.makeText(My_Merchant_Activity.this,
                                "获取资讯信息失败!" + message, Toast.LENGTH_SHORT).show();

                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_FINISH_GET_N0_DATA;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onReuqestError(VolleyError error) {
                        Toast.makeText(My_Merchant_Activity.this, "获取资讯信息失败!", Toast.LENGTH_SHORT).show();
                        // Both error paths send the same code, so onHandleMessage treats server
                        // and network failures alike.
                        mHandler.sendEmptyMessage(MESSAGE_FINISH_GET_N0_DATA);
                    }
                });

    }

    private List<String> myMerchantList = new ArrayList<String>();

    /**
     * The dialog lists the names in myMerchantList, and the tapped index goes straight to
     * selectMerchant as an index into results. An empty list gives a dialog with no items.
     */
    public void chooseMerchant() {

        String[] items = myMerchantList.toArray(new String[myMerchantList.size()]);

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("请选择商户");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectMerchant(which);

            }
        });
        builder.create().show();
    }

    /**
     * which must be below results.size(). A non-empty LogoUrl is loaded as the logo. Otherwise the
     * default drawable is set as both placeholder and error image before the URL is set.
     */
    private void selectMerchant(int which) {
        if (results.get(which).LogoUrl != null && results.get(which).LogoUrl.length() > 0) {
            cur_merchant_logo.setImageUrl(results.get(which).LogoUrl, ImageCacheManager.getInstance().getImageLoader());
        } else {
            cur_merchant_logo.setDefaultImageResId(R.drawable.defalut);
            cur_merchant_logo.setErrorImageResId(R.drawable.defalut);
            cur_merchant_logo.setImageUrl(getString(R.string.request_server_api), ImageCacheManager.getInstance().getImageLoader());
        }
        curentMerchantId = results.get(which).getMerchantId();
    }

}
