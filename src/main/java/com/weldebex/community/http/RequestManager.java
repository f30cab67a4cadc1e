/*
 * Sends a server call as a Volley POST on the application's shared queue. It hands the reply text
 * or an error message to one RequestListener, together with the url and the caller's actionId, so
 * one listener can tell its calls apart. A RequestMap holding any File turns the whole body into
 * multipart; otherwise the body is a urlencoded form. Each call notifies onRequest, enqueues the
 * request and returns a LoadControler bound to it.
 */
package com.weldebex.community.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldebex.community.MainApplication;
import com.weldebex.community.utility.ServerRequestGetList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * POST 请求：表单（application/x-www-form-urlencoded，UTF-8），参数含文件时为 multipart/form-data。
 * 回复原样（UTF-8 文本）交给 RequestListener.onSuccess，由调用者自己解析。
 */
public class RequestManager {

	public interface RequestListener {
		void onRequest();

		void onSuccess(String response, String url, int actionId);

		void onError(String errorMsg, String url, int actionId);
	}

	private static RequestManager instance;

	/**
	 * The instance is created lazily on the first call, and synchronized makes concurrent callers
	 * get the same one.
	 */
	public static synchronized RequestManager getInstance() {
		if (instance == null) {
			instance = new RequestManager();
		}
		return instance;
	}

	public LoadControler post(String url, RequestMap data,
			RequestListener requestListener, int actionId) {
		// With no extra headers, getHeaders sends an empty map.
		return post(url, data, null, requestListener, actionId);
	}

	public LoadControler post(final String url, RequestMap data,
			Map<String, String> headers, final RequestListener requestListener,
			final int actionId) {
		PostRequest request = new PostRequest(url, data, headers,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						requestListener.onSuccess(response, url, actionId);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// When a Volley error has no message, its toString is passed on instead.
						String msg = error.getMessage() != null ? error.getMessage() : error.toString();
						requestListener.onError(msg, url, actionId);
					}
				});
		AbsLoadControler controler = new AbsLoadControler();
		controler.bindRequest(request);
		// onRequest runs on the calling thread before the request is queued, so it comes before
		// onSuccess or onError.
		requestListener.onRequest();
		MainApplication.getRequestQueue().add(request);
		return controler;
	}

	private static class PostRequest extends ServerRequestGetList.Utf8Request {
		private final RequestMap mData;
		private final Map<String, String> mHeaders;
		/**
		 * The boundary is four dashes followed by the 32 hex digits of a random UUID with its four
		 * dashes removed, 36 characters in all. The same value goes into the content type and into
		 * every part separator of this request.
		 */
		private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");

		PostRequest(String url, RequestMap data, Map<String, String> headers,
				Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(Method.POST, url, listener, errorListener);
			mData = data;
			mHeaders = headers;
			// 提交不重试，避免服务器重复保存
			setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
		}

		@Override
		public String getBodyContentType() {
			// The choice is read from the map each time, so this method and getBody always pick
			// the same format.
			if (mData.hasFile()) {
				return "multipart/form-data; boundary=" + mBoundary;
			}
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			try {
				return mData.hasFile() ? multipartBody() : formBody();
			} catch (IOException e) {
				// getBody may throw only AuthFailureError, so an unreadable upload file is wrapped
				// in one.
				throw new AuthFailureError("无法读取上传文件", e);
			}
		}

		private byte[] formBody() throws UnsupportedEncodingException {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> e : mData.entries.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				Object v = e.getValue();
				// Keys go out in insertion order, and a null value is sent as empty. For example,
				// a="x y" and b=null give a=x+y&b=.
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(v == null ? "" : v.toString(), "UTF-8"));
			}
			return sb.toString().getBytes("UTF-8");
		}

		private byte[] multipartBody() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Map.Entry<String, Object> e : mData.entries.entrySet()) {
				Object v = e.getValue();
				StringBuilder head = new StringBuilder("--").append(mBoundary).append("\r\n");
				head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append('"');
				// A File part carries its file name and a content type guessed from that name.
				// When the name gives no type, application/octet-stream is used.
				if (v instanceof File) {
					File f = (File) v;
					String type = URLConnection.guessContentTypeFromName(f.getName());
					head.append("; filename=\"").append(f.getName()).append("\"\r\n");
					head.append("Content-Type: ").append(type != null ? type : "application/octet-stream");
				}
				head.append("\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				if (v instanceof File) {
					InputStream in = new FileInputStream((File) v);
					try {
						byte[] buf = new byte[8192];
						int n;
						// The file is copied into memory in 8 KB chunks, so the whole body is
						// built before anything is sent.
						while ((n = in.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} finally {
						in.close();
					}
				} else if (v != null) {
					out.write(v.toString().getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing separator ends with two extra dashes after the boundary.
			out.write(("--" + mBoundary + "--\r\n").getBytes("UTF-8"));
			return out.toByteArray();
		}
	}
}
