package com.weldebex.community.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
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

/**
 * Changes the signed-in user's avatar. Shows the current one (extra "headLogo"); a picture taken
 * with the camera or picked from the album is uploaded at once, and the address the server returns
 * becomes userInfo's UserIcon, so the me tab shows it on return. Cancel closes the screen.
 */
public class My_Modify_Header_Activity extends baseActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_TAKE_PHOTO = 1;

	private NetworkImageView headImage;
	MainApplication app;
	/**
	 * The camera writes its picture to this file.
	 */
	private String path = "";
	private LoadControler mLoadControler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_head_image);
		app = (MainApplication) getApplicationContext();

		headImage = (NetworkImageView) findViewById(R.id.head_image);
		headImage.setDefaultImageResId(R.drawable.defalut);
		headImage.setErrorImageResId(R.drawable.defalut);
		headImage.setImageUrl(getIntent().getStringExtra("headLogo"),
				ImageCacheManager.getInstance().getImageLoader());

		findViewById(R.id.take_picture).setOnClickListener(this);
		findViewById(R.id.choose_from_album).setOnClickListener(this);
		findViewById(R.id.bottom_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_picture:
			photo();
			break;
		case R.id.choose_from_album: {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		}
			break;
		case R.id.bottom_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the camera writing to tempImage/<currentTimeMillis>.JPEG on external storage; without
	 * mounted storage nothing is started.
	 */
	private void photo() {
		try {
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File fileDir = new File(Environment.getExternalStorageDirectory().getPath() + "/tempImage/");
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File file = new File(fileDir, System.currentTimeMillis() + ".JPEG");
				path = file.getPath();
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PHOTO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		String filePath = null;
		if (requestCode == REQUEST_CODE_PICK_IMAGE && data != null) {
			filePath = My_Edit_Comment_Activity.getRealFilePath(this, data.getData());
		} else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
			filePath = path;
		}
		if (filePath != null && filePath.length() > 0) {
			uploadHead(new File(filePath));
		}
	}

	/**
	 * Uploads the picture as multipart data with the user id and auth code; the server stores it as
	 * the user's icon and answers with its address.
	 */
	private void uploadHead(File file) {
		String action = getString(R.string.request_server_api) + "PB_UserService.asmx/UploadUserIcon";
		RequestMap params = new RequestMap();
		params.put("imgByte", file);
		params.put("RegUserId", "" + app.userInfo.getId());
		params.put("AuthCode", app.userInfo.getAuthCode());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("enctype", "multipart/form-data");
		showWaitDialog("正在上传头像...");
		mLoadControler = RequestManager.getInstance().post(action, params, headers, requestListener, 1);
	}

	private RequestManager.RequestListener requestListener = new RequestManager.RequestListener() {

		@Override
		public void onSuccess(String response, String url, int actionId) {
			dismissWaitDialog();
			try {
				JSONObject jobj = new JSONObject(response);
				if (jobj.getInt("status") == 0) {
					// "data" is the stored path under the site root; userInfo holds full addresses,
					// as the account arrives at login.
					String icon = getString(R.string.request_server_site) + jobj.getString("data");
					app.userInfo.setUserIcon(icon);
					headImage.setImageUrl(icon, ImageCacheManager.getInstance().getImageLoader());
					Toast.makeText(My_Modify_Header_Activity.this, "头像修改成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(My_Modify_Header_Activity.this, "服务器提示:" + jobj.getString("message"), Toast.LENGTH_SHORT).show();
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
			dismissWaitDialog();
			Toast.makeText(My_Modify_Header_Activity.this, "上传失败:" + errorMsg, Toast.LENGTH_SHORT).show();
		}
	};
}
