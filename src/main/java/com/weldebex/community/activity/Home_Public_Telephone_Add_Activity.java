/*
 * Collects a new public telephone entry from a form and submits it to the server, which accepts it
 * pending back-office review. onCreate binds the views of the shared detail layout.
 * telephone_add_submit reads the five fields and stops at the first empty required one. Otherwise
 * it builds a GET URL from the current community id, the encoded fields and the user's id and auth
 * code, and hands it to bindData. Success closes the screen, and errors only show a toast.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.dao.Settings;
import com.weldebex.community.utility.ServerRequestGetList;

import java.net.URLEncoder;

/**
 * 便民电话-添加号码
 */
public class Home_Public_Telephone_Add_Activity extends baseActivity {

	/* 元素定义 */
	private TextView explain, title_name;
	private EditText telName, contactName, telNumber, contactAddress, remark;

	/* 获取值 */
	private String editTelName, editContactName, editTelNumber, editContactAddress, editRemark;
	
	/* 请求url */
	String listUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		// The layout is shared with the detail screen, so the title is set here rather than taken
		// from the layout.
		this.setContentView(R.layout.home_public_telephone_detail);
		// Must run before the title is set, or title_name is still null.
		findViewById();
		title_name.setText("添加号码");
	}

	/**
	 * 关联元素
	 */
	private void findViewById() {
		telName = (EditText) findViewById(R.id.telephone_name);
		contactName = (EditText) findViewById(R.id.contact_name);
		telNumber = (EditText) findViewById(R.id.telephone_number);
		contactAddress = (EditText) findViewById(R.id.contace_address);
		remark = (EditText) findViewById(R.id.remark);
		explain = (TextView) findViewById(R.id.telephone_explain);
		title_name = (TextView) findViewById(R.id.title_name);
	}

	/**
	 * 提交按钮
	 * 
	 * @param v
	 */
	public void telephone_add_submit(View v) {
		
		editTelName = telName.getText().toString();
		editContactName = contactName.getText().toString();
		editTelNumber = telNumber.getText().toString();
		editContactAddress = contactAddress.getText().toString();
		editRemark = remark.getText().toString();
		// Only the first missing required field is reported. Address and remark may be empty and
		// are sent as empty parameters.
		if (editTelName.length() == 0) {
			Toast.makeText(this, "请输入号码名称", Toast.LENGTH_SHORT).show();
		} else if (editContactName.length() == 0) {
			Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show();
		} else if (editTelNumber.length() == 0) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else {
			// The community id is stored as a string setting, and parseInt throws if it is not a
			// whole number.
			Settings st = ServiceForSettings.getInstance(this).getCurrentCommunity();
			MainApplication app = (MainApplication)getApplicationContext();
			// Arguments must follow the placeholder order of the format resource: community id,
			// name, contact, number, address, remark, user id, auth code. Each text field is
			// URL-encoded so that spaces, '&' or Chinese characters keep the query string intact.
			// For example, "A&B" becomes "A%26B".
			listUrl = getString(R.string.request_server_api)
					+ String.format(getString(R.string.request_url_public_telephone_add), Integer.parseInt(st.getSetting_value()), URLEncoder.encode(editTelName),URLEncoder.encode(editContactName),URLEncoder.encode(editTelNumber),URLEncoder.encode(editContactAddress),URLEncoder.encode(editRemark),app.userInfo.getId(),app.userInfo.getAuthCode());
			bindData(listUrl);
		}
	}

	/**
	 * 提交号码到服务器
	 * 
	 * @param Url
	 */
	private void bindData(String Url) {
		// Outcomes arrive through the listener. Only success closes the activity; on server or
		// network errors the filled form stays for another try.
		new ServerRequestGetList(Url,new ServerRequestGetList.BDListListener() {
					@Override
					public void onSuccess(String response) {
						Toast.makeText(Home_Public_Telephone_Add_Activity.this,"提交成功！需要后台进行审核",Toast.LENGTH_SHORT).show();
						Home_Public_Telephone_Add_Activity.this.finish();
					}

					@Override
					public void onReturnError(String status,String message) {
						Toast.makeText(Home_Public_Telephone_Add_Activity.this,message,Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onReuqestError(VolleyError error) {
						Toast.makeText(Home_Public_Telephone_Add_Activity.this,"网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
					}
				});
	}
}
