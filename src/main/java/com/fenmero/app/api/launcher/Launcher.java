/*
 * Handles two script-callable methods that open a URL outside the current page. "urlScheme" hands
 * the URL to whatever app handles it through an ACTION_VIEW intent, and "webview" opens it either
 * in the app's own launcher activity or in a Custom Tab. Both read the "url" parameter and ask
 * isPermitted with a method-specific key before launching. Each transaction is resolved, or
 * rejected with ILLEGAL_PARAMETER, WHITELIST_BLOCKED or NOT_FOUND. Custom Tabs are started with
 * request code 100, which onActivityResult watches so it can report "onWebViewClosed".
 */
package com.fenmero.app.api.launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.views.NavigationBarView;
import com.fenmero.app.utilities.UrlUtility;

import java.net.URL;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Launcher extends ApiBase
{
	/**
	 * Accepts '#' followed by one to six hex digits; of these, only the six-digit form also parses
	 * with Color.parseColor below.
	 */
	private static final Pattern hexColorPattern = Pattern.compile("^#([0-9a-fA-F]{1,6})$");

	public Launcher(Context context)
	{
		super(context);
		registerMethod("urlScheme", (transactionId, params) -> openUrlScheme(transactionId, params));
		registerMethod("webview", (transactionId, params) -> openWebView(transactionId, params));
	}

	private boolean openUrlScheme(String transactionId, JSONObject params)
	{
		String urlStr = null;
		try
		{
			urlStr = params.getString("url");
		}
		catch (Exception e)
		{
			// getString throws when "url" is missing, so a missing key and an empty value both end
			// as ILLEGAL_PARAMETER.
			rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
			return true;
		}
		if (TextUtils.isEmpty(urlStr))
		{
			rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
			return true;
		}
		if (!isPermitted(urlStr, "fenmero.launcher.urlscheme"))
		{
			rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
			return true;
		}

		Uri uri = Uri.parse(urlStr);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			// Any failure to start, including no app handling the scheme, is reported as NOT_FOUND
			// instead of propagating.
			context.startActivity(intent);
			resolveTransaction(transactionId);
		}
		catch (Exception ex)
		{
			rejectTransactionWithResult(transactionId, "NOT_FOUND");
		}
		return true;
	}

	private boolean openWebView(String transactionId, JSONObject params)
	{
		WebView webView = getWebView();
		String urlStr = null;
		try
		{
			urlStr = params.getString("url");
			if (!UrlUtility.isHttpUrl(urlStr) && webView != null)
			{
				URL url = new URL(webView.getUrl());
				URL absoluteUrl = new URL(url, urlStr);
				urlStr = absoluteUrl.toString();
			}
		}
		catch (Exception e)
		{
			rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
			return true;
		}
		if (TextUtils.isEmpty(urlStr))
		{
			rejectTransactionWithResult(transactionId, "ILLEGAL_PARAMETER");
			return true;
		}
		if (!isPermitted(urlStr, "fenmero.launcher.webview"))
		{
			rejectTransactionWithResult(transactionId, "WHITELIST_BLOCKED");
			return true;
		}

		NavigationBarView.ToolbarPosition toolbarPosition;
		// withoutToolbar overrides toolbarPosition; otherwise "top" gives TOP and any other
		// string, including unknown ones, gives BOTTOM.
		boolean withoutToolbar = params.optBoolean("withoutToolbar", false);
		if (withoutToolbar)
		{
			toolbarPosition = NavigationBarView.ToolbarPosition.NONE;
		}
		else
		{
			toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
			String toolbarPositionStr = params.optString("toolbarPosition", "bottom");
			if ("top".equals(toolbarPositionStr))
			{
				toolbarPosition = NavigationBarView.ToolbarPosition.TOP;
			}
			else if ("bottom".equals(toolbarPositionStr))
			{
				toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
			}
			else
			{
				toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
			}
		}

		String toolbarColorStr = params.optString("toolbarColor", "");
		// Integer.MAX_VALUE marks "no color". A parsed #RRGGBB value always has alpha 0xFF and is
		// therefore negative, so it cannot collide with the marker. A short form such as "#fff"
		// passes the pattern but makes parseColor throw, which leaves the marker in place.
		int toolbarColor = Integer.MAX_VALUE;
		if (hexColorPattern.matcher(toolbarColorStr).matches())
		{
			try
			{
				toolbarColor = Color.parseColor(toolbarColorStr);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		// Either a single script string or an object mapping URL patterns to scripts; a value of
		// any other type is ignored.
		Object injectionScript = params.opt("injectionScript");

		boolean chromeTab = params.optBoolean("chromeTab");
		if (!chromeTab)
		{
			Intent intent = new Intent();
			intent.setClassName(context, "com.fenmero.app.ui.activities.LauncherActivity");
			intent.putExtra("launchMode", BaseAppActivity.LAUNCH_MODE_LAUNCHER);
			intent.putExtra("url", urlStr);
			intent.putExtra("toolbarPosition", toolbarPosition.value);
			if (Integer.MAX_VALUE != toolbarColor)
			{
				intent.putExtra("toolbarColor", toolbarColor);
			}
			if (injectionScript instanceof String)
			{
				intent.putExtra("injectionScript", (String) injectionScript);
			}
			if (injectionScript instanceof JSONObject)
			{
				// Copies each pattern and its script into a Bundle so the mapping can travel as an
				// intent extra.
				Bundle scriptPatterns = new Bundle();
				JSONObject scriptsByPattern = (JSONObject)injectionScript;
				Iterator<String> iterator = scriptsByPattern.keys();
				while (iterator.hasNext())
				{
					String pattern = iterator.next();
					String script = scriptsByPattern.optString(pattern);
					if (null == script)
						continue;
					scriptPatterns.putString(pattern, script);
				}
				intent.putExtra("injectionScriptPatterns", scriptPatterns);
			}

			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				rejectTransactionWithResult(transactionId, "NOT_FOUND");
				return true;
			}
		}
		else
		{
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			CustomTabsIntent customTabsIntent = builder.build();
			// The Custom Tab path uses only the URL; the toolbar and injection options read above
			// are not applied to it.
			customTabsIntent.intent.setData(Uri.parse(urlStr));
			startActivityForResult(customTabsIntent.intent, 100);
		}
		// Reached after either launch path has started, so the transaction resolves when the page
		// opens, not when it closes.
		resolveTransaction(transactionId);
		return true;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (100 == requestCode)
		{
			invokeCallback("onWebViewClosed", null);
		}
	}
}
