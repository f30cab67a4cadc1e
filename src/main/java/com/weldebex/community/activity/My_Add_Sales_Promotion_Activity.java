/*
 * Lets a merchant create a new promotion or edit an existing one, with an optional picture picked
 * from the device gallery. onCreate reads the intent extras to choose add or edit mode, set the
 * heading and prefill the fields. Publishing checks that the title and content are not blank and
 * posts a form whose fields depend on the mode. A picked image is kept in logofile and attached by
 * whichever publish runs later, so it must be chosen before publishing. One shared listener turns
 * the server's JSON reply into a toast and closes the screen on success.
 */
package com.weldebex.community.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.http.LoadControler;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.images.ImageCacheManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class My_Add_Sales_Promotion_Activity extends baseActivity implements View.OnClickListener {
	
	
	private TextView titleName;
	private EditText title;
	private EditText content;
	/**
	 * Sent as MerchantId only when adding; it stays 0 if the intent has no "merchantId" extra.
	 */
	int curmerchantId = 0;
	/**
	 * Read from the intent only in edit mode and sent as PromotionId; in add mode it stays 0 and
	 * is never sent.
	 */
	int groupPurchaseId = 0;
	private NetworkImageView niv_logo;
	
	/**
	 * The string "true" selects add mode and any other value selects edit mode; both onCreate and
	 * onClick branch on it.
	 */
	String isAdd;
	/**
	 * Holds the handle returned by the latest post; each publish replaces it.
	 */
	private LoadControler mLoadControler = null;
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	
	/**
	 * The action id given to post comes back here: 399 picks the add message, 2 picks the edit
	 * message, and any other id leaves the message empty.
	 */
	private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {
		
		@Override
		public void onSuccess(String response, String url, int actionId) {
			
			String successMsg = "";
			
			if(actionId == 399)
			{
				successMsg = "添加成功，促销信息后台审核通过后会显示在商家详情页面。";
			}
			else if(actionId == 2)
			{
				successMsg = "编辑促销信息成功!";
			}
			try {
				JSONObject jobj = new JSONObject(response);
				
				// Only status 0 closes the screen; any other status shows the server's "message"
				// and keeps the form open for another try. A missing key or a body that is not
				// JSON ends in the catch below.
				if (jobj.getInt("status") == 0) 
				{
					Toast.makeText(My_Add_Sales_Promotion_Activity.this,successMsg,
							Toast.LENGTH_SHORT).show();
					finish();
				} 
				else
				{
					Toast.makeText(My_Add_Sales_Promotion_Activity.this, jobj.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(My_Add_Sales_Promotion_Activity.this, "服务器错误:" + e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onError(String errorMsg, String url, int actionId) {
			Log.e("imagesuccess222:", errorMsg);
			System.out.println("imageerr:" + errorMsg);
			System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
			Toast.makeText(My_Add_Sales_Promotion_Activity.this, "服务器错误:" + errorMsg,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequest() {
			Log.e("imagesuccess333", "request send...");
			System.out.println("request send...");
		}
	};
	
	MainApplication app;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_add_sales_promotion);
		
		app = (MainApplication) getApplicationContext();
		
		initView();
		
		Intent intent=getIntent();
		curmerchantId = intent.getIntExtra("merchantId", 0);
		isAdd = intent.getStringExtra("isAddSales");
		if(isAdd.equals("true"))
		{
			titleName.setText("添加促销信息");
			// With no photo to show, the image view is pointed at the server API base string from
			// resources.
			niv_logo.setImageUrl(getString(R.string.request_server_api),
					ImageCacheManager.getInstance().getImageLoader());
		}
		else
		{
			titleName.setText("编辑促销信息");
			
			// This id and the three "sales" extras below are read only in edit mode, to prefill
			// the form.
			groupPurchaseId = intent.getIntExtra("groupPurchaseId", 0);
			
			// A null or empty "salesPhoto" extra falls back to the same base string used in add
			// mode.
			if(intent.getStringExtra("salesPhoto") != null &&
					intent.getStringExtra("salesPhoto").length() > 0)
			{
				niv_logo.setImageUrl(intent.getStringExtra("salesPhoto"),
						ImageCacheManager.getInstance().getImageLoader());
			}
			else
			{
				niv_logo.setImageUrl(getString(R.string.request_server_api),
						ImageCacheManager.getInstance().getImageLoader());
			}
			
			title.setText(intent.getStringExtra("salesTitle"));
			content.setText(intent.getStringExtra("salesContent"));
			
		}
		
	}
	private void initView() 
	{
		titleName = (TextView)findViewById(R.id.title_name);
		title = (EditText)findViewById(R.id.salesTitle);
		content = (EditText)findViewById(R.id.sales_content);
		
		niv_logo = (NetworkImageView)findViewById(R.id.my_merchant_cur_sales_logo);
		
		findViewById(R.id.my_sales_btn_publish).setOnClickListener(this);
		
		findViewById(R.id.my_sales_add_logo).setOnClickListener(this);
		findViewById(R.id.my_sales_tv_upload).setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.my_sales_btn_publish:
			if(isAdd.equals("true"))
			{
				addSalesPromotion();
			}
			else
			{
				updateSalesPromotion();
			}
			break;
		case R.id.my_sales_add_logo:
		case R.id.my_sales_tv_upload:
			getImageFromAlbum();
			break;

		default:
			break;
		}
	}
	/**
	 * Stays null until a gallery pick resolves to a path; while it is null, a publish sends
	 * neither the "img" nor the "imgts" field.
	 */
	File logofile = null;
	private void addSalesPromotion() 
	{
		// The trim is used only for this check, so a title of only spaces is refused, while " Sale
		// " passes and is sent with its spaces kept.
		if(title.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this, "请输入促销标题", Toast.LENGTH_SHORT).show();
		}
		else if(content.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this, "请输入促销内容", Toast.LENGTH_SHORT).show();
		}
		else
		{
			
			RequestMap params = new RequestMap();
			String reqUrl = getString(R.string.request_server_api)
					+ getString(R.string.request_url_create_promotion);
			
			// The "" + int idiom turns the id into text, so 0 is sent as "0".
			params.put("MerchantId", "" + curmerchantId);
			params.put("PromotionName", title.getText().toString());
			params.put("PromotionContent", content.getText().toString());
			params.put("RegUserId", "" + app.userInfo.getId());
			params.put("AuthCode", app.userInfo.getAuthCode());
			if (logofile != null) {

				params.put("img", logofile);
				params.put("imgts", "图片说明");

				
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("enctype", "multipart/form-data");
			
			// Action id 399 marks the reply as an add, which the listener maps to the add message.
			mLoadControler = RequestManager.getInstance().post(
					reqUrl, params, headers, requestListener,
					399);
	
		}
	}
	
	/**
	 * Same checks and form as addSalesPromotion, except for the edit URL, PromotionId in place of
	 * MerchantId, and action id 2.
	 */
	private void updateSalesPromotion() 
	{
		if(title.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this, "请输入促销标题", Toast.LENGTH_SHORT).show();
		}
		else if(content.getText().toString().trim().length() == 0)
		{
			Toast.makeText(this, "请输入促销内容", Toast.LENGTH_SHORT).show();
		}
		else
		{
			RequestMap params = new RequestMap();
			String reqUrl = getString(R.string.request_server_api)
					+ getString(R.string.request_url_edit_promotion);
			
			params.put("PromotionId", "" + groupPurchaseId);
			params.put("PromotionName", title.getText().toString());
			params.put("PromotionContent", content.getText().toString());
			params.put("RegUserId", "" + app.userInfo.getId());
			params.put("AuthCode", app.userInfo.getAuthCode());
			if (logofile != null) {

				params.put("img", logofile);
				params.put("imgts", "图片说明");

				
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("enctype", "multipart/form-data");
			
			// Action id 2 marks the reply as an edit, which the listener maps to the edit message.
			mLoadControler = RequestManager.getInstance().post(
					reqUrl, params, headers, requestListener,
					2);
			
		}
		
	}
	
	protected void getImageFromAlbum() {
		// The result arrives in onActivityResult, tagged with REQUEST_CODE_PICK_IMAGE.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_PICK_IMAGE:
			// A cancelled pick, or a Uri that cannot be turned into a path, leaves the earlier
			// logofile and preview as they were.
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				String url = getRealFilePath(My_Add_Sales_Promotion_Activity.this, uri);
				if (url != null) {
					logofile =  new File(url);
					Log.e("My_Album_Activity", "file2222:" + logofile.getAbsolutePath());
					// The preview is decoded from the local file and replaces the image loaded
					// from the network.
					niv_logo.setImageDrawable(Drawable.createFromPath(logofile.getAbsolutePath()));	
				}
			}
			break;
		}
	}

	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null,
					null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				// Runs whenever the query returned a cursor, whether or not it had a row.
				cursor.close();
			}
		}
		return data;
	}
}
