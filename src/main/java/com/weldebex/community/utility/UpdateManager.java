/*
 * Shows a confirm dialog and, once the user confirms, downloads a file into the app cache on a
 * worker thread while a progress dialog runs. Every dialog or toast change is posted through the
 * main-looper Handler, because the worker thread must not touch views.
 */
package com.weldebex.community.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：询问是否更新，确定后在后台把新版本下载到缓存目录并显示进度。
 */
public class UpdateManager {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog mProgressDialog;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public void checkUpdateInfo(final String url) {
		new AlertDialog.Builder(mContext)
				.setTitle("软件版本更新")
				.setMessage("有最新的软件包，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download(url);
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void download(final String url) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("正在下载");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// The dialog cannot be cancelled, so it stays until the worker posts the final dismiss.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file name is the part after the last slash, so a URL ending in / falls back
				// to update.apk. A query string stays in the name, so app.apk?v=2 is used as is.
				String name = url.substring(url.lastIndexOf('/') + 1);
				if (name.length() == 0) {
					name = "update.apk";
				}
				File file = new File(mContext.getCacheDir(), name);
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// This is -1 when the server sends no length, in which case progress is never
					// posted and the bar stays at 0.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						int count = 0;
						int n;
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
							count += n;
							if (length > 0) {
								// Long arithmetic avoids int overflow once count passes about 21
								// MB, since 30,000,000 times 100 exceeds the int range.
								final int progress = (int) (count * 100L / length);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mProgressDialog.setProgress(progress);
									}
								});
							}
						}
						ok = true;
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// ok becomes true only once the copy loop ends. An exception before that leaves it
				// false and shows the failure toast.
				final boolean done = ok;
				final String path = file.getAbsolutePath();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, done ? "下载完成：" + path : "下载失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
