// Stand-in for the WebView's JavaScript engine: Robolectric runs no JavaScript, so this shadow
// plays the page's side of the fenmero-api bridge. It records each window.Fenmero.native*
// call that native code makes (its name and JSON argument), answers nativeFetchApi with the
// page's next queued command, and opens the session and the requests as a page would.
// With engine set (the start command's device; tests drive loads by hand), it also plays each load
// as the engine does: loadUrl, reload and the history's back and forward call the WebViewClient's
// onPageStarted, the WebChromeClient's onProgressChanged and onPageFinished, the WebView keeps its
// history, and the loaded page opens its own API session as its script does.
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@Implements(WebView.class)
public class Page extends ShadowWebView {
	// the call that AppWebView wraps in "if (window.Fenmero has it) { ... }"
	private static final Pattern CALL = Pattern.compile("\\{ window\\.Fenmero\\.(\\w+)\\((.*)\\); \\}$", Pattern.DOTALL);

	public static final class Call {
		public final String name;
		public final String json;

		Call(String name, String json) {
			this.name = name;
			this.json = json;
		}

		public JSONObject object() throws JSONException {
			return new JSONObject(json);
		}

		@Override
		public String toString() {
			return name + " " + json;
		}
	}

	public static final List<Call> calls = new ArrayList<>();
	public static Consumer<Call> listener = null;
	// set by the start command: the engine plays the page loads
	public static boolean engine = false;
	// the session last opened, for a page that has opened none of its own
	private static String sessionId = null;
	private static int transactions = 0;
	private static int sessions = 0;
	@RealObject
	private WebView webView;
	// this page's commands, queued for its nativeFetchApi, and its API session
	private final Deque<JSONObject> queue = new ArrayDeque<>();
	private String session = null;

	public static void reset() {
		calls.clear();
		listener = null;
		sessionId = null;
		transactions = 0;
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		if (engine) {
			pushEntryToHistory(url);
			play();
		}
	}

	@Implementation
	protected void reload() {
		super.reload();
		if (engine) {
			play();
		}
	}

	@Implementation
	protected void goBack() {
		boolean can = canGoBack();
		super.goBack();
		if (engine && can) {
			play();
		}
	}

	@Implementation
	protected void goForward() {
		boolean can = canGoForward();
		super.goForward();
		if (engine && can) {
			play();
		}
	}

	// the engine loads the page it is on, then the page's script opens its API session
	private void play() {
		String url = getUrl();
		new Handler(Looper.getMainLooper()).post(() -> {
			if (wasDestroyCalled()) {
				return;
			}
			System.out.println("engine: loads " + url);
			getWebViewClient().onPageStarted(webView, url, null);
			if (getWebChromeClient() != null) {
				getWebChromeClient().onProgressChanged(webView, 100);
			}
			getWebViewClient().onPageFinished(webView, url);
			openSession(webView, "session-" + (++sessions));
		});
	}

	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		super.evaluateJavascript(script, callback);
		Matcher m = CALL.matcher(script);
		String result = "null";
		if (m.find()) {
			Call call = new Call(m.group(1), m.group(2));
			calls.add(call);
			if ("nativeFetchApi".equals(call.name)) {
				JSONObject command = queue.poll();
				result = command == null ? "null" : JSONObject.quote(command.toString());
			} else if (listener != null) {
				listener.accept(call);
			}
		}
		if (callback != null) {
			final String value = result;
			new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
		}
	}

	// a link followed in the page, or a request the page's script makes; the engine loads a link
	// that the WebViewClient leaves to it, as a WebView does
	public static boolean open(WebView webView, String url) {
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		if (engine && !handled) {
			((Page) Shadow.extract(webView)).loadUrl(url, null);
		}
		return handled;
	}

	public static void openSession(WebView webView, String id) {
		sessionId = id;
		((Page) Shadow.extract(webView)).session = id;
		open(webView, "fenmero-api://api/init?session_id=" + id);
	}

	// queues API calls as the page's script does, then asks native code to take them
	public static List<String> call(WebView webView, JSONObject... commands) throws JSONException {
		Page page = Shadow.extract(webView);
		String sessionId = page.session != null ? page.session : Page.sessionId;
		Deque<JSONObject> queue = page.queue;
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < commands.length; i++) {
			JSONObject command = new JSONObject(commands[i].toString());
			String id = String.valueOf(++transactions);
			command.put("transactionId", id);
			command.put("sessionId", sessionId);
			command.put("remainApis", commands.length - 1 - i);
			if (!command.has("instanceId")) {
				command.put("instanceId", "0");
			}
			queue.add(command);
			ids.add(id);
		}
		open(webView, "fenmero-api://api/exec?session_id=" + sessionId);
		return ids;
	}

	public static JSONObject command(String className, String methodName, Object args) throws JSONException {
		return new JSONObject().put("className", className).put("methodName", methodName).put("args", args);
	}

	// the page's answer to a transaction: its nativeResolve or nativeReject call, or null
	public static Call answer(String transactionId) {
		String id = "\"transactionId\":\"" + transactionId + "\"";
		Call resolve = last("nativeResolve", id);
		return resolve != null ? resolve : last("nativeReject", id);
	}

	// the last call of that name whose JSON holds the text, or null
	public static Call last(String name, String text) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			Call c = calls.get(i);
			if (c.name.equals(name) && (text == null || c.json.contains(text))) {
				return c;
			}
		}
		return null;
	}
}
