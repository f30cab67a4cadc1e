/*
 * Sends one request per constructor call and passes every reply through deliver, which reads the
 * JSON envelope and picks one of the three listener methods. GETs go straight to the shared Volley
 * queue, while form POSTs go through RequestManager. Nothing needs to be kept after construction.
 */
package com.weldebex.community.utility;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldebex.community.MainApplication;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;

import java.io.UnsupportedEncodingException;

/**
 * GET（或 POST 表单）请求服务器接口。服务器返回 {status, message, data}：
 * status 为 0 时把 data（文本）交给 onSuccess，否则把 status 和 message 交给 onReturnError，
 * 网络错误交给 onReuqestError。
 */
public class ServerRequestGetList {

	public interface BDListListener {
		void onSuccess(String data);

		void onReturnError(String status, String message);

		void onReuqestError(VolleyError error);
	}

	public ServerRequestGetList(String url, final BDListListener listener) {
		Request<String> request = new Utf8Request(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				deliver(response, listener);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onReuqestError(error);
			}
		});
		// Adding the request to the app's shared queue is what sends it.
		MainApplication.getRequestQueue().add(request);
	}

	/** POST 表单请求（密码摘要等不放进地址），回复同 GET 一样交给 listener */
	public ServerRequestGetList(String url, RequestMap params, final BDListListener listener) {
		RequestManager.getInstance().post(url, params, new RequestManager.RequestListener() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				deliver(response, listener);
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				// POST failures are wrapped in a VolleyError, so both request kinds report network
				// trouble through the same callback.
				listener.onReuqestError(new VolleyError(errorMsg));
			}
		}, 0);
	}

	private static void deliver(String response, BDListListener listener) {
		JsonObject envelope;
		try {
			envelope = JsonParser.parseString(response).getAsJsonObject();
		} catch (RuntimeException e) {
			listener.onReuqestError(new ParseError(e));
			return;
		}
		String status = text(envelope.get("status"));
		// Status is compared as text, so a numeric 0 and a string "0" both count as success, while
		// 0.0 does not.
		if ("0".equals(status)) {
			listener.onSuccess(text(envelope.get("data")));
		} else {
			// A missing or null status becomes an empty string and is therefore reported as an
			// error.
			listener.onReturnError(status, text(envelope.get("message")));
		}
	}

	/** 字符串取其内容，其它 JSON 取其文本 */
	private static String text(JsonElement e) {
		if (e == null || e.isJsonNull()) {
			return "";
		}
		if (e.isJsonPrimitive()) {
			return e.getAsString();
		}
		// Objects and arrays come back as JSON text, so data [1,2] yields "[1,2]", which
		// ServerRequestGet then parses again.
		return e.toString();
	}

	/** 按 UTF-8 解码回复的请求（RequestManager 的 POST 也用它），不缓存、不重试 */
	public static class Utf8Request extends Request<String> {
		private final Response.Listener<String> mListener;

		Utf8Request(String url, Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			this(Method.GET, url, listener, errorListener);
			// Plain GETs wait up to 10 seconds once, with no retries. Only this constructor sets
			// the policy, so callers of the protected one keep Volley's default.
			setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		}

		protected Utf8Request(int method, String url, Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			mListener = listener;
			// Caching is off for every instance, so each call reaches the server.
			setShouldCache(false);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			try {
				// Bytes are always decoded as UTF-8, whatever charset the headers name.
				return Response.success(new String(response.data, "UTF-8"),
						HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(String response) {
			mListener.onResponse(response);
		}
	}
}
