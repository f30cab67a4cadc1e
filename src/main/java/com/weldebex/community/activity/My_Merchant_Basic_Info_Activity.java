/*
 * One form serves both creating and editing a merchant, chosen by whether the merchantId extra is
 * above 0. onCreate fills the fields from extras in edit mode and starts loading the channel list.
 * The channel dialog and the logo upload set channelId and logoPath, which save reads when it
 * builds either the edit or the create URL. The channel load, the upload and the save all finish
 * asynchronously in their listeners, so save uses whatever channel and logo have been set by then.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.ChannelListInfo;
import com.weldebex.community.utility.ServerRequestGetList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a merchant in the current community (no extras) or edits the basic info of the owner's
 * merchant (extras "merchantId", "merchantName", "merchantAddress", "merchantPhone",
 * "merchantSummary", "mershantLogo"). The channel is chosen from the channel list; a picked logo is
 * uploaded at once and its stored path is sent with the save. On success the screen closes and
 * My_Merchant_Activity, which reloads on resume, lists the result.
 */
public class My_Merchant_Basic_Info_Activity extends baseActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_PICK_IMAGE = 0;

	private TextView titleName;
	private EditText etName, etAddress, etPhone, etSummary;
	private TextView tvChannel;
	private NetworkImageView nivLogo;
	MainApplication app;

	/**
	 * A value above 0 selects edit mode for the title, the field filling and the save request.
	 */
	int curMerchantId = 0;
	/**
	 * 0 until a channel is chosen.
	 */
	int channelId = 0;
	/**
	 * The stored path of a newly uploaded logo; "" keeps the merchant's logo.
	 */
	String logoPath = "";
	/**
	 * Starts empty and is replaced when the channel list arrives; until then the dialog has no
	 * rows.
	 */
	private ArrayList<ChannelListInfo> channels = new ArrayList<ChannelListInfo>();
	private LoadControler mLoadControler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_merchant_basic_info);
		app = (MainApplication) getApplicationContext();
		initView();

		Intent intent = getIntent();
		curMerchantId = intent.getIntExtra("merchantId", 0);
		if (curMerchantId > 0) {
			titleName.setText("编辑商户信息");
			etName.setText(extra("merchantName"));
			etAddress.setText(extra("merchantAddress"));
			etPhone.setText(extra("merchantPhone"));
			etSummary.setText(extra("merchantSummary"));
			// The logo is requested only for a non-empty URL; otherwise the default image set in
			// initView stays.
			if (extra("mershantLogo").length() > 0) {
				nivLogo.setImageUrl(extra("mershantLogo"), ImageCacheManager.getInstance().getImageLoader());
			}
		} else {
			titleName.setText("添加商户");
		}

		getChannels();
	}

	/**
	 * The opener joins each value to "", so a missing value arrives as "null"; both read as "".
	 */
	private String extra(String key) {
		String value = getIntent().getStringExtra(key);
		return (value == null || value.equals("null")) ? "" : value;
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		etName = (EditText) findViewById(R.id.basic_info_merchant_name);
		etAddress = (EditText) findViewById(R.id.basic_info_merchant_address);
		etPhone = (EditText) findViewById(R.id.basic_info_merchant_phone);
		etSummary = (EditText) findViewById(R.id.basic_info_merchan_summary);
		tvChannel = (TextView) findViewById(R.id.basic_info_merchant_channel);
		nivLogo = (NetworkImageView) findViewById(R.id.my_merchant_image);
		// The same placeholder is shown while loading and after a failed load.
		nivLogo.setDefaultImageResId(R.drawable.defalut);
		nivLogo.setErrorImageResId(R.drawable.defalut);

		findViewById(R.id.basic_info_merchant_ll_channel).setOnClickListener(this);
		findViewById(R.id.my_merchant_upload_logo).setOnClickListener(this);
		findViewById(R.id.my_merchant_tv_upload).setOnClickListener(this);
		findViewById(R.id.my_merchant_btn_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.basic_info_merchant_ll_channel:
			chooseChannel();
			break;
		case R.id.my_merchant_upload_logo:
		// Both the logo image and the upload label open the album.
		case R.id.my_merchant_tv_upload: {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
		}
			break;
		case R.id.my_merchant_btn_save:
			save();
			break;
		default:
			break;
		}
	}

	private void getChannels() {
		String reqUrl = getString(R.string.request_server_api) + getString(R.string.request_url_merchant_list);
		new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Type listType = new TypeToken<ArrayList<ChannelListInfo>>() {
				}.getType();
				// A null parse keeps the current list; returned and transport errors are ignored,
				// which leaves the dialog empty.
				ArrayList<ChannelListInfo> res = new Gson().fromJson(response, listType);
				if (res != null) {
					channels = res;
				}
			}

			@Override
			public void onReturnError(String status, String message) {
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}

	/**
	 * The dialog rows follow channels' order, so "which" indexes channels.
	 */
	public void chooseChannel() {
		// With an empty list, the dialog shows only its title and nothing can be chosen.
		String[] items = new String[channels.size()];
		for (int i = 0; i < channels.size(); i++) {
			items[i] = channels.get(i).getChannelName();
		}
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("请选择商户频道")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the id goes into the request; the name is only displayed.
						channelId = channels.get(which).getChannelId();
						tvChannel.setText(channels.get(which).getChannelName());
					}
				}).create().show();
	}

	private void save() {
		// Only the name is trimmed and required; address, phone and summary are sent as typed,
		// even when empty.
		String name = etName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, "请输入商户名称", Toast.LENGTH_SHORT).show();
			return;
		}
		// A new merchant needs a channel; an edit without a new choice keeps the merchant's channel.
		if (channelId == 0 && curMerchantId == 0) {
			Toast.makeText(this, "请选择商户频道", Toast.LENGTH_SHORT).show();
			return;
		}
		String reqUrl;
		if (curMerchantId > 0) {
			// Edit argument order: merchant id, user id, auth code, channel id, name, address,
			// phone, summary, logo path; channelId may still be 0 here.
			reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_basic_info_save),
					curMerchantId, app.userInfo.getId(), app.userInfo.getAuthCode(), channelId, URLEncoder.encode(name),
					URLEncoder.encode(etAddress.getText().toString()), URLEncoder.encode(etPhone.getText().toString()),
					URLEncoder.encode(etSummary.getText().toString()), URLEncoder.encode(logoPath));
		} else {
			// A new merchant belongs to the community currently chosen on the home tab.
			Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();
			// A null setting means no community has been chosen, so nothing is sent.
			if (st == null) {
				Toast.makeText(this, "请先选择小区", Toast.LENGTH_SHORT).show();
				return;
			}
			// Create argument order: user id, auth code, community id parsed from the setting
			// text, channel id, then the same text fields and the logo path.
			reqUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_merchant_create),
					app.userInfo.getId(), app.userInfo.getAuthCode(), Integer.parseInt(st.getSetting_value()), channelId,
					URLEncoder.encode(name), URLEncoder.encode(etAddress.getText().toString()),
					URLEncoder.encode(etPhone.getText().toString()), URLEncoder.encode(etSummary.getText().toString()),
					URLEncoder.encode(logoPath));
		}
		new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String response) {
				Toast.makeText(My_Merchant_Basic_Info_Activity.this,
						curMerchantId > 0 ? "保存成功！" : "添加商户成功！", Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onReturnError(String status, String message) {
				Toast.makeText(My_Merchant_Basic_Info_Activity.this, "保存失败!" + message, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onReuqestError(VolleyError error) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or missing data does nothing.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			String url = My_Edit_Comment_Activity.getRealFilePath(this, data.getData());
			if (url != null) {
				uploadLogo(new File(url));
			}
		}
	}

	/**
	 * Uploads the logo as multipart data with the user id and auth code; the stored path comes back
	 * in "data".
	 */
	private void uploadLogo(final File file) {
		String action = getString(R.string.request_server_api) + getString(R.string.request_url_merchant_upload_logo);
		RequestMap params = new RequestMap();
		params.put("imgByte", file);
		params.put("RegUserId", "" + app.userInfo.getId());
		params.put("AuthCode", app.userInfo.getAuthCode());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("enctype", "multipart/form-data");
		mLoadControler = RequestManager.getInstance().post(action, params, headers, new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				try {
					JSONObject jobj = new JSONObject(response);
					if (jobj.getInt("status") == 0) {
						// Only a successful upload replaces logoPath, so a failed one keeps the
						// earlier value.
						logoPath = jobj.getString("data");
						// Setting a null URL cancels any pending network load of the old logo, so
						// it cannot overwrite the local preview.
						nivLogo.setImageUrl(null, ImageCacheManager.getInstance().getImageLoader());
						// The preview is drawn from the local file, not from the stored path.
						nivLogo.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
						Toast.makeText(My_Merchant_Basic_Info_Activity.this, "上传成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(My_Merchant_Basic_Info_Activity.this, "服务器提示:" + jobj.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequest() {
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				Toast.makeText(My_Merchant_Basic_Info_Activity.this, "上传失败:" + errorMsg, Toast.LENGTH_SHORT).show();
			}
		}, 1);
	}
}
