/*
 * Changes the signed-in user's password. The save button checks that all three fields are filled
 * and that both new entries match. It then turns each entry into an MD5 hex string and posts them
 * with the user id and auth code through ServerRequestGetList. Only a successful reply closes the
 * screen.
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
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.utility.ServerRequestGetList;

import java.security.MessageDigest;

public class My_ChangePass_Activity extends baseActivity {

	MainApplication app;
	
	private EditText et_oldPass,et_newPass,et_newPass2;
	private Button save;
	/**
	 * The three digests are set only after every check passes; listUrl is built at the same
	 * moment.
	 */
	String oldPas,newPas,newPas2,listUrl = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_changepass);
		
		initView();
		
		// Assigned before any click can happen, so the handler below can always read app.userInfo.
		app = (MainApplication) getApplicationContext();
		
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Only length is checked, so a field of spaces passes; the order of checks decides
				// which message shows first.
				if(et_oldPass.getText().length() == 0)
				{
					Toast.makeText(My_ChangePass_Activity.this, "请输入旧密码", Toast.LENGTH_SHORT).show();
				}
				else if(et_newPass.getText().length() == 0)
				{
					Toast.makeText(My_ChangePass_Activity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				}
				else if(et_newPass2.getText().length() == 0)
				{
					Toast.makeText(My_ChangePass_Activity.this, "请输入确认密码", Toast.LENGTH_SHORT).show();
				}
				else if(!et_newPass.getText().toString().equals(et_newPass2.getText().toString()))
				{
					Toast.makeText(My_ChangePass_Activity.this, "新密码和确认密码不一致", Toast.LENGTH_SHORT).show();
				}
				else
				{

					oldPas = MD5(et_oldPass.getText().toString());
					newPas = MD5(et_newPass.getText().toString());
					newPas2 = MD5(et_newPass2.getText().toString());
					
					// 密码摘要和 AuthCode 放在 POST 表单里，不进请求地址
					RequestMap params = new RequestMap();
					params.put("UserId", "" + app.userInfo.getId());
					params.put("OldPassword", oldPas);
					params.put("NewPassword", newPas);
					params.put("ConfirmPassword", newPas2);
					params.put("AuthCode", app.userInfo.getAuthCode());
					listUrl = getString(R.string.request_server_api)
							+ getString(R.string.request_url_resetting_password);
				
					bindData(listUrl, params);
				}
				
			}
		});
	}
	
	public void initView()
	{
		et_oldPass = (EditText) findViewById(R.id.my_oldpass);
		et_newPass = (EditText) findViewById(R.id.my_newpass);
		et_newPass2 = (EditText) findViewById(R.id.my_newpass2);
		save = (Button) findViewById(R.id.changepsw_save);
	}
	
	/**
	 * Returns 32 lowercase hex characters, or "" if the platform cannot supply MD5.
	 */
	public static String MD5(String text) {

		// MD5摘要的16进制字符串
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		}
		
		// 将明文字符数组转换成字节数组
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			// Each char keeps only its low 8 bits, e.g. 'a' (0x61) stays 0x61, so the digest
			// matches MD5 over ISO-8859-1 bytes only for chars up to 0xFF.
			bytes[i] = (byte) chars[i];
		}
		
		// 计算MD5摘要
		byte[] mdBytes = md5.digest(bytes);

		// 转换成16进制字符串
		StringBuffer hexValue = new StringBuffer();
		
		for (int i = 0; i < mdBytes.length; i++) {
			// The mask lifts a signed byte into 0..255, e.g. (byte)0xF0 is -16 and becomes 240,
			// printed as "f0".
			int val = ((int) mdBytes[i]) & 0xff;
			
			// The zero pad keeps every byte at two characters, e.g. 10 becomes "0a" rather than
			// "a".
			if (val < 16)
				hexValue.append("0");
			
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();

	}
	

	
	private void bindData(String Url, RequestMap params) 
	{
			// A network failure shows a fixed retry message, and a server-side error shows the
			// returned message; in both cases the screen stays open.
			new ServerRequestGetList(Url, params, new ServerRequestGetList.BDListListener() {
				@Override
				public void onSuccess(String response) {
					Toast.makeText(My_ChangePass_Activity.this, "修改成功！", Toast.LENGTH_SHORT).show();
					My_ChangePass_Activity.this.finish();
				}

				@Override
				public void onReuqestError(VolleyError error) {
					Toast.makeText(My_ChangePass_Activity.this, "服务器响应错误，请重试!", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onReturnError(String status, String message) {
					Toast.makeText(My_ChangePass_Activity.this, message, Toast.LENGTH_SHORT).show();
				}

			});
			
	}
}
