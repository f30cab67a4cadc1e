/*
 * Lets the user write and publish a forum post. onCreate asks the server for the post classes:
 * getPostClass parses the JSON into results and copies each class name into strs. choosePostClass
 * shows those names in a dialog, and the chosen index selects both the shown text and classID from
 * results. The publish button checks the class, title and content in that order, then builds a
 * send URL and passes it to bindData. That URL holds the current community's id, classID, the
 * encoded title and content, the Wi-Fi IP, an empty field and the user's id and auth code. A
 * successful send closes the screen.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.serverModel.PostClassInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Forum_Send_Post_Activity extends baseActivity {
    private Button publish;
    private TextView postClass;
    private EditText title, content;
    MainApplication app;

    /**
     * listPostUrl fetches the class list; listUrl is rebuilt on every publish tap.
     */
    String listUrl = null, listPostUrl = null;

    /**
     * results and strs are kept in the same order, so index i in the dialog is entry i in results.
     */
    private ArrayList<PostClassInfo> results = new ArrayList<PostClassInfo>();
    private List<String> strs = new ArrayList<String>();

    /**
     * Set only together with the postClass text in choosePostClass; the publish check tests that
     * text rather than this field.
     */
    int classID;
    private String IP, Port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_send_post);
        app = (MainApplication) getApplicationContext();
        initView();

        listPostUrl = getString(R.string.request_server_api)
                + getString(R.string.request_url_post_class);
        getPostClass(listPostUrl);

        publish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first empty field in the order class, title, content decides which toast is
                // shown, and nothing is sent until all three have text.
                if (postClass.length() == 0) {
                    Toast.makeText(Forum_Send_Post_Activity.this,
                            "请选择帖子分类", Toast.LENGTH_SHORT).show();
                } else if (title.length() == 0) {
                    Toast.makeText(Forum_Send_Post_Activity.this, "请输入标题",
                            Toast.LENGTH_SHORT).show();
                } else if (content.length() == 0) {
                    Toast.makeText(Forum_Send_Post_Activity.this, "请输入帖子内容",
                            Toast.LENGTH_SHORT).show();
                } else {

                    // The community setting value is parsed as an int for the URL; a non-numeric
                    // value makes Integer.parseInt throw NumberFormatException.
                    Settings st = ServiceForSettings.getInstance(
                            Forum_Send_Post_Activity.this).getCurrentCommunity();

                    // getIp returns an empty string when Wi-Fi is off or has no address, so the
                    // URL then carries an empty IP.
                    IP = getIp();
                    // The one-argument URLEncoder.encode uses the platform default charset to
                    // encode the title and content.
                    listUrl = getString(R.string.request_server_api)
                            + String.format(getString(R.string.request_url_send_post), Integer.parseInt(st.getSetting_value()),
                            classID, URLEncoder.encode(title.getText().toString()),
                            URLEncoder.encode(content.getText().toString()),
                            IP, "",
                            app.userInfo.getId(), app.userInfo.getAuthCode());

                    bindData(listUrl);

                }

            }
        });


    }

    private void initView() {

        publish = (Button) findViewById(R.id.title_publish);
        title = (EditText) findViewById(R.id.postTitle);
        content = (EditText) findViewById(R.id.post_content);
        postClass = (TextView) findViewById(R.id.forum_post_class);

    }

    private void getPostClass(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                Type listType = new TypeToken<ArrayList<PostClassInfo>>() {
                }.getType();
                // Each class name is appended at the same index as its entry in results, which
                // choosePostClass relies on when it maps a pick back to an id.
                results = new Gson().fromJson(response, listType);
                for (int i = 0; i < results.size(); i++) {
                    strs.add(results.get(i).getClassName());
                }

            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Forum_Send_Post_Activity.this, message,
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(Forum_Send_Post_Activity.this, "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void bindData(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                Toast.makeText(Forum_Send_Post_Activity.this, "发表成功！",
                        Toast.LENGTH_SHORT).show();
                // The screen closes only on success; after an error it stays open with the typed
                // text, so the user can tap publish again.
                finish();
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Forum_Send_Post_Activity.this, message,
                        Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(Forum_Send_Post_Activity.this, "网络异常，请稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 获取ip地址
    private String getIp() {
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // 检查wifi是否开启: 没有开启时不替用户打开, 没有wifi地址, IP留空
        if (!wm.isWifiEnabled()) {
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();
        // 获取32位整型IP地址
        int ipAdd = wi.getIpAddress();
        // 把整型地址转换成“*.*.*.*”地址; 0 是wifi没有地址(未连上), 留空而不是 0.0.0.0
        return ipAdd == 0 ? "" : intToIp(ipAdd);
    }

    private String intToIp(int address) {
        return (address & 0xff) + "." + (address >> 8 & 0xff) + "."
                + (address >> 16 & 0xff) + "." + (address >> 24 & 0xff);
    }

    /**
     * Builds the items from strs each time it opens, so before the class list has arrived the
     * dialog has no entries.
     */
    public void choosePostClass(View v) {

        final String[] items = strs.toArray(new String[strs.size()]);

        Dialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("请选择帖子分类")
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        postClass.setText(items[which]);
                        // which is the row index in items, and because strs and results share
                        // order it picks the matching class id.
                        classID = results.get(which).getId();

                    }

                }).create();
        alertDialog.show();

    }
}
