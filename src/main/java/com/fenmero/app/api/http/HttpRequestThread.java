/*
 * Performs one HTTP request on a background thread and settles the transaction identified by
 * callbackId through the owning Http instance. run applies method, timeouts and caller headers,
 * lets Http.writeRequestBody write the body for post requests, then reads the whole response into
 * memory and decodes it with the charset from Content-Type. Failures once the connection is
 * configured reject with "CONNECT_FAILED"; earlier ones, such as a malformed URL, reject with
 * "UNKNOWN_ERROR".
 */
package com.fenmero.app.api.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class HttpRequestThread extends Thread {
    final Http owner;
    final String callbackId;
    final String url;
    final String method;
    final String customMethod;
    final JSONObject options;

    /**
     * Parameter order differs from field order: options, url, method, custom verb, then
     * transaction id.
     */
    HttpRequestThread(Http owner, JSONObject options, String url, String method, String customMethod, String callbackId) {
        this.owner = owner;
        this.options = options;
        this.url = url;
        this.method = method;
        this.customMethod = customMethod;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        // The timeout is in milliseconds and applies to connect and read separately; a missing,
        // non-integer, zero or negative "timeout" falls back to 20000.
        int timeout = 20000;
        try {
            timeout = this.options.getInt("timeout");
        } catch (Exception ignore) { }
        if (0 >= timeout) {
            timeout = 20000;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();

            // メソッド設定
            if (this.method.equals("post")) {
                if (null == this.customMethod) {
                    conn.setRequestMethod("POST");
                } else {
                    // A custom verb replaces POST but still sends a body; setRequestMethod throws
                    // ProtocolException for a verb it does not accept, which ends in
                    // UNKNOWN_ERROR.
                    conn.setRequestMethod(this.customMethod);
                }
                conn.setDoOutput(true);
            } else {
                conn.setRequestMethod("GET");
            }
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setReadTimeout(timeout);   // read timeout
            conn.setConnectTimeout(timeout); // connect timeout

            // HTTPヘッダ設定
            JSONObject headers = null;
            try {
                headers = this.options.getJSONObject("headers");
            } catch (JSONException ignore) { }
            if (headers != null) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    conn.setRequestProperty(k, headers.get(k).toString());
                }
            }

            InputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                // 出力設定
                if (conn.getDoOutput()) {
                    Http.writeRequestBody(conn, this.options);
                }
                /////////// REQUEST //////////////
                conn.getResponseCode();
                // The getResponseCode call above sends the request and reads the status line, so
                // the headers read here are available; the status itself is never passed to the
                // caller. Content length is -1 when unknown.
                int contentLength = conn.getContentLength();

                String charset = Http.parseCharset(conn.getHeaderField("Content-Type"));

                // HTTPレスポンス処理
                String response = null;
                if (conn.getDoInput()) {
                    // getInputStream throws FileNotFoundException for error statuses such as 404,
                    // so the error body is read instead and the transaction still resolves.
                    try {
                        is = conn.getInputStream();
                    } catch (FileNotFoundException ex) {
                        is = conn.getErrorStream();
                    }
                    // getErrorStream can return null, leaving response null, and the transaction
                    // then resolves with null.
                    if (is != null) {
                        byte[] buf = new byte[4096];
                        InputStream instream = new BufferedInputStream(is, 4096);
                        if (0 < contentLength) {
                            os = new ByteArrayOutputStream(contentLength);
                        } else {
                            os = new ByteArrayOutputStream();
                        }
                        while (true) {
                            int len = instream.read(buf);
                            if (len < 0) {
                                os.flush();
                                break;
                            }
                            os.write(buf, 0, len);
                        }
                        if (charset != null) {
                            try {
                                response = os.toString(charset);
                            } catch (UnsupportedEncodingException ignore) { }
                        }
                        // A missing or unsupported charset falls back to the platform default
                        // charset.
                        if (response == null) {
                            response = os.toString();
                        }
                    }
                }
                // 処理結果
                this.owner.resolveTransactionWithResult(this.callbackId, response);

            } catch (Exception ex) {
                this.owner.rejectTransactionWithResult(this.callbackId, "CONNECT_FAILED");
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignore) { }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) { }
                }
            }
            // The connection is released after the streams are closed, whether the transaction was
            // resolved or rejected.
            conn.disconnect();
        } catch (Exception ex) {
            this.owner.rejectTransactionWithResult(this.callbackId, "UNKNOWN_ERROR");
        }
    }
}
