/*
 * Exposes upload, download and abort to the page as registered methods. Each transfer is validated
 * on the calling thread and checked with isPermitted under a key for its direction. It then runs
 * on its own thread, recorded in tasks under its transaction id until that thread finishes.
 * Progress goes out as onProgress events with total and loaded byte counts. Failures reject the
 * transaction with a map of numeric code, source, target and HTTP status. abort interrupts every
 * running transfer thread; a thread notices only between buffer reads and then rejects with code
 * 4.
 */
package com.fenmero.app.api.filesystem;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenmero.app.utilities.UrlUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransfer extends FileSystemBase {

    /**
     * Keyed by transaction id. Each transfer thread removes its own entry in its finally block,
     * and abort copies the values while holding the lock.
     */
    private final Map<String, Thread> tasks = Collections.synchronizedMap(new HashMap<>());

    public FileTransfer(Context context) {
        super(context);
        // Each handler returns true once it has replied or started a thread; a started thread
        // sends the reply later.
        this.registerMethod("upload", (String txId, JSONObject arg) -> this.upload(txId, arg));
        this.registerMethod("download", (String txId, JSONObject arg) -> this.download(txId, arg));
        this.registerMethod("abort", (String txId, JSONObject arg) -> this.abort(txId, arg));
    }

    /**
     * Rejects a transfer with its error: code, source, target and the HTTP status.
     */
    void rejectTransfer(String callbackId, int code, String source, String target, int httpStatus) {
        // http_status stays 0 whenever no response code was read, as with a refused URL or a
        // failure before connecting.
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("source", source);
        error.put("target", target);
        error.put("http_status", httpStatus);
        this.rejectTransactionWithResult(callbackId, error);
    }

    /**
     * arg is ignored. The abort transaction resolves immediately without waiting, and the
     * interrupted transfers are rejected later from their own threads.
     */
    private boolean abort(String txId, JSONObject arg) {
        ArrayList<Thread> running;
        synchronized (tasks) {
            running = new ArrayList<>(tasks.values());
        }
        for (Thread thread : running) {
            thread.interrupt();
        }
        this.resolveTransaction(txId);
        return true;
    }

    private boolean download(String txId, JSONObject arg) {
        String url = null;
        String fileName = null;
        File targetFile = null;
        try {
            url = arg.getString("url");
            fileName = arg.getString("fileName");
            // A missing key and an empty url or path both end in SYNTAX_ERR.
            String path = UrlUtility.getPathOrEmpty(fileName);
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            targetFile = new File(path);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        // The converted URI is used for the permission check and for the request, while error maps
        // report url exactly as given.
        Uri remote = getContentUri(url);
        // ホワイトリストに含まれるか？
        if (!isPermitted(remote.toString(), "fenmero.filetransfer.download")) {
            // For a download, source is the url and target is the file name; upload swaps them.
            this.rejectTransfer(txId, 3, url, fileName, 0);
            return true;
        }
        // The body is written to "<target>.tmp" and renamed onto the target only after the whole
        // stream has been read.
        File tempFile = new File(targetFile.getPath() + ".tmp");
        DownloadThread thread = new DownloadThread(this, remote.toString(), arg, txId, fileName, tempFile, targetFile);
        // The entry is put before start, so the thread's remove in finally can never run before
        // it.
        tasks.put(txId, thread);
        thread.start();
        return true;
    }

    private boolean upload(String txId, JSONObject arg) {
        String url = null;
        String fileName = null;
        File sourceFile = null;
        try {
            url = arg.getString("url");
            fileName = arg.getString("fileName");
            String path = UrlUtility.getPathOrEmpty(fileName);
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
                throw new Exception();
            }
            sourceFile = new File(path);
        } catch (Exception e) {
            this.rejectTransactionWithResult(txId, FileSystemBaseError.SYNTAX_ERR);
            return true;
        }
        Uri remote = getContentUri(url);
        // ホワイトリストに含まれるか？
        if (!isPermitted(remote.toString(), "fenmero.filetransfer.upload")) {
            this.rejectTransfer(txId, 3, fileName, url, 0);
            return true;
        }
        // Checked on the calling thread, so a missing file is rejected with NOT_FOUND_ERR without
        // opening a connection.
        if (!sourceFile.isFile()) {
            this.rejectTransfer(txId, FileSystemBaseError.NOT_FOUND_ERR, fileName, url, 0);
            return true;
        }
        final String requestUrl = remote.toString();
        final String source = fileName;
        final String target = url;
        final File file = sourceFile;
        final String fileKey = arg.optString("fileKey", "file");
        final String mimeType = arg.optString("mimeType", "application/octet-stream");
        // The whole argument object is kept; the optional "headers" object is read from it inside
        // the thread.
        final JSONObject options = arg;
        // マルチパートのフォームでファイルを送信する
        Thread thread = new Thread() {
            @Override
            public final void run() {
                int responseCode = 0;
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(requestUrl).openConnection();
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    JSONObject requestHeaders = null;
                    try {
                        // A missing or non-object "headers" throws JSONException, which leaves
                        // requestHeaders null.
                        requestHeaders = options.getJSONObject("headers");
                    } catch (JSONException ignored) {
                        // no extra request headers given
                    }
                    if (requestHeaders != null) {
                        Iterator<String> keys = requestHeaders.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Values are stringified. A caller-supplied Content-Type is
                            // overwritten further down, because the multipart header is set after
                            // this loop.
                            connection.setRequestProperty(key, requestHeaders.get(key).toString());
                        }
                    }
                    String boundary = "+++++" + Long.toHexString(System.nanoTime());
                    // The body has one part: the delimiter, the disposition and type lines, a
                    // blank line, the file bytes, then the closing delimiter held in tail.
                    byte[] head = ("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8");
                    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
                    long total = file.length();
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    // The fixed length is head plus file size plus tail, for example 120 + 1000 +
                    // 30 = 1150 bytes, so the file is expected to keep its size while it is sent.
                    connection.setFixedLengthStreamingMode(head.length + total + tail.length);

                    input = new FileInputStream(file);
                    output = connection.getOutputStream();
                    output.write(head);
                    byte[] buffer = new byte[4096];
                    // One map is reused for every event; only its loaded entry changes.
                    HashMap progress = new HashMap();
                    progress.put("total", total);
                    long loaded = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked after a chunk is read but before it is written. The partial
                        // request is abandoned, and responseCode is still 0 in the rejection.
                        if (isInterrupted()) {
                            FileTransfer.this.tasks.remove(txId);
                            FileTransfer.this.rejectTransfer(txId, 4, source, target, responseCode);
                            return;
                        }
                        output.write(buffer, 0, read);
                        loaded += read;
                        progress.put("loaded", loaded);
                        // One event per chunk of up to 4096 bytes. For example, a 10000-byte file
                        // reports 4096, 8192 and 10000.
                        FileTransfer.this.fireEventWithData("onProgress", progress);
                    }
                    output.write(tail);
                    output.flush();

                    responseCode = connection.getResponseCode();
                    // Only 200 counts as success; any other status, including 201, rejects with
                    // code 3 and that status.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        FileTransfer.this.rejectTransfer(txId, 3, source, target, responseCode);
                        return;
                    }
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    InputStream body = connection.getInputStream();
                    while ((read = body.read(buffer)) != -1) {
                        response.write(buffer, 0, read);
                    }
                    body.close();
                    HashMap result = new HashMap();
                    result.put("responseCode", responseCode);
                    // The response body is decoded as UTF-8 text.
                    result.put("response", response.toString("UTF-8"));
                    // Counts file bytes only, without the multipart head and tail.
                    result.put("bytesSent", loaded);
                    FileTransfer.this.resolveTransactionWithResult(txId, result);
                } catch (MalformedURLException e) {
                    // Code 2 is used for a malformed URL, and code 3 for any other failure.
                    FileTransfer.this.rejectTransfer(txId, 2, source, target, responseCode);
                } catch (Exception e) {
                    FileTransfer.this.rejectTransfer(txId, 3, source, target, responseCode);
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Runs on every exit, including the interrupted return, so the task entry is
                    // always cleared.
                    FileTransfer.this.tasks.remove(txId);
                }
            }
        };
        tasks.put(txId, thread);
        thread.start();
        return true;
    }

    /**
     * A static nested class, so it reaches its FileTransfer through the transfer field. The
     * headers field holds the whole call argument, from which "headers" is read.
     */
    static class DownloadThread extends Thread {
        final JSONObject headers;
        final String fileName;
        final String url;
        final String callbackId;
        final FileTransfer transfer;
        final File tempFile;
        final File targetFile;

        DownloadThread(FileTransfer transfer, String url, JSONObject headers, String callbackId, String fileName, File tempFile, File targetFile) {
            this.transfer = transfer;
            this.url = url;
            this.headers = headers;
            this.callbackId = callbackId;
            this.fileName = fileName;
            this.tempFile = tempFile;
            this.targetFile = targetFile;
        }

        @Override
        public final void run() {
            int responseCode = 0;
            OutputStream output = null;
            InputStream input = null;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection)(new URL(this.url)).openConnection();
                connection.setUseCaches(false);
                JSONObject requestHeaders = null;

                try {
                    requestHeaders = this.headers.getJSONObject("headers");
                } catch (JSONException ignored) {
                    // no extra request headers given
                }

                if(requestHeaders != null) {
                    Iterator<String> keys = requestHeaders.keys();

                    while(keys.hasNext()) {
                        String key = keys.next();
                        connection.setRequestProperty(key, requestHeaders.get(key).toString());
                    }
                }

                // Unlike upload, no request method is set, so the connection's default method is
                // used.
                connection.connect();
                responseCode = connection.getResponseCode();
                // Only 200 counts as success; other statuses reject with code 3 before any file is
                // created.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    this.transfer.rejectTransfer(this.callbackId, 3, this.url, this.fileName, responseCode);
                    return;
                }

                // getContentLength returns -1 when the length is unknown; total then stays -1 and
                // no progress events are sent.
                long total = connection.getContentLength();
                input = connection.getInputStream();
                output = new FileOutputStream(this.tempFile);
                byte[] buffer = new byte[4096];
                HashMap progress = new HashMap();
                progress.put("total", total);
                long loaded = 0L;

                while(true) {
                    int read = input.read(buffer);
                    if(read == -1) {
                        // Reaching end of stream renames the temp file; if the rename fails, the
                        // transfer is rejected with code 2.
                        if(this.tempFile.renameTo(this.targetFile)) {
                            HashMap result = new HashMap();
                            result.put("name", this.targetFile.getName());
                            result.put("fullPath", "file://" + this.targetFile.getAbsolutePath());
                            this.transfer.resolveTransactionWithResult(this.callbackId, result);
                            break;
                        }

                        this.transfer.rejectTransfer(this.callbackId, 2, this.url, this.fileName, responseCode);
                        break;
                    }

                    // Checked after a chunk is read but before it is written, so that chunk is
                    // dropped; the temp file is removed in finally.
                    if(this.isInterrupted()) {
                        input.close();
                        this.transfer.tasks.remove(this.callbackId);
                        this.transfer.rejectTransfer(this.callbackId, 4, this.url, this.fileName, responseCode);
                        break;
                    }

                    loaded += read;
                    // With a known total of 10000 bytes, events report 4096, 8192 and 10000.
                    if(total > 0L) {
                        progress.put("loaded", loaded);
                        this.transfer.fireEventWithData("onProgress", progress);
                    }

                    output.write(buffer, 0, read);
                }
            } catch (MalformedURLException e) {
                this.transfer.rejectTransfer(this.callbackId, 2, this.url, this.fileName, responseCode);
            } catch (Exception e) {
                this.transfer.rejectTransfer(this.callbackId, 3, this.url, this.fileName, responseCode);
            } finally {
                // This also runs after a successful rename, when the .tmp path no longer exists.
                if(output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                    }
                    // left only by a transfer that did not finish
                    this.tempFile.delete();
                }

                if(input != null) {
                    try {
                        input.close();
                    } catch (Exception ignored) {
                    }
                }

                if(connection != null) {
                    connection.disconnect();
                }
                // Runs on every exit, so the task entry is always cleared.
                this.transfer.tasks.remove(this.callbackId);
            }

        }
    }
}
