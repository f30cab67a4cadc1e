/*
 * Holds process-wide state that the screens read by casting getApplicationContext() to this class:
 * the signed-in user, the device's last known coordinates and city name, one Volley request queue
 * made in onCreate, and one DAO session. The DAO session is opened lazily on the first
 * getDaoSession call, so getRequestQueue returns a queue only after onCreate has run.
 */
package com.weldebex.community;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.weldebex.community.dao.DaoMaster;
import com.weldebex.community.dao.DaoSession;
import com.weldebex.community.entity.LoginInfo;

/**
 * 全局变量：当前登录用户、设备位置、定位城市，以及本地数据库和网络请求队列。
 */
public class MainApplication extends Application {

	private static final String DB_NAME = "community-db";

	private static DaoSession daoSession;
	private static RequestQueue requestQueue;

	/** 当前登录用户，未登录为 null */
	public LoginInfo userInfo;
	/** 设备最后已知位置，没有位置时为 0 */
	public double Longitude;
	public double Latitude;
	/** 定位所在城市名称 */
	public String CityName;

	@Override
	public void onCreate() {
		super.onCreate();
		// The queue is static, so this check keeps a single queue for the process rather than
		// replacing it.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		// 数据库属于本应用实例，首次 getDaoSession 时打开
		daoSession = null;
		// Coordinates stay 0 when no provider has a fix or location permission is missing.
		Location location = getLastKnownLocation();
		if (location != null) {
			Longitude = location.getLongitude();
			Latitude = location.getLatitude();
		}
	}

	/**
	 * Walks every enabled provider and keeps the fix with the largest getTime(), which is the
	 * newest one; returns null when no provider has a fix.
	 */
	private Location getLastKnownLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			// 未授予定位权限
			return null;
		}
		return best;
	}

	/**
	 * 所有网络请求共用的 Volley 请求队列
	 */
	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * 取得本地数据库会话，整个应用共用一个 SQLite 数据库
	 */
	public static synchronized DaoSession getDaoSession(Context context) {
		// Being synchronized, concurrent first callers open the database only once; the
		// application context keeps the helper from holding on to an activity.
		if (daoSession == null) {
			DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(
					context.getApplicationContext(), DB_NAME, null);
			SQLiteDatabase db = helper.getWritableDatabase();
			daoSession = new DaoMaster(db).newSession();
		}
		return daoSession;
	}
}
