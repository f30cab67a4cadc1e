/*
 * Wraps ServerRequestGetList so callers get one typed result. The data text is parsed into the
 * given class, and all three outcomes end in the same onSuccess call.
 */
package com.weldebex.community.utility;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 与 ServerRequestGetList 相同的 GET 请求，data 由 Gson 解析为 T。
 * 服务器拒绝、网络错误或 data 无法解析时，onSuccess 收到 null。
 */
public class ServerRequestGet<T> {

	public interface BDListener<T> {
		void onSuccess(T response);
	}

	public ServerRequestGet(String url, final Class<T> clazz, final BDListener<T> listener) {
		new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {
			@Override
			public void onSuccess(String data) {
				T result = null;
				try {
					// Gson returns null for empty text, which is what an absent or null data field
					// becomes in ServerRequestGetList.
					result = new Gson().fromJson(data, clazz);
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
				listener.onSuccess(result);
			}

			@Override
			public void onReturnError(String status, String message) {
				listener.onSuccess(null);
			}

			@Override
			public void onReuqestError(VolleyError error) {
				listener.onSuccess(null);
			}
		});
	}
}
