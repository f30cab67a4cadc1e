package com.weldebex.community.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weldebex.community.R;

/**
 * Shows a web page (a carousel link, or the agreement, about-us and disclaimer pages in the assets)
 * under the title handed in with it. Extras: "url" the address to load, "title" the title bar text.
 */
public class Web_Activity extends baseActivity {

	private TextView title;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_detail);

		title = (TextView) findViewById(R.id.title_name);
		webView = (WebView) findViewById(R.id.webView);

		title.setText(getIntent().getStringExtra("title"));

		webView.getSettings().setJavaScriptEnabled(true);
		// Links followed inside the page stay in this screen instead of opening a browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * The back key first walks back through the pages opened inside the web view.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
