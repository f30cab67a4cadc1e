/*
 * Runs a web-based QQ login inside a WebView and returns the resulting openId and access token to
 * the caller as an activity result. onCreate builds the page address from the site root, calls
 * init() to configure the WebView, then loads the page behind a wait dialog. The WebViewClient
 * watches every navigation for a marker in the URL, parses its query parameters with CRequest and
 * finishes with result code 100. Progress callbacks and a delayed Runnable on the shared handler
 * both close the wait dialog. onDestroy removes that Runnable.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weldebex.community.R;
import com.weldebex.community.utility.CRequest;

import java.util.Map;

public class Web_Activity_For_QQ_Login extends baseActivity {
    static String TAG = "Web_Activity_For_QQ_Login";

    private WebView wv;
    private TextView titleName;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_detail);
        String url = this.getString(R.string.request_server_site);

        url = url + "ThirdPartyLogin/" + "QQLogin.aspx";
        init();
        titleName.setText("QQ登录");
        loadurl(wv, url);
    }

    /**
     * Handler and task shared by onProgressChanged and onDestroy. Every progress callback posts
     * another dismissal six seconds later.
     */
    Handler handler = new Handler();
    Runnable dismissWaitDialogTask = new Runnable() {


        @Override
        public void run() {

            dismissWaitDialog();

        }
    };

    public void init() {
        titleName = (TextView) findViewById(R.id.title_name);
        wv = (WebView) findViewById(R.id.webView);
        wv.getSettings().setDisplayZoomControls(true);

        wv.getSettings().setUseWideViewPort(true);

        wv.getSettings().setSupportZoom(true);

        wv.getSettings().setBuiltInZoomControls(true);

        // JavaScript is turned on because the login page is rendered as a live site in this view.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, url);
                // A URL containing this marker carries the login result in its query string.
                // Missing parameters are concatenated as the text "null" in the extras.
                if (url.contains("SendUserInfoToClientApp")) {
                    Map<String, String> mapRequest = CRequest.GetURLParameters(url);
                    Log.e(TAG, "uid:::: " + mapRequest.get("openId"));

                    Intent intent = new Intent(Web_Activity_For_QQ_Login.this, LoginFragmentActivity.class);

                    intent.putExtra("uid", "" + mapRequest.get("openId"));
                    intent.putExtra("token", "" + mapRequest.get("accessToken"));
                    // Result code 100 with "uid" and "token" extras is what the caller reads. The
                    // intent's target class serves only to build the intent.
                    setResult(100, intent);

                    finish();
                }

                // Every other URL is loaded in this same view, and returning true stops the system
                // from passing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    dismissWaitDialog();
                }
                // 设置定时任务。
                // 用于判断当网络掉线请求 html 获取不到数据的时候处理网络超时。
                handler.postDelayed(dismissWaitDialogTask, 6000);
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(dismissWaitDialogTask);
        super.onDestroy();
    }

    public void loadurl(final WebView view, final String url) {
        showWaitDialog("数据载入中，请稍候！");

        view.loadUrl(url);// 加载需要显示的网页
    }

    /**
     * Opens a download URL with an ACTION_VIEW intent, handing the file to whatever app claims it.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

}
