/*
 * Downloads one URL into memory on an AsyncTask worker thread and reports start, progress, success
 * or failure to an optional Listener on the UI thread. doInBackground fills a Result with the
 * status code, and with the body bytes only when a 2xx answer was read to the end. onPostExecute
 * sends a non-null body to onSuccess and anything else to onFailure. Params carries the task
 * itself so the read loop can check for cancellation.
 */
package com.fenmero.app.tasks;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpDownloadTask extends AsyncTask<HttpDownloadTask.Params, HttpDownloadTask.Progress, HttpDownloadTask.Result> {

    /**
     * A listener set after execute misses onStart; with none set, every callback does nothing.
     */
    private Listener listener;

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = new Result();
        final Params param = params[0];
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) param.url.openConnection();
            conn.setRequestMethod(param.httpMethod);
            // getResponseCode sends the request. A non-2xx status returns early with bodyBytes
            // null, so a 404 reaches onFailure with statusCode 404.
            result.statusCode = conn.getResponseCode();
            if (result.statusCode < 200 || result.statusCode >= 300) {
                return result;
            }
            // This is -1 when the server gives no length, so Progress.totalBytes can be -1.
            final long total = conn.getContentLengthLong();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long loaded = 0;
            try (InputStream is = conn.getInputStream()) {
                int n;
                while ((n = is.read(buffer)) != -1) {
                    // A cancelled task stops mid-read with bodyBytes null, and AsyncTask then
                    // calls onCancelled instead of onPostExecute.
                    if (param.task.isCancelled()) {
                        return result;
                    }
                    out.write(buffer, 0, n);
                    loaded += n;
                    // One Progress per chunk read; with full buffers loadedBytes goes 8192, 16384
                    // and so on.
                    publishProgress(new Progress(loaded, total));
                }
            }
            result.bodyBytes = out.toByteArray();
        } catch (IOException e) {
            // Any I/O error, including one from getResponseCode, leaves bodyBytes null; statusCode
            // stays 0 if no response code was read.
            result.bodyBytes = null;
        } finally {
            if (conn != null) {
                // Runs on every path, including both early returns.
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected final void onPreExecute() {
        if (listener != null) {
            listener.onStart(this);
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        if (listener != null) {
            listener.onProgress(this, values);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (listener == null) {
            return;
        }
        // Success depends on a body being present, not on statusCode; an empty 2xx body is a
        // zero-length array and still counts as a success.
        if (result.bodyBytes != null) {
            listener.onSuccess(this, result);
        } else {
            listener.onFailure(this, result);
        }
    }

    @Override
    protected final void onCancelled(Result result) {
        if (listener != null) {
            listener.onFailure(this, result);
        }
    }

    public static class Params {
        /**
         * The task these params belong to; doInBackground polls its isCancelled during the read.
         */
        public final HttpDownloadTask task;
        public URL url;
        public String httpMethod;

        public Params(HttpDownloadTask task) {
            this.task = task;
        }
    }

    public static class Progress {
        public final long loadedBytes;
        public final long totalBytes;

        Progress(long loadedBytes, long totalBytes) {
            this.loadedBytes = loadedBytes;
            this.totalBytes = totalBytes;
        }
    }

    public static class Result {
        public int statusCode;
        public byte[] bodyBytes;
    }

    public interface Listener {

        void onStart(HttpDownloadTask task);

        void onFailure(HttpDownloadTask task, Result result);

        void onSuccess(HttpDownloadTask task, Result result);

        void onProgress(HttpDownloadTask task, Progress... progress);
    }
}
