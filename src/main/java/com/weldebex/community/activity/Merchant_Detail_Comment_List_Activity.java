/*
 * Shows one merchant's comment counts per type and opens the list screen for the tapped type.
 * onCreate wires the four tabs and reads the merchant id; onResume fetches the counts and writes
 * them into the tab labels. getLayoutId and getListActivity are protected, so a subclass can reuse
 * this flow with its own layout and list screen, as long as the layout keeps the four tab ids.
 */
package com.weldebex.community.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.utility.ServerRequestGetList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All comments of one merchant, as seen by customers, split into the tabs all / good / middling / bad
 * with their counts. The launching intent carries an int "merchantId". A tab opens
 * Merchant_Detail_Comment_List_Item_Activity with the merchant and its "commenttype".
 */
public class Merchant_Detail_Comment_List_Activity extends baseActivity implements View.OnClickListener {

	/**
	 * Comment types as the comment list request takes them.
	 */
	private static final int TYPE_ALL = 0;
	private static final int TYPE_GOOD = 1;
	private static final int TYPE_MIDDLE = 2;
	private static final int TYPE_BAD = 3;

	private TextView tvAll, tvGood, tvNormal, tvBad;
	/**
	 * 0 means the extra was missing; onResume then skips the request and shows a toast.
	 */
	int curMerchantId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		tvAll = (TextView) findViewById(R.id.my_merchant_text_all);
		tvGood = (TextView) findViewById(R.id.my_merchant_text_good);
		tvNormal = (TextView) findViewById(R.id.my_merchant_text_normal);
		tvBad = (TextView) findViewById(R.id.my_merchant_text_bad);
		tvAll.setOnClickListener(this);
		tvGood.setOnClickListener(this);
		tvNormal.setOnClickListener(this);
		tvBad.setOnClickListener(this);

		curMerchantId = getIntent().getIntExtra("merchantId", 0);
	}

	/**
	 * The counts are asked for on every resume, so they follow the comments changed meanwhile.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// An id of 0 or below is never sent to the server.
		if (curMerchantId > 0) {
			getCommentInfo();
		} else {
			Toast.makeText(this, "无法获取得到当前商户信息，请重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_merchant_text_all:
			openList(TYPE_ALL);
			break;
		case R.id.my_merchant_text_good:
			openList(TYPE_GOOD);
			break;
		case R.id.my_merchant_text_normal:
			openList(TYPE_MIDDLE);
			break;
		case R.id.my_merchant_text_bad:
			openList(TYPE_BAD);
			break;
		default:
			break;
		}
	}

	/** The layout with the four tabs. */
	protected int getLayoutId() {
		return R.layout.merchant_detail_comment_list;
	}

	/** The screen that lists one type of comments. */
	protected Class<?> getListActivity() {
		return Merchant_Detail_Comment_List_Item_Activity.class;
	}

	/**
	 * The merchant id and one TYPE_ constant travel as extras; for example, the good tab sends
	 * commenttype 1.
	 */
	private void openList(int type) {
		Intent intent = new Intent(this, getListActivity());
		intent.putExtra("merchantId", curMerchantId);
		intent.putExtra("commenttype", type);
		startActivity(intent);
	}

	/**
	 * data is {"AllCount","GoodCount","MiddleCount","BadCount"}; each count goes behind its tab's name.
	 */
	private void getCommentInfo() {
		String reqUrl = getString(R.string.request_server_api)
				+ String.format(getString(R.string.request_url_merchant_comment_info), curMerchantId);
		new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jobj = new JSONObject(response);
					// optInt gives 0 for a missing or non-numeric count, so a partial reply still
					// labels every tab; for example, a missing BadCount shows as zero.
					tvAll.setText("全部(" + jobj.optInt("AllCount") + ")");
					tvGood.setText("好评(" + jobj.optInt("GoodCount") + ")");
					tvNormal.setText("中评(" + jobj.optInt("MiddleCount") + ")");
					tvBad.setText("差评(" + jobj.optInt("BadCount") + ")");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(Merchant_Detail_Comment_List_Activity.this, message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}
}
