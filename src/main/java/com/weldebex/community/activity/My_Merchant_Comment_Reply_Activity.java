/*
 * Lets a merchant write a new reply to one comment, or edit an existing one, and send it to the
 * server. onCreate reads the merchant id, comment id, title and any existing reply from the intent
 * extras and fills in the editor. The publish button builds a GET URL from the URL-encoded text
 * plus the signed-in user's id and auth code, and bindData sends it. On success the screen shows a
 * toast and closes; on failure it only shows a toast and keeps the text so the merchant can try
 * again.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.utility.ServerRequestGetList;

import java.net.URLEncoder;

public class My_Merchant_Comment_Reply_Activity extends baseActivity{
	MainApplication app;
	int curMerchantId;
	int CommentId;
	String Title,MerchantReply;
	String listUrl = null;
	private TextView titleName;
	private Button publish;
	private EditText content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_merchant_reply_comment);
		
		app = (MainApplication) getApplicationContext();
		
		curMerchantId =this.getIntent().getExtras().getInt("merchantId"); 
		CommentId =this.getIntent().getExtras().getInt("CommentId");
		Title = this.getIntent().getExtras().getString("Title");
		// Defaults to empty because only the edit path in the list screen passes MerchantReply.
		MerchantReply = this.getIntent().getExtras().getString("MerchantReply", "");
		
		initView();
		titleName.setText(Title.toString());
		content.setText(MerchantReply.toString());
		publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text is rejected before any request is built.
				if(content.length() == 0){
					 Toast.makeText(My_Merchant_Comment_Reply_Activity.this, "请输入回复内容", Toast.LENGTH_SHORT).show();
				}else{
					// The reply text goes into the query string, so it is URL-encoded; the
					// one-argument encode uses the platform's default charset.
					listUrl = getString(R.string.request_server_api)+String.format(getString(R.string.request_url_my_merchant_comment_reply),curMerchantId,CommentId,URLEncoder.encode(content.getText().toString()),app.userInfo.getId(),app.userInfo.getAuthCode());
					bindData(listUrl);
				}
			}
		});
	}
	
	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		publish = (Button)findViewById(R.id.title_publish);
		content = (EditText)findViewById(R.id.my_merchant_reply_content);
	}
	
	private void bindData(String Url) {
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(final String response) {
				Toast.makeText(My_Merchant_Comment_Reply_Activity.this, "发布成功！", Toast.LENGTH_SHORT).show();
				// Closing returns to the list screen, whose onRestart reloads page 1 so the new
				// reply appears there.
				My_Merchant_Comment_Reply_Activity.this.finish();
			}

			@Override
			public void onReuqestError(VolleyError error) {
				Toast.makeText(My_Merchant_Comment_Reply_Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(My_Merchant_Comment_Reply_Activity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
