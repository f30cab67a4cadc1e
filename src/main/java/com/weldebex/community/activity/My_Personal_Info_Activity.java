/*
 * Shows the logged-in user's profile in editable fields and sends edits to the server. Each time
 * the screen resumes, checkLoginfo refills the fields from the shared app.userInfo and parses the
 * stored birthday into year, month and day. Tapping the birthday field opens a date picker, whose
 * listener writes a zero-padded year-MM-dd string back into the field. Saving copies every field
 * into the name, nickName, sex, birthday and email members, checks them and sends them as one GET
 * URL. On success, updateUserInfo writes those same members into app.userInfo and the screen
 * closes.
 */
package com.weldebex.community.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.R;
import com.weldebex.community.images.ImageCacheManager;
import com.weldebex.community.serverModel.ServerEnum;
import com.weldebex.community.utility.ServerRequestGetList;
import com.weldebex.community.widget.CircleNetworkImageView;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class My_Personal_Info_Activity extends baseActivity implements
		View.OnClickListener {
	MainApplication app;
	private Button btnUpdateInfo;
	private EditText tv_my_personal_gender;
	private EditText et_my_personal_username,et_my_personal_nickname;
	private EditText et_my_personal_birthday;
	private EditText et_my_personal_email;
	/**
	 * Together with month and day, this holds the picker state; month is zero-based, as both
	 * Calendar and DatePicker use it.
	 */
	private int year;
	private int month;
	private int day;
	/**
	 * name through email form a snapshot taken by updateBasicInfo, which updateUserInfo reuses
	 * after the server accepts it, so the stored values match what was sent.
	 */
	private String name;
	private String nickName;
	private String sex;
	private String birthday;
	private String email;
	
	private CircleNetworkImageView niv_logo;
	private DatePickerDialog.OnDateSetListener Datelistener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth) {
			year = myyear;
			month = monthOfYear;
			day = dayOfMonth; 
			updateDate();
		}


		// month is zero-based, so month < 9 means a shown month of 1 to 9, which needs a leading
		// zero. For example, month 8 and day 5 give year-09-05, and month 10 and day 12 give
		// year-11-12.
		private void updateDate() {
			if(month<9){
				if(day<10){
					et_my_personal_birthday.setText(year + "-" + "0"+(month + 1) + "-" + "0"+day);
				}else{
					et_my_personal_birthday.setText(year + "-" + "0"+(month + 1) + "-" + day);
				}
			}else{
				if(day<10){
					et_my_personal_birthday.setText(year + "-" + (month + 1) + "-" + "0"+day);
				}else{
					et_my_personal_birthday.setText(year + "-" + (month + 1) + "-" + day);
				}
			}

			
		}
		
	};

 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_personal_info);

		app = (MainApplication) getApplication();
		
		initView();
		// This first URL is replaced by the user's icon in checkLoginfo when someone is logged in,
		// because onResume always runs after onCreate.
		niv_logo.setImageUrl(getString(R.string.request_server_site),
				ImageCacheManager.getInstance().getImageLoader());
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Refilling here also reloads app.userInfo after the header-edit screen returns. It
		// replaces any unsaved text typed into the fields.
		checkLoginfo();
	}

	public void initView(){

		btnUpdateInfo = (Button) findViewById(R.id.my_personal_update);
		tv_my_personal_gender = (EditText) findViewById(R.id.tv_my_personal_gender);
		et_my_personal_username = (EditText) findViewById(R.id.et_my_personal_username);
		et_my_personal_nickname =(EditText) findViewById(R.id.et_my_personal_nickname);
		et_my_personal_birthday = (EditText) findViewById(R.id.et_my_personal_birthday);
		et_my_personal_email = (EditText) findViewById(R.id.et_my_personal_email);
		niv_logo = (CircleNetworkImageView) findViewById(R.id.my_personal_logo);
		
		
		btnUpdateInfo.setOnClickListener(this);
		et_my_personal_birthday.setOnClickListener(this);
		
		// Both the logo and the upload label lead to the same case in onClick.
		findViewById(R.id.my_personal_update_logo).setOnClickListener(this);
		findViewById(R.id.my_personal_tv_upload).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_my_personal_birthday:
			// The picker opens on today's date, because year, month and day are reset here before
			// the dialog is built.
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);

			day = c.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dpd = new DatePickerDialog(this, Datelistener,

			year, month, day);
			dpd.show();
			break;
		case R.id.my_personal_update:
			updateBasicInfo();
			break;
		case R.id.my_personal_update_logo:
		case R.id.my_personal_tv_upload:
			Intent intent =new Intent(this,My_Modify_Header_Activity.class);
			// The current icon URL is passed only when a user is logged in; otherwise the header
			// screen starts without the extra.
			if(app.userInfo!=null)
				intent.putExtra("headLogo", app.userInfo.getUserIcon());
			startActivity(intent);
			break;
		default:
			break;

		}

	}
	
	/**
	 * The chosen label from ServerEnum.XING_BIE is written into the gender field as text;
	 * updateBasicInfo later turns that text into a numeric code.
	 */
	public void xingbie(View v) {
		final String[] items = ServerEnum.XING_BIE.toList();
		Dialog alertDialog = new AlertDialog.Builder(My_Personal_Info_Activity.this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("请选择性别")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tv_my_personal_gender.setText(items[which]);
					}
				}).create();

		alertDialog.show();
	}
	
	public void checkLoginfo(){
		if(app.userInfo!=null){
			niv_logo.setDefaultImageResId(R.drawable.defalut);
			niv_logo.setErrorImageResId(R.drawable.defalut);
			niv_logo.setImageUrl(app.userInfo.getUserIcon(),
					ImageCacheManager.getInstance().getImageLoader());
			et_my_personal_username.setText(app.userInfo.getName());
			et_my_personal_nickname.setText(app.userInfo.getNickname());
			tv_my_personal_gender.setText(app.userInfo.getGenderName());
			
			// The birthday must have at least 10 characters laid out as year-MM-dd. Characters
			// 0-4, 5-7 and 8-10 give year, month and day, and the month is lowered by one to make
			// it zero-based. For example, ...-07-15 gives month 6 and day 15.
			if(app.userInfo.getBirthday()!=null){
				if(app.userInfo.getBirthday().length()>0){
					et_my_personal_birthday.setText(app.userInfo.getBirthday().substring(0, 10));
					year =Integer.parseInt(app.userInfo.getBirthday().substring(0, 4));
					month = Integer.parseInt(app.userInfo.getBirthday().substring(5, 7))-1;
					day = Integer.parseInt(app.userInfo.getBirthday().substring(8, 10));
				}
			}
			et_my_personal_email.setText(app.userInfo.getEmail());
		}
	}
	private void updateBasicInfo() {
		name = et_my_personal_username.getText().toString();
		nickName = et_my_personal_nickname.getText().toString();
		sex = tv_my_personal_gender.getText().toString();
		birthday = et_my_personal_birthday.getText().toString();
		email = et_my_personal_email.getText().toString();
		
		// An empty name returns at once. An empty gender only shows a toast, but the else branch
		// is skipped, so neither case sends a request.
		if (name.length() == 0) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			return;
		}else if(sex.length() == 0){
			Toast.makeText(this, "请输入性别", Toast.LENGTH_SHORT).show();
		}else{

			// Any label other than "男", including other enum labels, is sent as "2".
			String sexNum = sex.equals("男")? "1":"2";
			MainApplication app = (MainApplication) getApplicationContext();
			// The format arguments are, in order: user id, name, nickname, gender code, email,
			// birthday and auth code. Free text is URL-encoded with URLEncoder's one-argument
			// form.
			String reqUrl = getString(R.string.request_server_api)
					+ String.format(
							getString(R.string.request_url_update_basic_info),
							app.userInfo.getId(), URLEncoder.encode(name), URLEncoder.encode(nickName), sexNum, URLEncoder.encode(email), URLEncoder.encode(birthday), app.userInfo.getAuthCode());
			
			new ServerRequestGetList(reqUrl, new ServerRequestGetList.BDListListener() {

				@Override
				public void onSuccess(String response) {
					Toast.makeText(My_Personal_Info_Activity.this, "保存成功!",
							Toast.LENGTH_SHORT).show();
					// The shared user object is updated only after the server confirms the save.
					// It stores the gender label rather than the numeric code.
					updateUserInfo();
					finish();
				}

				@Override
				public void onReuqestError(VolleyError error) {
					Toast.makeText(My_Personal_Info_Activity.this, "保存数据失败!服务器响应错误，请重试!",
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onReturnError(String status, String message) {
					Toast.makeText(My_Personal_Info_Activity.this, "保存数据失败!"+message, 
							Toast.LENGTH_SHORT).show();
				}

			});
		}
	}
	private void updateUserInfo(){
		app.userInfo.setName(name);
		app.userInfo.setNickname(nickName);
		app.userInfo.setGenderName(sex);
		app.userInfo.setBirthday(birthday);
		app.userInfo.setEmail(email);
		
	}
}
