/*
 * Sends one reply as a request whose URL carries the post id, the typed text, the user id and the
 * auth code, built from a format string in resources. The publish button checks for non-blank text
 * first. The request's listener closes the screen on success or toasts the server's message on a
 * returned error; nothing is shown for transport errors.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.utility.ServerRequestGetList;

import java.net.URLEncoder;

/**
 * Writes a reply to one post. The launching extras carry an int "PostsId"; the opener only starts
 * this screen for a signed-in user. On success the screen closes and the post detail, which reloads
 * its replies on resume, shows the new reply.
 */
public class Home_Community_Notice_Detail_Comment_Activity extends baseActivity {

	private EditText content;
	private Button publish;
	private int PostsId;
	MainApplication app;
	String listUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_community_notice_detail_comment);
		// The application holds the signed-in user, whose id and auth code go with the reply.
		app = (MainApplication) getApplicationContext();

		// getExtras() is read directly, so the screen expects to be started with extras.
		PostsId = getIntent().getExtras().getInt("PostsId");

		content = (EditText) findViewById(R.id.comment_content);
		publish = (Button) findViewById(R.id.title_publish);
		publish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// trim makes whitespace-only text count as empty; the text that is sent is not
				// trimmed.
				if (content.getText().toString().trim().length() == 0) {
					Toast.makeText(Home_Community_Notice_Detail_Comment_Activity.this,
							"请输入评论内容", Toast.LENGTH_SHORT).show();
				} else {
					// The text is URL-encoded because it goes into the query string.
					listUrl = getString(R.string.request_server_api)
							+ String.format(getString(R.string.request_url_reply_post),
									PostsId, URLEncoder.encode(content.getText().toString()),
									app.userInfo.getId(), app.userInfo.getAuthCode());
					bindData(listUrl);
				}
			}
		});
	}

	private void bindData(String Url) {
		new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Toast.makeText(Home_Community_Notice_Detail_Comment_Activity.this,
						"评论成功！", Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(Home_Community_Notice_Detail_Comment_Activity.this, message,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}
}
