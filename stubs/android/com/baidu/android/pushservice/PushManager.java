// Stand-in for the Baidu Cloud Push SDK's PushManager: only startWork, as MainTabsFragment calls it.
// It records that push work was started and with which key; it opens no connection.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	/** true once startWork has been called. */
	public static boolean started;
	/** The key handed to the last startWork. */
	public static String apiKey;

	public static void startWork(Context context, int loginType, String key) {
		started = true;
		apiKey = key;
	}
}
