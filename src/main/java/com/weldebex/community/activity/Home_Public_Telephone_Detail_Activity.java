/*
 * Shows one public telephone entry passed in the launching intent's extras, and lets the user edit
 * and save it when its state is "0". onCreate binds the views and copies the extras into fields.
 * setValues then picks editable or read-only mode and fills the form. telephone_add_submit
 * re-reads the form into those same fields and validates the required ones. It then hides the
 * keyboard and builds an edit URL keyed by PhoneId, which bindData sends.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.utility.ServerRequestGetList;

import java.net.URLEncoder;

/**
 * 便民电话-详情页面
 */
public class Home_Public_Telephone_Detail_Activity extends baseActivity {

	/* 元素定义 */
	private Button submit;
	private TextView explain, title_name;
	private EditText telName, contactName, telNumber, contactAddress, remark;
	String listUrl = null;

	/* 获取值 */
	private String PhoneName, ContactName, PhoneNumber, Address, Note, state;
	/**
	 * Identifies the record in the edit URL. Bundle.getInt yields 0 when the "PhoneId" extra is
	 * absent.
	 */
	private int PhoneId;

	@Override
	protected void onCreate(Bundle savedInstanceSate) {
		super.onCreate(savedInstanceSate);
		this.setContentView(R.layout.home_public_telephone_detail);
		findViewById();
		// The extras must be copied before setValues, which fills the form from these fields and
		// reads state to choose the mode.
		Bundle bundle = this.getIntent().getExtras();
		PhoneName = bundle.getString("PhoneName");
		ContactName = bundle.getString("ContactName");
		PhoneNumber = bundle.getString("PhoneNumber");
		Address = bundle.getString("Address");
		Note = bundle.getString("Note");
		state = bundle.getString("State");
		PhoneId = bundle.getInt("PhoneId");
		setValues();
	}

	/**
	 * 关联元素
	 */
	private void findViewById() {
		telName = (EditText) this.findViewById(R.id.telephone_name);
		contactName = (EditText) this.findViewById(R.id.contact_name);
		telNumber = (EditText) this.findViewById(R.id.telephone_number);
		contactAddress = (EditText) this.findViewById(R.id.contace_address);
		remark = (EditText) this.findViewById(R.id.remark);
		submit = (Button) this.findViewById(R.id.phone_submit);
		explain = (TextView) this.findViewById(R.id.telephone_explain);
		title_name = (TextView) this.findViewById(R.id.title_name);
	}

	/**
	 * 设值及状态判断
	 */
	private void setValues() {
		// "0" is the only editable state. Any other value makes the screen view-only.
		if (state.equals("0")) {
			submit.setText("保存");
			title_name.setText("编辑号码");
		} else {
			title_name.setText("号码详情");
			submit.setVisibility(View.GONE);
			// TYPE_NULL stops the fields from taking typed input. Together with the hidden submit
			// button, this leaves the entry display-only.
			telName.setInputType(InputType.TYPE_NULL);
			contactName.setInputType(InputType.TYPE_NULL);
			telNumber.setInputType(InputType.TYPE_NULL);
			contactAddress.setInputType(InputType.TYPE_NULL);
			remark.setInputType(InputType.TYPE_NULL);
		}
		// Hidden in both modes, whereas the add screen leaves it shown.
		explain.setVisibility(View.GONE);
		telName.setText(PhoneName);
		contactName.setText(ContactName);
		telNumber.setText(PhoneNumber);
		contactAddress.setText(Address);
		remark.setText(Note);
	}

	/**
	 * 提交按钮
	 * 
	 * @param v
	 */
	public void telephone_add_submit(View v) {
		// Overwrites the values that came from the intent, so the fields now hold the edited text
		// that will be sent.
		PhoneName = telName.getText().toString();
		ContactName = contactName.getText().toString();
		PhoneNumber = telNumber.getText().toString();
		Address = contactAddress.getText().toString();
		Note = remark.getText().toString();
		if (PhoneName.length() == 0) {
			Toast.makeText(this, "请输入号码名称", Toast.LENGTH_SHORT).show();
		} else if (ContactName.length() == 0) {
			Toast.makeText(this, "请输入联系人姓名", Toast.LENGTH_SHORT).show();
		} else if (PhoneNumber.length() == 0) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
		} else {
			// 隐藏键盘
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden only after validation passes, so on a missing field it stays
			// open for correction.
			im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			MainApplication app = (MainApplication)getApplicationContext();
			// Same argument order as the add request, except the first argument is the record's
			// PhoneId instead of a community id, matching the edit format resource's placeholders.
			listUrl = getString(R.string.request_server_api)
					+ String.format(getString(R.string.request_url_public_telephone_edit),PhoneId,URLEncoder.encode(PhoneName),URLEncoder.encode(ContactName),URLEncoder.encode(PhoneNumber),URLEncoder.encode(Address),URLEncoder.encode(Note),app.userInfo.getId(),app.userInfo.getAuthCode());
			bindData(listUrl);
		}
	}

	/**
	 * 提交修改到服务器
	 */
	private void bindData(String Url) {
		new ServerRequestGetList(Url,new ServerRequestGetList.BDListListener() {
					@Override
					public void onSuccess(String response) {
						// Success is the only outcome that closes this screen.
						Toast.makeText(Home_Public_Telephone_Detail_Activity.this, "保存成功！",Toast.LENGTH_SHORT).show();
						Home_Public_Telephone_Detail_Activity.this.finish();
					}

					// Server and request errors show a message and leave the screen open; only
					// success closes it.
					@Override
					public void onReturnError(String status,String message) {
						Toast.makeText(Home_Public_Telephone_Detail_Activity.this, message,Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onReuqestError(VolleyError error) {
						Toast.makeText(Home_Public_Telephone_Detail_Activity.this, "网络异常，请稍后重试",Toast.LENGTH_SHORT).show();
					}
				});
	}
}
