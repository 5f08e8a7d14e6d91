/*
 * Decides what happens when the WebView navigates. API requests go to the base class's dispatcher
 * routing. Other URLs are handed to an outside app, opened in another in-app screen or tab through
 * local broadcasts or LauncherActivity, or resolved against the current web contents and loaded in
 * place under its whitelist. handleUrl calls launchUri for local, file, http and https links and
 * for any link with a url query parameter; launchUri reads control query parameters, strips them
 * and picks one launch action. Page start and finish are passed on to AppWebView, and intercepted
 * requests are never replaced.
 */
package com.fenmero.app.ui.views;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.fenmero.app.AppResources;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.activities.BaseAppActivity;
import com.fenmero.app.ui.activities.LauncherActivity;
import com.fenmero.app.utilities.FileUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AppWebViewClient19 extends AppWebViewClient {

    /**
     * Schemes that the external branch of handleUrl tries first with ACTION_VIEW.
     */
    private static final String[] externalSchemes = new String[] { "geo", "market", "tel" };

    /**
     * Returning true stops the WebView from loading the URL itself, and this happens only when
     * handleUrl took it over. Views that are not AppWebView are left to load normally.
     */
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (webView instanceof AppWebView) {
            Uri uri = Uri.parse(url);
            if (uri != null && handleUrl((AppWebView)webView, uri, false)) {
                return true;
            }
        }
        return false;
    }

    static void checkLocalFile(AppWebView view, Uri uri) {
        final String scheme = uri.getScheme();
        final String host = uri.getAuthority();
        final String path = uri.getPath();

        // Only file URLs with no authority and a non-empty path qualify. The path is joined onto
        // the contents' web directory, not the filesystem root.
        if ("file".equalsIgnoreCase(scheme) && TextUtils.isEmpty(host) && !TextUtils.isEmpty(path)) {
            WebContents contents = view.getWebContents();
            File dir = contents == null ? null : contents.getWebDir(view.getContext());
            if (dir != null) {
                File file = new File(dir, path);
                file.exists();
            }
        }
    }

    public void onPageFinished(WebView webView, String url) {
        if (webView instanceof AppWebView) {
            ((AppWebView)webView).onPageLoaded(url);
        }
    }

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (webView instanceof AppWebView) {
            ((AppWebView)webView).onPageStarted(url);
        }
    }

    /**
     * Returns null in every case, so the WebView still performs the request itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (view instanceof AppWebView && url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                checkLocalFile((AppWebView) view, uri);
            }
        }

        return null;
    }

    /**
     * Strips recognized control parameters from the URI, then runs at most one launch action and
     * returns true if one was started. A url parameter or a local PDF ends the method early.
     * forceBrowser lets the contents config override the chosen target.
     */
    private static boolean launchUri(final AppWebView webView, Uri uri, boolean forceBrowser) {
        boolean result = false;

        final Context context = webView.getContext();
        NavigationBarView.ToolbarPosition toolbarPosition = NavigationBarView.ToolbarPosition.NONE;

        final String scheme = uri.getScheme();
        final String fragment = uri.getFragment();
        String extension = null;
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            // The greedy first group leaves only the last dot segment to group 2. For example,
            // "report.v2.pdf" gives ".pdf", and a segment with no dot does not match, so extension
            // stays null.
            Pattern p = Pattern.compile("^(.*[^.]*)(\\.[^.]*)$");
            Matcher m =  p.matcher(lastPathSegment);
            if(m.find()) {
                if(2 == m.groupCount()) {
                    extension = m.group(2);
                }
            }
        }

        // -1 means no tab. Only a value above zero later selects the tab broadcast.
        int launchTabIndex = -1;
        boolean launchBrowser = false;
        boolean launchWebview = false;
        boolean launchChromeTab = false;
        boolean launchCloseWebview = false;
        boolean launchFragmentWebview = false;

        // The names come from the original URI, and each recognized key is removed from uri at the
        // end of its pass. For example, "a?launch_webview=top&id=3" opens LauncherActivity on
        // "a?id=3" with the toolbar at TOP.
        Set<String> queryParameterNames = UrlUtility.getQueryParameterNames(uri);
        if (queryParameterNames != null) {
            for (String key : queryParameterNames) {
                if ("launch_tab".equalsIgnoreCase(key)) {
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        try {
                            // A non-numeric value leaves -1, and 0 or a negative number parses but
                            // still fails the later above-zero test.
                            launchTabIndex = Integer.valueOf(values.get(0), 10);
                        } catch (NumberFormatException e) {
                        }
                    }
                } else if ("launch_browser".equalsIgnoreCase(key)) {
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        launchBrowser = "yes".equalsIgnoreCase(values.get(0));
                    }
                } else if ("launch_webview".equalsIgnoreCase(key)) {
                    // The flag is set whatever the value is. A value other than the four listed
                    // keeps the toolbar position NONE.
                    launchWebview = true;
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        final String value = values.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
                        } else if ("yes_without_toolbar".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.HIDDEN;
                        } else if ("top".equalsIgnoreCase(value)){
                            toolbarPosition = NavigationBarView.ToolbarPosition.TOP;
                        } else if ("bottom".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
                        }
                    }
                } else if ("close_webview".equalsIgnoreCase(key)) {
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        launchCloseWebview = "yes".equalsIgnoreCase(values.get(0));
                    }
                } else if ("new_webview".equalsIgnoreCase(key)) {
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        launchFragmentWebview = "yes".equalsIgnoreCase(values.get(0));
                    }
                } else if ("launch_chrome_tab".equalsIgnoreCase(key)) {
                    List<String> values = UrlUtility.getQueryParameterValues(uri, key);
                    if (values != null && 0 < values.size()) {
                        launchChromeTab = "yes".equalsIgnoreCase(values.get(0));
                    }
                } else if ("url".equals(key)) {
                    // Sends the value to the activity through a local broadcast and returns at
                    // once, so every other control parameter is ignored, whether its loop pass
                    // came before or after this one.
                    String value = UrlUtility.getQueryParameter(uri, key);
                    android.content.Intent intent = new android.content.Intent(BaseAppActivity.INTENT_ACTION_LOAD_URL);
                    intent.putExtra("url", value);
                    LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(intent);
                    return true;
                } else {
                    // 未知のパラメータはURLに残す
                    continue;
                }

                uri = UrlUtility.removeQueryParameter(uri, key);
            }
        }

        // A local PDF is shown by an outside viewer, and a remote one is sent to the browser.
        if (".pdf".equalsIgnoreCase(extension)) {
            if ("file".equalsIgnoreCase(scheme)) {
                final File sourceFile = new File(uri.getPath());
                // A missing source file, a failed copy or no installed PDF viewer all return
                // false, and the WebView then handles the URL.
                if (!sourceFile.exists()) {
                    return result;
                }

                final String appName = context.getApplicationContext().getPackageName();
                // The file is copied into pdf_cache under the app cache, and FileProvider serves
                // that copy. The authority is the package name plus ".provider", which has to
                // match a FileProvider the app declares or getUriForFile fails.
                final File cacheDir = new File(context.getCacheDir(), "pdf_cache");

                // コピー
                final File targetFile = new File(cacheDir, sourceFile.getName());
                if (!FileUtility.copyFile(sourceFile, targetFile, true)) {
                    return result;
                }

                // 出力
                final Uri outUri = FileProvider.getUriForFile(context, appName + ".provider", targetFile);
                try {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
                    // Gives the viewer read access to the content URI; without the grant it cannot
                    // open the file.
                    intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(outUri, "application/pdf");
                    context.startActivity(intent);
                    result = true;
                } catch (android.content.ActivityNotFoundException e) {
                }
                return result;
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // This only sets the flag. A positive tab index still wins, and the forceBrowser
                // config below can still replace it.
                launchBrowser = true;
            }
        }

        // When forced, the contents config's targetBlankLauncher replaces the browser, webview and
        // chrome-tab choices; close, new-webview and tab flags are untouched. The WEBVIEW case
        // also takes the config's default toolbar position.
        if (forceBrowser) {
            WebContents contents = webView.getWebContents();
            if (contents != null) {
                ContentsConfig config = contents.getConfig();
                if (config != null) {
                    switch (config.targetBlankLauncher) {
                        case BROWSER:
                            launchWebview = false;
                            launchBrowser = true;
                            launchChromeTab = false;
                            break;

                        case WEBVIEW:
                            toolbarPosition = config.defaultNavigationBarPosition;
                            launchWebview = true;
                            launchBrowser = false;
                            launchChromeTab = false;
                            break;

                        case EMBEDDED:
                            launchWebview = false;
                            launchBrowser = false;
                            launchChromeTab = true;
                            break;
                    }
                }
            }
        }

        // Flags are tested in a fixed priority: tab index, browser, webview, close webview, Chrome
        // custom tab, then new in-page webview. Only the first one set is acted on.
        if (launchTabIndex > 0) {
            android.content.Intent intent = new android.content.Intent(BaseAppActivity.INTENT_ACTION_FIRST_TAB);
            intent.putExtra("tabIndex", launchTabIndex);
            intent.putExtra("url", uri.toString());
            LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(intent);
            result = true;
        } else if (launchBrowser) {
            // If no app can show the URI, startActivity throws; the exception is swallowed and
            // result stays false.
            try {
                final android.content.Intent intent = new android.content.Intent(
                        android.content.Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                result = true;
            } catch (Exception e) {
            }
        } else if (launchWebview) {
            android.content.Intent intent = new android.content.Intent(context, LauncherActivity.class);
            intent.putExtra("launchMode", BaseAppActivity.LAUNCH_MODE_LAUNCHER);
            intent.putExtra("url", uri.toString());
            // Passes the enum's value field, so the launcher reads the toolbar position as that
            // value rather than as the enum.
            intent.putExtra("toolbarPosition", toolbarPosition.value);
            context.startActivity(intent);
            result = true;
        } else if(launchCloseWebview) {
            android.content.Intent intent = new android.content.Intent(BaseAppActivity.INTENT_ACTION_CLOSE_LAUNCHER);
            LocalBroadcastManager.getInstance(webView.getContext()).sendBroadcast(intent);
            result = true;
        } else if(launchChromeTab){
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context,uri);
            result = true;
        } else if(launchFragmentWebview) {
            webView.loadUrlInNewWebView(uri.toString());
            result = true;
        }

        return result;
    }


    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final String SCHEME_FILE = "file";

    /**
     * Tries, in order, API dispatch, scheme-specific launching, and finally loading the resolved
     * URL in this view. force is passed through to every launchUri call.
     */
    final boolean handleUrl(AppWebView webView, Uri uri, boolean force) {
        boolean result = false;

        // API requests take precedence; any URL the dispatcher accepts goes no further.
        result = dispatchApiRequest(webView, uri);
        if (!result) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if ("local".equals(scheme)) {
                result = launchUri(webView, uri, force);
            } else if (SCHEME_FILE.equals(scheme) || SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
                result = launchUri(webView, uri, force);
            } else if (url != null && MailTo.isMailTo(url)) {
                // The query of the mail link is first run through launchUri as a file URI, so
                // control parameters such as close_webview still apply; that call's result is
                // ignored.
                launchUri(webView, Uri.parse("file://?" + uri.getQuery()), force);
                Context context = webView.getContext();
                MailTo mailTo = MailTo.parse(uri.toString());
                String to = mailTo.getTo();
                String cc  = mailTo.getCc();
                String subject  = mailTo.getSubject();
                String body  = mailTo.getBody();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Only non-null parts are added. Recipients go in as one-element arrays because
                // EXTRA_EMAIL and EXTRA_CC expect string arrays.
                if (cc != null) {
                    intent.putExtra(Intent.EXTRA_CC, new String[] {cc});
                }
                if (to != null) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
                }
                if (subject != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                if (body != null) {
                    intent.putExtra(Intent.EXTRA_TEXT,body);
                }
                try {
                    Activity activity = (Activity) context;
                    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(AppResources.string.fenmero_label_confirmation)));
                    result = true;
                } catch (ActivityNotFoundException e) {
                    result = false;
                }

            } else {
                // Any other scheme that carries a url query parameter goes through launchUri,
                // which broadcasts that value to load.
                String queryParameter = UrlUtility.getQueryParameter(uri, "url");
                if(queryParameter != null) {
                    result = launchUri(webView,uri,force);
                } else {
                    launchExternally: {
                        final WebContents contents = webView.getWebContents();
                        if (contents != null) {
                            String fixedUri = uri.toString();
                            final Whitelist whitelist = contents.getWhitelist();
                            // With a whitelist present, the scheme has to be allowed in
                            // SCOPE_URLSCHEME; if it is not, the view is told and result stays
                            // false. With no contents or no whitelist the check is skipped.
                            if (whitelist != null) {
                                if (!whitelist.isAllowedInScope(fixedUri, Whitelist.WhitelistScope.SCOPE_URLSCHEME)) {
                                    // ホワイトリストに見つからない場合
                                    webView.notifyWhitelistBlocked(null, fixedUri, Whitelist.WhitelistScope.SCOPE_URLSCHEME);
                                    result = false;
                                    break launchExternally;
                                }
                            }
                        }

                        final Context context = webView.getContext();
                        final String uriScheme = uri.getScheme();
                        // A scheme listed in externalSchemes is tried once with ACTION_VIEW, and
                        // success leaves the labeled block. If no app handles it, the plain break
                        // only exits this loop, so the generic attempt below runs as it does for
                        // unlisted schemes.
                        for (String ext : externalSchemes) {
                            if (ext.equalsIgnoreCase(uriScheme)) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    context.startActivity(intent);
                                    result = true;
                                    break launchExternally;
                                } catch (ActivityNotFoundException e) {
                                }
                                break;
                            }
                        }
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    context.startActivity(intent);
                                    result = true;
                                } catch (ActivityNotFoundException e) {
                                    result = false;
                                }
                    }
                }
            }
        }

        // When no earlier step took the URL, it is resolved against the current contents from
        // ContentsManager, not the view's own getWebContents. If there are no contents or the URI
        // does not resolve, result stays false and the WebView loads the URL itself.
        if (!result) {
            final Context context = webView.getContext();
            final ContentsManager contentsManager = ContentsManager.getInstance();
            final WebContents contents = contentsManager.getCurrentContents(context);
            if (contents != null) {
                Uri workUri = contents.resolveUri(context, webView, uri.toString());
                if (workUri != null) {
                    String fixedUri = workUri.toString();
                    final Whitelist whitelist = contents.getWhitelist();
                    if (whitelist == null) {
                        webView.loadUrl(workUri.toString());
                        result = true;
                    } else {
                        if (whitelist.isAllowedInScope(fixedUri, Whitelist.WhitelistScope.SCOPE_DEFAULT)) {
                            // ホワイトリストに見つかった場合
                            webView.loadUrl(workUri.toString());
                            result = true;
                        } else {
                            // ホワイトリストに見つからない場合
                            webView.notifyWhitelistBlocked(null, fixedUri, Whitelist.WhitelistScope.SCOPE_DEFAULT);
                            // A blocked URL still returns true, so the WebView does not load it
                            // after the view has been told it was blocked.
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }


}
