package com.weldebex.community.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.weldebex.community.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;

/**
 * 所有界面的基类：消息处理、MD5 摘要、返回按钮和等待对话框。
 */
public class baseActivity extends Activity {

	public MyHandler mHandler = new MyHandler(this);

	private Dialog mWaitDialog;

	/**
	 * Does nothing by default; subclasses override it to handle messages posted to mHandler.
	 */
	protected void onHandleMessage(Message msg) {
	}

	protected class MyHandler extends Handler {

		private final WeakReference<baseActivity> mActivity;

		public MyHandler(baseActivity activity) {
			mActivity = new WeakReference<baseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() != null) {
				onHandleMessage(msg);
			}
		}
	}

	/**
	 * 明文的 MD5 摘要，小写16进制字符串（每个字符取低8位作为字节）
	 */
	public static String MD5(String text) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		byte[] mdBytes = md5.digest(bytes);
		StringBuilder hexValue = new StringBuilder();
		for (int i = 0; i < mdBytes.length; i++) {
			int val = ((int) mdBytes[i]) & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * 标题栏返回按钮
	 */
	public void Main_Return(View view) {
		finish();
	}

	public void showWaitDialog(String msg) {
		if (mWaitDialog == null) {
			mWaitDialog = new Dialog(this);
			mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mWaitDialog.setContentView(R.layout.cust_progressdialog);
			mWaitDialog.setCancelable(true);
		}
		((TextView) mWaitDialog.findViewById(R.id.custprogressmsg)).setText(msg);
		if (!mWaitDialog.isShowing() && !isFinishing()) {
			mWaitDialog.show();
		}
	}

	public void dismissWaitDialog() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		dismissWaitDialog();
		super.onDestroy();
	}
}
