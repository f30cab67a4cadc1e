/*
 * Provides one lazily created, shared logger for caught exceptions. getInstance is synchronized,
 * so two threads cannot each create an instance.
 */
package com.weldebex.community.utility;

import android.util.Log;

/**
 * 记录程序中捕获的异常。
 */
public class CrashHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler instance;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 记录异常，返回是否已处理
	 */
	public boolean handleException(Throwable ex) {
		if (ex == null) {
			// Returns false so callers can tell that nothing was logged.
			return false;
		}
		Log.e(TAG, "捕获异常", ex);
		return true;
	}
}
