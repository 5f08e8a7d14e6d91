/*
 * Exercises the http API's get and post against a local test web server. The expected /echo text
 * has four '|'-separated fields: the method, the content type, the X-Test header and the body. The
 * helpers ok and error send one command and assert that the page was resolved or rejected before
 * reading result or error. The tests cover form, JSON and multipart bodies, text outside ASCII, a
 * timeout, missing parameters and a per-API whitelist rule.
 */
package com.fenmero.app.api.http;

import android.app.Activity;
import android.util.Base64;

import com.fenmero.app.api.DataCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;
import host.Page;
import webserver.WebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class HttpTest {
	/**
	 * Each test sets this activity before using the helpers, which all read it.
	 */
	Activity a;

	Page.Call call(String method, JSONObject args) throws Exception {
		return Host.callApi(a, "fenmero.http", method, args, 10000);
	}

	String ok(String method, JSONObject args) throws Exception {
		Page.Call c = call(method, args);
		// The whole answer is used as the assertion message, so a failed check shows what actually
		// came back.
		assertEquals(c.toString(), "nativeResolve", c.name);
		return c.object().getString("result");
	}

	String error(String method, JSONObject args) throws Exception {
		Page.Call c = call(method, args);
		assertEquals(c.toString(), "nativeReject", c.name);
		return c.object().getString("error");
	}

	@Test
	public void getAndPost() throws Exception {
		// start returns the base address that the tested paths are appended to.
		String echo = WebServer.start(0) + "/echo";
		a = Host.startWithPage();
		assertEquals("GET|null|h|", ok("get", new JSONObject().put("url", echo).put("headers", new JSONObject().put("X-Test", "h"))));
		// Form fields are URL-encoded, so the space in "x y" arrives as '+'.
		assertEquals("POST|application/x-www-form-urlencoded; charset=UTF8|null|a=1&b=x+y",
				ok("post", new JSONObject().put("url", echo).put("post", new JSONObject().put("a", "1").put("b", "x y"))));
		// A Content-Type header of application/json makes the post object go out as JSON text
		// instead of form fields.
		assertEquals("POST|application/json|null|{\"k\":\"v\"}", ok("post", new JSONObject().put("url", echo)
				.put("headers", new JSONObject().put("Content-Type", "application/json")).put("post", new JSONObject().put("k", "v"))));
		JSONObject file = new JSONObject().put("name", "f").put("fileName", "f.txt").put("contentType", "text/plain")
				.put("data", Base64.encodeToString("file body".getBytes(), Base64.NO_WRAP));
		// With postFile present the body becomes multipart. The file's Base64 data is decoded and
		// sent with its name, file name and content type, and each post field becomes its own
		// part. The test does not know the boundary, so only the prefix and the parts are checked.
		String multipart = ok("post", new JSONObject().put("url", echo).put("postFile", new JSONArray().put(file))
				.put("post", new JSONObject().put("field", "v")));
		assertTrue(multipart, multipart.startsWith("POST|multipart/form-data;boundary="));
		assertTrue(multipart, multipart.contains("name=\"f\"; filename=\"f.txt\"\r\nContent-Type: text/plain\r\n\r\nfile body\r\n"));
		assertTrue(multipart, multipart.contains("name=\"field\"\r\n\r\nv\r\n"));
		// Text outside ASCII must arrive unchanged, both in a JSON body and in a multipart field.
		assertEquals("POST|application/json|null|{\"k\":\"\u65e5\u672c\u8a9e\"}", ok("post", new JSONObject().put("url", echo)
				.put("headers", new JSONObject().put("Content-Type", "application/json")).put("post", new JSONObject().put("k", "\u65e5\u672c\u8a9e"))));
		multipart = ok("post", new JSONObject().put("url", echo).put("postFile", new JSONArray().put(file)).put("post", new JSONObject().put("field", "\u65e5\u672c\u8a9e")));
		assertTrue(multipart, multipart.contains("name=\"field\"\r\n\r\n\u65e5\u672c\u8a9e\r\n"));

		// a timeout, and bad parameters
		assertEquals("CONNECT_FAILED", error("get", new JSONObject().put("url", echo.replace("/echo", "/slow?ms=3000")).put("timeout", 300)));
		// A get without url, and a post with fields but no url, are both rejected as
		// ILLEGAL_PARAMETER.
		assertEquals("ILLEGAL_PARAMETER", error("get", new JSONObject()));
		assertEquals("ILLEGAL_PARAMETER", error("post", new JSONObject().put("post", new JSONObject())));
	}

	@Test
	public void whitelistBlocked() throws Exception {
		String base = WebServer.start(0);
		DataCalls.installContents("<fenmero-whitelist><allowed>*</allowed>"
				+ "<rules scope=\"api\" api=\"fenmero.http.get\"><allowed>http://127.0.0.1:*/echo*</allowed></rules>"
				+ "</fenmero-whitelist>");
		a = Host.startWithPage();
		// /slow passes the general rule but not the get rule, so the narrower API rule decides.
		assertEquals("WHITELIST_BLOCKED", error("get", new JSONObject().put("url", base + "/slow")));
		assertEquals("GET|null|null|", ok("get", new JSONObject().put("url", base + "/echo")));
	}
}
