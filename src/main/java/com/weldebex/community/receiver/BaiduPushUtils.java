/*
 * Reads saved push log text from the app's default SharedPreferences under LOG_TEXT.
 * logStringCache is a separate static string that starts empty and is not read here.
 */
package com.weldebex.community.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 推送相关的工具：推送日志文本保存在 SharedPreferences 中。
 */
public class BaiduPushUtils {

	public static final String LOG_TEXT = "log_text";

	public static String logStringCache = "";

	/**
	 * 读取保存的推送日志文本，没有时为空字符串
	 */
	public static String getLogText(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(LOG_TEXT, "");
	}
}
