/*
 * Static helpers over android.net.Uri and java.net.URI. They normalize paths into slash-joined
 * segments with ".." dropped, read query parameters without throwing on opaque URIs, test for http
 * or https, strip a query parameter, and map files under the app's four private storage roots to
 * Uris with custom schemes, using getRelativePath to test each root.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtility {
	/**
	 * "a/./b/../c" normalizes to "a/c", while the leftover ".." in "/../x" is dropped to give "x";
	 * leading and trailing slashes vanish, and a string URI.create rejects, such as one with a
	 * space, gives an empty result.
	 */
	public static String normalizePath(String path) {
		URI normalizedUri;
		try {
			normalizedUri = URI.create(path).normalize();
		} catch (IllegalArgumentException ignored) {
			normalizedUri = null;
		}

		ArrayList<String> pathSegments = new ArrayList<>();
		if (null != normalizedUri) {
			Uri parsed = Uri.parse(normalizedUri.getPath());
			for (String segment : parsed.getPathSegments()) {
				if (!"..".equals(segment)) {
					pathSegments.add(segment);
				}
			}
		}

		return TextUtils.join("/", pathSegments);
	}

	public static String getNormalizedHostPath(Uri uri) {
		StringBuilder sb = new StringBuilder();

		if (null != uri) {
			String host = uri.getHost();
			String path = uri.getPath();

			if (!TextUtils.isEmpty(host)) {
				sb.append(host);
			}

			if (!TextUtils.isEmpty(path)) {
				sb.append(path);
			}
		}

		return normalizePath(sb.toString());
	}

	public static String getQueryParameter(Uri uri, String key) {
		// Uri throws UnsupportedOperationException for opaque URIs such as mailto:, turned into
		// null here as in the two methods below.
		try {
			return (null != uri) ? uri.getQueryParameter(key) : null;
		} catch (UnsupportedOperationException ignored) {
			return null;
		}
	}

	public static Set getQueryParameterNames(Uri uri) {
		try {
			return (null != uri) ? uri.getQueryParameterNames() : null;
		} catch (UnsupportedOperationException ignored) {
			return null;
		}
	}

	public static List getQueryParameterValues(Uri uri, String key) {
		try {
			return (null != uri) ? uri.getQueryParameters(key) : null;
		} catch (UnsupportedOperationException ignored) {
			return null;
		}
	}

	public static boolean isHttpScheme(String scheme) {
		// Case-insensitive, so "HTTPS" passes; a null scheme, as Uri.parse gives for a relative
		// string, fails.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static boolean isHttpUri(Uri uri) {
		return (null != uri) ? isHttpScheme(uri.getScheme()) : false;
	}

	public static boolean isHttpUrl(String uri) {
		return (null != uri) ? isHttpUri(Uri.parse(uri)) : false;
	}

	public static String getRelativePath(File root, File target) {
		if (null == root || null == target)
			return null;

		String absRootPath = root.getAbsolutePath();
		String absTargetPath = target.getAbsolutePath();

		// The appended separator stops a sibling such as /data/files2 matching root /data/files;
		// the result keeps its leading separator, so /data/files/a/b.txt gives "/a/b.txt", and the
		// root itself gives null.
		return (absTargetPath.startsWith(absRootPath + File.separator)) ? absTargetPath.substring(absRootPath.length()) : null;
	}

	public static Uri removeQueryParameter(Uri uri, String key) {
		Uri returnValue = null;

		if (null != uri) {
			Uri.Builder builder = uri.buildUpon();

			String query = uri.getEncodedQuery();
			if (null != query) {
				Matcher matcher = Pattern.compile("([^?=&]+)(=([^&]*))?").matcher(query);
				Vector newQueries = new Vector();
				while (matcher.find()) {
					// Pairs are matched on the raw, still-encoded name, so key must be given
					// encoded; a=1&b=2&a=3 with key a leaves b=2.
					if (((1 != matcher.groupCount()) && (3 != matcher.groupCount())) || !matcher.group(1).equals(key)) {
						newQueries.add(matcher.group(0));
					}
				}
				builder.encodedQuery(TextUtils.join("&", newQueries));
				returnValue = builder.build();
			}
		}

		// Without a query the original uri comes back.
		return (null != returnValue) ? returnValue : uri;
	}

	public static String getPathOrEmpty(String sourceUrl) {
		Uri uri = (null != sourceUrl) ? Uri.parse(sourceUrl) : null;
		String path = (null != uri) ? uri.getPath() : null;
		return (null != path) ? path : "";
	}

	public static Uri toAppUri(Context context, File src) {
		if (null == src)
			return null;

		// Roots are tried in the order internal files, external files, internal cache, external
		// cache; the first that contains src decides the scheme, and a null root, as
		// getExternalFilesDir can return, just fails its test.
		File root = context.getFilesDir();
		String rel = getRelativePath(root, src);
		if (null != rel) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("app-file");
			builder.authority("");
			builder.path(rel);
			return builder.build();
		}

		root = context.getExternalFilesDir(null);
		rel = getRelativePath(root, src);
		if (null != rel) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("app-ext-file");
			builder.authority("");
			builder.path(rel);
			return builder.build();
		}

		root = context.getCacheDir();
		rel = getRelativePath(root, src);
		if (null != rel) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("app-cache");
			builder.authority("");
			builder.path(rel);
			return builder.build();
		}

		root = context.getExternalCacheDir();
		rel = getRelativePath(root, src);
		if (null != rel) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme("app-ext-cache");
			builder.authority("");
			builder.path(rel);
			return builder.build();
		}

		return null;
	}
}
