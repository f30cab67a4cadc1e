package com.weldebex.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.weldebex.community.R;

/**
 * The signed-in user's forum activity, in two tabs: my posts and my replies. Each tab opens
 * My_Post_Type_Activity with its "postType": "A" for posts, "B" for replies.
 */
public class My_Post_Activity extends baseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_post);
		findViewById(R.id.post_first).setOnClickListener(this);
		findViewById(R.id.post_second).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_first:
			openType("A");
			break;
		case R.id.post_second:
			openType("B");
			break;
		default:
			break;
		}
	}

	private void openType(String postType) {
		Intent intent = new Intent(this, My_Post_Type_Activity.class);
		intent.putExtra("postType", postType);
		startActivity(intent);
	}
}
