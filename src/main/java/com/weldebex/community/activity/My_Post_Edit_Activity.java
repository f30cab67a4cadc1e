/*
 * Edits an existing post, reusing the send-post layout with the post-class selector hidden.
 * onCreate reads the PostsId extra and requests the post's detail. The detail arrives as a JSON
 * array, which is parsed into results; the first entry fills the title and content fields. Save
 * checks that neither field is empty, then builds the edit URL from the encoded text, the device's
 * Wi-Fi IPv4 address, the user id and the auth code. The screen finishes when the server accepts
 * the edit.
 */
package com.weldebex.community.activity;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.serverModel.CommunityInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class My_Post_Edit_Activity extends baseActivity {
    private String Port;
    private String IP;
    int PostsId;
    MainApplication app;
    private Button publish;
    private EditText title;
    private EditText content;
    private RelativeLayout postClass;
    String listUrl=null;
    private TextView titleName;
    /**
     * This list starts empty and is replaced by the parsed detail response; setValues reads only
     * its first element.
     */
    private ArrayList<CommunityInfo> results = new ArrayList<CommunityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_send_post);
        // The starting intent must carry extras. A missing "PostsId" key yields 0.
        PostsId=getIntent().getExtras().getInt("PostsId");
        app=(MainApplication)getApplicationContext();
        initView();
        titleName.setText("编辑帖子");
        publish.setText("保存");
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(title.length()==0){
                    Toast.makeText(My_Post_Edit_Activity.this, "请输入标题", Toast.LENGTH_SHORT).show();
                    return;
                }else if(content.length()==0){
                    Toast.makeText(My_Post_Edit_Activity.this, "请输入帖子内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The IP is read again at each save, so it reflects the connection at that moment.
                IP= getIp();
                listUrl = getString(R.string.request_server_api)
                        + String.format(getString(R.string.request_url_edit_post), PostsId, URLEncoder.encode(title.getText().toString()), URLEncoder.encode(content.getText().toString()), IP, "", app.userInfo.getId(),app.userInfo.getAuthCode());
                     
                bindData(listUrl);
            }
        });
        // The detail request runs asynchronously. If the user saves before it returns, whatever
        // has been typed is sent.
        bindDataSet(getString(R.string.request_server_api)
                + String.format(
                        getString(R.string.request_url_detail_post), PostsId));
        
    }

    private void initView() {
        titleName=(TextView)findViewById(R.id.title_name);
        publish= (Button)findViewById(R.id.title_publish);
        title = (EditText)findViewById(R.id.postTitle);
        content = (EditText)findViewById(R.id.post_content);
        postClass = (RelativeLayout)findViewById(R.id.post_classId);
        postClass.setVisibility(View.GONE);

    }
    private void bindData(String Url) {
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {

            @Override
            public void onSuccess(String response) {
                Toast.makeText(My_Post_Edit_Activity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Post_Edit_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReturnError(String status, String message) {
             Toast.makeText(My_Post_Edit_Activity.this, message, Toast.LENGTH_SHORT).show();
            }

        });
    }
    private void bindDataSet(String Url) {
        new ServerRequestGetList(Url,

        new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds an
                // ArrayList<CommunityInfo>. This requires the response to be a JSON array.
                Type listType = new TypeToken<ArrayList<CommunityInfo>>() {}.getType();
                results = new Gson().fromJson(response,
                        listType);

                 
            setValues();
            }

            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Post_Edit_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(My_Post_Edit_Activity.this, message, Toast.LENGTH_SHORT).show();
            }

        });
    }
    private void setValues()
    {
        // Only the first element is used. An empty array (no such post) leaves the form empty.
        if (results == null || results.isEmpty()) {
            return;
        }
        title.setText(results.get(0).getPostsTitle());
        content.setText(results.get(0).getContent());
    }
    private String getIp() {
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // Wi-Fi is never switched on for the user: without a Wi-Fi address (off, or 0 when not
        // connected) the IP is sent empty, not as 0.0.0.0.
        if (!wm.isWifiEnabled()) {
            return "";
        }
        WifiInfo wi = wm.getConnectionInfo();

        int ipAdd = wi.getIpAddress();
        return ipAdd == 0 ? "" : intToIp(ipAdd);
    }

    /**
     * WifiInfo gives the address with the first octet in the lowest byte, so the bytes are read
     * from low to high. For example, 0x0101A8C0 becomes 192.168.1.1. Masking with 0xFF after each
     * shift removes the sign bits that >> copies when the top byte is 128 or more.
     */
    private String intToIp(int ipAddress) {
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
                + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);
    }
}
