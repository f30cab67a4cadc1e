/*
 * Exercises local settings storage and the app's HTTP helpers against an HttpServer started on a
 * free port for each test. The one handler records the last request's Content-Type and body and
 * picks its JSON reply by path. Callbacks append strings to `calls`, and `idleUntil` idles the
 * Robolectric main looper until enough have arrived, since replies are only delivered when that
 * looper runs.
 */
package com.weldebex.community.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;
import com.weldebex.community.dao.ServiceForSettings;
import com.weldebex.community.http.RequestManager;
import com.weldebex.community.http.RequestMap;
import com.weldebex.community.utility.ServerRequestGetList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Local settings, the GET envelope routing and POST bodies, against a tiny in-test HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	/**
	 * The server, its base URL and the last request's Content-Type and body are rewritten by the
	 * handler on every request; `calls` collects callback outcomes in arrival order.
	 */
	private HttpServer server;
	private String base;
	private String contentType;
	private byte[] body;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; `base` is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			body = readAll(ex.getRequestBody());
			// /ok answers status 0 with an object, /refuse status 2 with a message, and every
			// other path status 0 with a string.
			String reply = path.equals("/ok") ? "{\"status\":0,\"message\":\"\",\"data\":{\"CityName\":\"北京\"}}"
					: path.equals("/refuse") ? "{\"status\":2,\"message\":\"密码错误\",\"data\":null}"
					: "{\"status\":0,\"message\":\"\",\"data\":\"上传/a.png\"}";
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// no charset given: the app must still read UTF-8
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// The length is the exact UTF-8 byte count, not the character count of the reply.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void settingsKeepOneCurrentCommunityAndSelectedOnce() {
		Context ctx = RuntimeEnvironment.getApplication();
		ServiceForSettings s = ServiceForSettings.getInstance(ctx);
		// The second call returns the same id, so there is one current-community record that gets
		// overwritten.
		long id = s.setCurrentCommunity("3", "阳光小区", true);
		assertEquals(id, s.setCurrentCommunity("5", "绿园小区", false));
		assertEquals("5", s.getCurrentCommunity().getSetting_value());
		assertEquals("绿园小区", s.getCurrentCommunity().getDescription());
		assertEquals(false, s.getCurrentCommunity().getBool_identify());

		s.saveSelectedCommunity("3", "阳光小区");
		// Saving the same community twice keeps one entry, so three saves leave 2, and deleting
		// them leaves the current community as it was.
		s.saveSelectedCommunity("3", "阳光小区");
		s.saveSelectedCommunity("5", "绿园小区");
		assertEquals(2, s.getSeletedCommunity().size());
		s.deleteAllSelectedCommunity();
		assertEquals(0, s.getSeletedCommunity().size());
		assertEquals("5", s.getCurrentCommunity().getSetting_value());
	}

	@Test
	public void getListRoutesEnvelopeToTheThreeCallbacks() throws Exception {
		get(base + "ok");
		get(base + "refuse");
		get("http://127.0.0.1:" + closedPort() + "/ok");
		// Three outcomes are expected, one per request.
		idleUntil(3);
		assertTrue(calls.toString(), calls.contains("success {\"CityName\":\"北京\"}"));
		assertTrue(calls.toString(), calls.contains("refused 2 密码错误"));
		assertTrue(calls.toString(), calls.contains("network"));
		// Exactly three, so no request reports twice.
		assertEquals(3, calls.size());
	}

	@Test
	public void postSendsFormThenMultipartWithFile() throws Exception {
		RequestManager.RequestListener l = new RequestManager.RequestListener() {
			public void onRequest() {
				calls.add("request");
			}

			public void onSuccess(String response, String url, int actionId) {
				calls.add(actionId + " " + response);
			}

			public void onError(String errorMsg, String url, int actionId) {
				calls.add("error " + errorMsg);
			}
		};
		RequestMap form = new RequestMap();
		form.put("LoginId", "张三 & co");
		form.put("Password", "e10adc");
		RequestManager.getInstance().post(base + "form", form, l, 1);
		idleUntil(2);
		// Index 1, because `onRequest` adds "request" first.
		assertEquals("1 {\"status\":0,\"message\":\"\",\"data\":\"上传/a.png\"}", calls.get(1));
		assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
		// Splitting on & gives two fields only because the & inside the LoginId value was encoded.
		String[] fields = new String(body, "UTF-8").split("&");
		assertEquals("LoginId=张三 & co", URLDecoder.decode(fields[0], "UTF-8"));
		assertEquals("Password=e10adc", fields[1]);

		File f = File.createTempFile("pic", ".png");
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		Files.write(f.toPath(), bytes);
		RequestMap multi = new RequestMap();
		multi.put("imgByte", f);
		multi.put("RegUserId", "7");
		calls.clear();
		RequestManager.getInstance().post(base + "up", multi, null, l, 2);
		idleUntil(2);
		assertTrue(calls.get(1).startsWith("2 "));
		assertTrue(contentType.startsWith("multipart/form-data; boundary="));
		// ISO-8859-1 maps each byte to one character, so the raw file bytes, including 0x89 and
		// 0xff, can be found as a substring.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("name=\"RegUserId\"\r\n\r\n7\r\n"));
		assertTrue(text.contains("name=\"imgByte\"; filename=\"" + f.getName() + "\""));
		assertTrue(text.contains(new String(bytes, StandardCharsets.ISO_8859_1)));
	}

	private void get(String url) {
		new ServerRequestGetList(url, new ServerRequestGetList.BDListListener() {
			public void onSuccess(String data) {
				calls.add("success " + data);
			}

			public void onReturnError(String status, String message) {
				calls.add("refused " + status + " " + message);
			}

			public void onReuqestError(VolleyError error) {
				calls.add("network");
			}
		});
	}

	/**
	 * At most 200 rounds of 25 ms, about 5 seconds; it never fails by itself, the assertions after
	 * it do.
	 */
	private void idleUntil(int n) throws InterruptedException {
		for (int i = 0; i < 200 && calls.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/**
	 * The port is bound then released, so a request to it is refused and reaches the network-error
	 * callback.
	 */
	private static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in 4 KB chunks until `read` returns -1 at end of stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
