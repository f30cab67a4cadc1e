/*
 * Gives each screen a handler that forwards messages to the overridable onHandleMessage, a back
 * button handler, and the MD5 digest shared with the password screen. It also keeps one wait
 * dialog per screen, built on first use, reused with new text and dismissed in onDestroy so it
 * does not outlive the window.
 */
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

/**
 * 所有界面的基类：消息处理、MD5 摘要、返回按钮和等待对话框。
 */
public class baseActivity extends Activity {

	public MyHandler mHandler = new MyHandler(this);

	private Dialog mWaitDialog;

	protected void onHandleMessage(Message msg) {
	}

	protected class MyHandler extends Handler {

		private final WeakReference<baseActivity> mActivity;

		public MyHandler(baseActivity activity) {
			mActivity = new WeakReference<baseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// onHandleMessage runs only while the weak reference still yields the screen.
			if (mActivity.get() != null) {
				onHandleMessage(msg);
			}
		}
	}

	/**
	 * 明文的 MD5 摘要，小写16进制字符串：与修改密码界面的摘要相同，服务器比对的正是它
	 */
	public static String MD5(String text) {
		return My_ChangePass_Activity.MD5(text);
	}

	/**
	 * 标题栏返回按钮
	 */
	public void Main_Return(View view) {
		// It is public with a single View parameter, the form android:onClick in a layout
		// requires.
		finish();
	}

	public void showWaitDialog(String msg) {
		if (mWaitDialog == null) {
			mWaitDialog = new Dialog(this);
			mWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mWaitDialog.setContentView(R.layout.cust_progressdialog);
			// Cancelable means the back key closes the dialog, but nothing here stops a running
			// request.
			mWaitDialog.setCancelable(true);
		}
		((TextView) mWaitDialog.findViewById(R.id.custprogressmsg)).setText(msg);
		// Showing on a finishing screen is skipped, and a second call while the dialog shows only
		// changes its text.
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
