/*
 * Bridges "get" and "post" calls to HTTP requests: startRequest checks the URL against a
 * per-method whitelist and hands the parameters to an HttpRequestThread, which performs the
 * request off the calling thread and later settles the transaction. Two static helpers serve that
 * thread: parseCharset picks the response charset from Content-Type, and writeRequestBody encodes
 * the "post" fields as JSON, multipart or URL-encoded form data. The handlers return as soon as
 * the thread is started, so the outcome arrives asynchronously.
 */
package com.fenmero.app.api.http;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.fenmero.app.api.core.ApiBase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Http extends ApiBase {

    private static final char[]	ALPHABET = ("-_1234567890abcdefghijklmnopqrstuvwxyz" +
                                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

    public Http(Context context) {
        super(context);
        registerMethod("get", (transactionId, args)-> handleGet(transactionId, args));
        registerMethod("post", (transactionId, args)-> handlePost(transactionId, args));
    }

    private boolean handleGet(String transaction, JSONObject params) {
        return startRequest(transaction, params, "get");
    }

    private boolean handlePost(String transaction, JSONObject params) {
        return startRequest(transaction, params, "post");
    }

    private boolean startRequest(String transaction, final JSONObject params, final String method) {
        String original = null;
        try {
            // getString throws on a missing "url", which leaves original null and rejects with
            // ILLEGAL_PARAMETER.
            original = params.getString("url");
        } catch (JSONException ignore) { }
        if (original == null) {
            rejectTransactionWithResult(transaction, "ILLEGAL_PARAMETER");
            return true;
        }
        // The URL is converted by getContentUri first, so the whitelist check and the request both
        // use the converted string rather than the caller's text.
        Uri parsed = getContentUri(original);
        // ホワイトリストに含まれるか？
        if (("get".equals(method) && !isPermitted(parsed.toString(), "fenmero.http.get")) ||
                ("post".equals(method) && !isPermitted(parsed.toString(), "fenmero.http.post"))) {
            rejectTransactionWithResult(transaction, "WHITELIST_BLOCKED");
            return true;
        }
        String requestUrl = parsed.toString();
        // "method" is an optional custom verb, passed on as null when absent; the thread only uses
        // it for post requests.
        String requestMethod = params.optString("method", null);
        HttpRequestThread thr = new HttpRequestThread(this, params, requestUrl, method, requestMethod, transaction);
        thr.start();
        return true;
    }

    /**
     * HTTPレスポンスからcharsetを取得し、指定されていない場合はnullを返す
     *
     * @param contentType Content-Type HTTPヘッダ値
     * @return character encoding
     */
    static String parseCharset(String contentType) {

        // Group 3 of the header pattern is everything after the subtype; the parameter pattern
        // then reads each "; key=value" pair, e.g. "text/html; charset=Shift_JIS" gives key
        // "charset" and value "Shift_JIS".
        Pattern headerPattern = Pattern.compile("^\\s*([^\\/]*)\\/([^;]*)(.*)$");
        Pattern parameterPattern = Pattern.compile("(?:;\\s*)([^\\s;=]+)\\s*(?:=\\s*([^\\s;]+))?");
        if (contentType == null) {
            return null;
        }

        Matcher ctm = headerPattern.matcher(contentType);

        if (!ctm.matches() || 3 > ctm.groupCount()) {
            return null;
        }

        Matcher pm = parameterPattern.matcher(ctm.group(3));
        String result = null;
        while (pm.find()) {
            String key   = null;
            String value = null;

            if (1 <= pm.groupCount()) {
                key = pm.group(1);
                if (2 <= pm.groupCount()) {
                    // Group 2 is null for a parameter written without "=", leaving value null.
                    value = pm.group(2);
                }
            }
            if ("charset".equalsIgnoreCase(key)) {
                // Later charset parameters overwrite earlier ones, so the last one wins.
                result = value;
            }
        }
        return result;
    }

    /**
     * Writes the post body using params "post" as the field object. Request properties are set
     * before each getOutputStream call because HttpURLConnection rejects property changes once the
     * stream is open.
     */
    static void writeRequestBody(HttpURLConnection conn, JSONObject params) throws IOException, JSONException {
        JSONObject jsForm = null;
        try {
            jsForm = params.getJSONObject("post");
        } catch (JSONException ignore) { }
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        // Boundary length is 30 to 40 characters, since nextInt(11) yields 0 to 10.
        int length = 30 + rand.nextInt(11);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET[rand.nextInt(ALPHABET.length)]);
        }
        String boundary = sb.toString();

        JSONObject headers = null;
        try {
            headers = params.getJSONObject("headers");
        } catch (JSONException ignore) { }
        String mediaType = null;
        if (headers != null) {
            mediaType = headers.optString("Content-Type", null);
        }
        boolean json = false;
        if (mediaType != null) {
            // Only the type/subtype in group 1 is compared, so "application/json; charset=utf-8"
            // still selects JSON mode.
            Pattern media = Pattern.compile("\\s*(([^\\/]+)\\/([^\\s;]+))(?:\\s*;\\s*[^;]*)*");
            Matcher mat = media.matcher(mediaType);
            if (mat.matches() && 1 < mat.groupCount()) {
                if ("application/json".equalsIgnoreCase(mat.group(1))) {
                    json = true;
                }
            }
        }
        if (json) {
            // JSONによるフォーム送信
            if (jsForm == null) return;
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(jsForm.toString().getBytes("UTF-8"));
            os.flush();
            try {
                os.close();
            } catch (Exception ignore) { }
        } else {
            if (params.has("postFile")) {
                // 添付ファイル付きフォーム送信
                JSONArray jsFiles = params.getJSONArray("postFile");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // This replaces any Content-Type copied from the caller's headers, because the
                // thread sets those headers before calling this method and the boundary must match
                // the body.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                if (jsFiles != null) {
                    int fileCount = jsFiles.length();
                    for (int i = 0; i < fileCount; i++) {
                        JSONObject file = jsFiles.getJSONObject(i);
                        String name = file.getString("name");
                        String fileName = file.getString("fileName");
                        String contentType = file.getString("contentType");
                        byte[] data = Base64.decode(file.getString("data"), Base64.DEFAULT);

                        // ヘッダ＋本文
                        os.writeBytes("--" + boundary + "\r\n");
                        // writeBytes keeps only the low byte of each char, so the boundary and
                        // content type lines need ASCII text; the disposition line with name and
                        // file name is encoded as UTF-8 so non-ASCII names survive.
                        os.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
                        os.writeBytes("Content-Type: " + contentType + "\r\n");
                        os.writeBytes("\r\n");
                        os.write(data);
                        os.writeBytes("\r\n");
                    }
                }
                // テキストフィールド
                if (jsForm != null) {
                    Iterator<String> it = jsForm.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        os.writeBytes("--" + boundary + "\r\n");
                        os.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes("UTF-8"));
                        // Text fields follow all file parts; each value is written with toString,
                        // so numbers and nested objects go out as their JSON text.
                        os.write(("\r\n" + jsForm.get(key).toString() + "\r\n").getBytes("UTF-8"));
                    }
                }
                os.writeBytes("--" + boundary + "--\r\n");
                os.flush();
                try {
                    os.close();
                } catch (Exception ignore) { }
            } else {
                // 添付ファイル無し
                if (jsForm == null) return;
                // Fields are sent as key=value pairs joined by "&" in key iteration order, e.g.
                // {"q":"a b","n":1} becomes "q=a+b&n=1", since URLEncoder turns spaces into "+".
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF8");
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                Iterator<String> it = jsForm.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    String v = jsForm.optString(k, null);
                    os.writeBytes(URLEncoder.encode(k, "UTF-8"));
                    // A key whose value gives null from optString is written without "=" or a
                    // value.
                    if (v != null) {
                        os.writeBytes("=" + URLEncoder.encode(v, "UTF-8"));
                    }
                    if (it.hasNext()) {
                        os.writeBytes("&");
                    }
                }
                os.flush();
                try {
                    os.close();
                } catch (Exception ignore) { }
            }
        }
    }
}
