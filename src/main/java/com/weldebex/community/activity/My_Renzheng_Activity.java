/*
 * Runs a real-name verification screen for the current user: on creation it fetches the user's
 * verification records, and the first record's state sets the description text and, when that
 * state is 1, fills the fields and locks the form. The submit button checks that four fields are
 * non-empty, then sends a new application, refuses to resend, or sends an update keyed by the
 * record's verified id. Each submit reply, and each server-reported error, leads back to getData,
 * so resultsInfo and the screen follow the server. resultsInfo is the state shared between the
 * fetch callbacks and the click handler.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.serverModel.AuthenticationId;
import com.weldebex.community.serverModel.AuthenticationInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class My_Renzheng_Activity extends baseActivity {
    private EditText realName, mobile, idCard, address;
    private Button renZheng;
    private TextView tvDescribe;
    MainApplication app;
    private ArrayList<AuthenticationId> results = new ArrayList<AuthenticationId>();
    /**
     * Replaced as a whole on every successful fetch; Gson can yield null for an empty response
     * body, which is why each use checks for null before reading element 0.
     */
    private ArrayList<AuthenticationInfo> resultsInfo = new ArrayList<AuthenticationInfo>();
    String listUrl = null;
    String getListUrl = null;
    String updateListUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_renzheng);
        app = (MainApplication) getApplicationContext();
        initView();
        // Built once from the user id and reused for every later re-fetch, so app.userInfo must
        // already be set when this activity is created.
        getListUrl = getString(R.string.request_server_api)
                + String.format(getString(R.string.request_url_get_authentication),
                app.userInfo.getId());
        Log.e("aaaaaaaaaaaaaaaaaa", getListUrl);
        renZheng.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order and only the first empty field is reported; length counts
                // characters, so a field holding only spaces passes.
                if (realName.length() == 0) {
                    Toast.makeText(My_Renzheng_Activity.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
                } else if (mobile.length() == 0) {
                    Toast.makeText(My_Renzheng_Activity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else if (idCard.length() == 0) {
                    Toast.makeText(My_Renzheng_Activity.this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
                } else if (address.length() == 0) {
                    Toast.makeText(My_Renzheng_Activity.this, "请输入住址", Toast.LENGTH_SHORT).show();
                } else {
                    // The add URL is built on every valid click, even when the update branch is
                    // taken; the format placeholders are filled in order: user id, name, mobile,
                    // id card, address, auth code, with each typed value URL-encoded so spaces or
                    // symbols cannot break the query.
                    listUrl = getString(R.string.request_server_api)
                            + String.format(
                            getString(R.string.request_url_add_authentication),
                            app.userInfo.getId(), URLEncoder.encode(realName.getText().toString()),
                            URLEncoder.encode(mobile.getText().toString()),
                            URLEncoder.encode(idCard.getText().toString()),
                            URLEncoder.encode(address.getText().toString()), app.userInfo.getAuthCode());
                    // resultsInfo is filled asynchronously by getData, so a click before that
                    // reply arrives finds it empty and sends a new application instead of an
                    // update. Only the first record's state is consulted.
                    if (resultsInfo != null && !resultsInfo.isEmpty()) {
                        // States 0 and 1 both block sending; any other value, for example 2, falls
                        // through to the update request.
                        if (resultsInfo.get(0).getSTATE() == 0) {
                            Toast.makeText(My_Renzheng_Activity.this, "您已提交了实名认证申请，在获得审批前，不能再次提交。", Toast.LENGTH_SHORT).show();
                        } else if (resultsInfo.get(0).getSTATE() == 1) {
                            Toast.makeText(My_Renzheng_Activity.this, "您的实名认证申请已通过，不能再修改。", Toast.LENGTH_SHORT).show();
                        } else {
                            // Argument order here differs from the add URL, with the record's
                            // verified id first and the user id after the address, and it must
                            // match the placeholders in the update string resource.
                            updateListUrl = getString(R.string.request_server_api)
                                    + String.format(getString(R.string.request_url_update_authentication),
                                                                resultsInfo.get(0).getVerifiedId(),
                                                                URLEncoder.encode(realName.getText().toString()),
                                                                URLEncoder.encode(mobile.getText().toString()),
                                                                URLEncoder.encode(idCard.getText().toString()),
                                                                URLEncoder.encode(address.getText().toString()),
                                                                app.userInfo.getId(), app.userInfo.getAuthCode());
                            bindData(updateListUrl);
                        }
                    } else {
                        bindData(listUrl);
                    }
                }
            }
        });
        // Started after the listener is set; the reply arrives later on a callback, so the form is
        // usable before resultsInfo is known.
        getData(getListUrl);
    }

    private void initView() {
        tvDescribe = (TextView) findViewById(R.id.tv_renzheng);
        realName = (EditText) findViewById(R.id.my_renzheng_name);
        mobile = (EditText) findViewById(R.id.my_renzheng_mobile);
        idCard = (EditText) findViewById(R.id.my_renzheng_idnum);
        address = (EditText) findViewById(R.id.my_renzheng_address);
        renZheng = (Button) findViewById(R.id.bt_renzheng);
        // Forced visible on each creation; only a state-1 record from getData hides it again.
        renZheng.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the records and updates the description, and for state 1 the fields, from element 0
     * only; errors show a toast and leave resultsInfo unchanged.
     */
    private void getData(String url) {
        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<AuthenticationInfo>>() {
                }.getType();
                resultsInfo = new Gson().fromJson(response, listType);
                if (resultsInfo != null && !resultsInfo.isEmpty()) {
                    if (resultsInfo.get(0).getSTATE() == 0) {
                        tvDescribe.setText("您已提交了实名认证申请，在获得审批前，不能再次提交。");
                    } else if (resultsInfo.get(0).getSTATE() == 1) {
                        tvDescribe.setText("您的实名认证申请已通过，不能再修改。");
                        // Hiding the button and clearing focusability keeps an approved record
                        // read-only, so the click handler cannot run for it.
                        renZheng.setVisibility(View.GONE);
                        realName.setText(resultsInfo.get(0).getRealName());
                        mobile.setText(resultsInfo.get(0).getMobile());
                        idCard.setText(resultsInfo.get(0).getIdCard());
                        address.setText(resultsInfo.get(0).getAddress());
                        realName.setFocusable(false);
                        mobile.setFocusable(false);
                        idCard.setFocusable(false);
                        address.setFocusable(false);
                    } else {
                        // For any state other than 0 or 1 the server's rejection reason is shown,
                        // and the form stays editable so an update can be sent.
                        tvDescribe.setText(resultsInfo.get(0).getRejectiveReason());
                    }
                } else {
                    // No record yet, so the next valid click sends a new application.
                    tvDescribe.setText("申请实名认证后您所有的发帖后会显示 V 标记，增加您的可信度。");
                }
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Renzheng_Activity.this, "服务器响应错误，请重试!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(My_Renzheng_Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends an add or update request and then re-fetches; after a successful add, for example, the
     * new record normally comes back with state 0 and later clicks are refused.
     */
    private void bindData(String url) {
        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Log.e("responseres", response);
                // Re-fetch so resultsInfo reflects the record just written rather than the state
                // read before the click.
                getData(getListUrl);
            }

            @Override
            public void onReturnError(String status, String message) {
                Log.e("status", status);
                Log.e("message", message);
                // A server-reported error also triggers a re-fetch. A transport error only
                // shows a toast, and the last known state stays in effect.
                getData(getListUrl);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Renzheng_Activity.this, "服务器响应错误，请重试!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
