/*
 * A settings screen whose rows clear local data, check for an app update, or open bundled HTML
 * pages in Web_Activity. Each row's click goes through the one onClick switch by view id. The
 * update check fetches version data from the server and compares it with the installed
 * versionName. Any difference hands the returned download URL to UpdateManager, and a match shows
 * a toast.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.utility.DataCleanManager;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.utility.UpdateManager;
import com.weldebex.community.widget.SlideSwitch;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Setting_Activity extends baseActivity implements View.OnClickListener{
    SlideSwitch wiperSwitch;
    Intent intent;
    /**
     * Set from the server response on each check, before UpdateManager receives it.
     */
    String updateUrl = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_setting);
        initView();
    }

    private void initView(){
        wiperSwitch = (SlideSwitch)findViewById(R.id.wiperSwitch1);
        // The switch always starts off when the screen opens.
        wiperSwitch.setStatus(false);
        wiperSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
            @Override
            public void onSwitchChanged(SlideSwitch slideSwitch, int status) {
            }
        });
        findViewById(R.id.relative_my_set_cache).setOnClickListener(this);
        findViewById(R.id.relative_my_set_check).setOnClickListener(this);
        findViewById(R.id.relative_my_set_about_us).setOnClickListener(this);
        findViewById(R.id.relative_my_set_mianzeshengming).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.relative_my_set_cache:
                // Removes internal and external cache, shared preferences and app files together,
                // so saved preferences are lost as well as cached data.
                DataCleanManager.cleanInternalCache(this);
                DataCleanManager.cleanExternalCache(this);
                DataCleanManager.cleanSharedPreference(this);
                DataCleanManager.cleanFiles(this);
                Toast.makeText(this , "缓存已被清除！" , Toast.LENGTH_SHORT).show();
                break;
            case R.id.relative_my_set_check:

                checkUpdate();
                break;
            case R.id.relative_my_set_about_us:
                intent = new Intent(this , Web_Activity.class) ;
                // Both info pages load local asset files, so they open without network access.
                intent.putExtra("url" , "file:///android_asset/aboutus.html");
                intent.putExtra("title" , "关于我们");
                startActivity(intent);
                break;
            case R.id.relative_my_set_mianzeshengming:
                intent = new Intent(this , Web_Activity.class) ;
                intent.putExtra("url" , "file:///android_asset/disclaimer.html");
                intent.putExtra("title" , "免责声明");
                startActivity(intent);
                break;
        }
    }

    /**
     * The response text may carry a prefix before its JSON. Everything before the first brace is
     * dropped. When there is no brace, indexOf gives -1, and Math.max makes it 0, so the whole
     * text is parsed. That parse then throws, and the failure toast appears.
     */
    private void checkUpdate(){
        String url = getString(R.string.request_server_api) + getString(R.string.request_url_check_version);
        new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String responseString) {
                String response = null;
                Log.e("99999999999999999999999" , responseString);
                try {
                    int  jsonStart = responseString.indexOf("{");
                    response = responseString.substring(Math.max(jsonStart, 0));
                    JSONObject obj = new JSONObject(response);
                    // Both values are taken as strings through concatenation, so a numeric field
                    // such as 2 compares as "2".
                    String versionFormServer = obj.get("VersionNumber") + "";
                    updateUrl = obj.get("Url") + "";
                    // 获取包管理器
                    PackageManager manager = getPackageManager();
                    PackageInfo info = null;
                    String appVersion;
                    try {
                        // 获取本应用程序的包信息
                        info = manager.getPackageInfo(getPackageName(), 0);
                        appVersion = info.versionName;
                        // Plain string inequality, not an ordering. Any mismatch, including a
                        // server version older than the installed one, starts the update dialog.
                        // For example, installed "1.2" and server "1.1" still differ, so the
                        // dialog is offered.
                        if (!appVersion.equals(versionFormServer)) {
                            UpdateManager updateManager = new UpdateManager(My_Setting_Activity.this);
                            updateManager.checkUpdateInfo(updateUrl);
                        } else {
                            Toast.makeText(My_Setting_Activity.this, "当前版本" + appVersion + "已是最新", Toast.LENGTH_SHORT).show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Looking up this app's own package name is expected to succeed. If it
                        // fails, only a stack trace is printed and no toast appears.
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(My_Setting_Activity.this, "检查更新失败，请重试!", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(My_Setting_Activity.this , message , Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onReuqestError(VolleyError error) {
                Toast.makeText(My_Setting_Activity.this, "检查更新失败，请重试!", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
