/*
 * Provides two file operations addressed by request id: downloading a URL to local storage and
 * extracting a zip archive into a directory. Both read their arguments from the JSON object, map
 * them through getContentUri, and check each resulting Uri against the whitelist under its own
 * method and argument key before touching files. Extraction runs on the calling thread, while a
 * download runs on a new thread that later resolves or rejects the transaction and emits
 * downloadProgress events. Failures are reported through rejectTransactionWithResult codes, and
 * each handler returns true whenever it reaches a return.
 */
package com.fenmero.app.api.utilities;

import android.content.Context;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Utilities extends ApiBase {

    public Utilities(Context context) {
        super(context);
        registerMethod("download", (requestId, argsObj) -> download(requestId, argsObj));
        registerMethod("unzip", (requestId, argsObj) -> unzip(requestId, argsObj));
    }

    /**
     * Streams each entry of zipFile into targetDirectory, creating directories as needed; any
     * IOException, including a rejected path, aborts the whole extraction and propagates, leaving
     * entries already written in place.
     */
    private static void unzipFiles(File zipFile, File targetDirectory) throws IOException {
        ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                // The name is resolved against the target and canonicalized, collapsing ".."
                // segments and symlinks before the containment check; for example, entry ../x
                // under /data/t becomes /data/x and fails that check.
                File file = new File(targetDirectory, ze.getName()).getCanonicalFile();
                File dir = ze.isDirectory() ? file : file.getParentFile();

                // Entries resolving outside the target directory are rejected
                if (!file.getPath().startsWith(targetDirectory.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid file path: " + ze.getName());

                // For a directory entry dir is the entry itself, otherwise its parent; mkdirs
                // returning false while the directory is still absent means creation failed.
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Cannot create directory: " + dir.getAbsolutePath());

                if (ze.isDirectory())
                    continue;

                FileOutputStream fout = new FileOutputStream(file);
                try {
                    // zis.read returns -1 at the end of the current entry rather than the archive,
                    // so this loop copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    fout.close();
                }

                // ZipEntry.getTime is -1 when the archive stores no time, so the timestamp is
                // copied only when one is present.
                if (ze.getTime() > 0)
                    file.setLastModified(ze.getTime());
            }
        } finally {
            // Closing zis also closes the wrapped buffered and file streams.
            zis.close();
        }
    }

    /**
     * Validates arguments, checks the whitelist and clears a leftover temporary file on the
     * calling thread, then hands the transfer to a background thread that settles the transaction
     * after this method has returned.
     */
    private boolean download(String requestId, JSONObject argsObj) {
        String url = "";
        String destination = "documents";
        // Timeout is in seconds and defaults to 60; destination defaults to "documents".
        int timeout = 60;

        try {
            url = argsObj.getString("url");
        } catch (Exception e) {
            rejectTransactionWithResult(requestId, "ILLEGAL_PARAMETER");
            return true;
        }


        // A missing or wrongly typed timeout or destination silently keeps its default.
        try {
            timeout = argsObj.getInt("timeout");
        } catch (Exception e) {
        }

        try {
            destination = argsObj.getString("destination");
        } catch (Exception e) {
        }

        Uri remoteUri = getContentUri(url);
        Uri localUri = getContentUri(destination);

        final File downloadedFile = new File(localUri.getPath());
        // Data is written to a sibling with .tmp appended, e.g. report.pdf.tmp, so a partial
        // transfer stays under the temporary name.
        final File temporaryFile = new File(downloadedFile.getPath() + ".tmp");

        // Both the remote URL and the local destination must pass the whitelist for this API and
        // their own argument key; either failure rejects with WHITELIST_BLOCKED.
        if (!isPermittedWithArgs(remoteUri.toString(), "fenmero.utilities.download", "url")) {
            rejectTransactionWithResult(requestId, "WHITELIST_BLOCKED");
            return true;
        }
        if (!isPermittedWithArgs(localUri.toString(), "fenmero.utilities.download", "destination")) {
            rejectTransactionWithResult(requestId, "WHITELIST_BLOCKED");
            return true;
        }
        // A temporary file from an earlier attempt is removed so createNewFile in the worker can
        // succeed; if it cannot be deleted the request fails at once.
        if (temporaryFile.exists() && !temporaryFile.delete()) {
            rejectTransactionWithResult(requestId, "UNKNOWN_ERROR");
            return true;
        }

        final String remoteUrl = url;
        final int timeoutSeconds = timeout;

        // Downloads into the temporary file, then renames it to the destination
        new Thread() {
            // Highest percentage reported so far, so each downloadProgress value is larger than
            // the previous one.
            private long lastProgress = 0;
            @Override
            public void run() {
                URL remoteFile;
                HttpURLConnection connection = null;
                InputStream is = null;
                OutputStream os = null;
                try {
                    // createNewFile returning false, for instance when the file appeared after the
                    // earlier cleanup, is turned into an exception and reported as CONNECT_FAILED
                    // by the generic catch.
                    if (!temporaryFile.createNewFile())
                        throw new Exception();
                    remoteFile = new URL(remoteUrl);
                    connection = (HttpURLConnection) remoteFile.openConnection();
                    // Both timeouts take milliseconds, so the default 60 seconds becomes 60000.
                    connection.setReadTimeout(timeoutSeconds * 1000);
                    connection.setConnectTimeout(timeoutSeconds * 1000);
                    connection.setUseCaches(false);
                    connection.connect();
                    // Any status other than 200, such as 204 or 206, rejects with CONNECT_FAILED.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        rejectTransactionWithResult(requestId, "CONNECT_FAILED");
                        return;
                    }
                    // getContentLength is -1 when the server sends no length, which turns off the
                    // progress events below.
                    long fileLength = connection.getContentLength(); // total size
                    is = connection.getInputStream();
                    os = new FileOutputStream(temporaryFile);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = is.read(data)) != -1) {
                        // Checked once per chunk, so an interrupt takes effect only after the next
                        // read returns.
                        if (isInterrupted()) {
                            is.close();
                            rejectTransactionWithResult(requestId, "CONNECT_FAILED");
                            return;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) {
                            // Integer percentage of bytes received, e.g. 1536 of 4096 bytes gives
                            // 37; an event fires only when this whole number rises.
                            long progress = total * 100 / fileLength;
                            if (lastProgress < progress) {
                                lastProgress = progress;
                                fireEventWithData("downloadProgress", progress);
                            }
                        }
                        os.write(data, 0, count);
                    }
                    // An existing destination is deleted first because File.renameTo can fail when
                    // the target already exists.
                    if (downloadedFile.exists())
                        downloadedFile.delete();
                    if (!temporaryFile.renameTo(downloadedFile)) {
                        rejectTransactionWithResult(requestId, "UNKNOWN_ERROR");
                        return;
                    }
                    // The name and fullPath keys describe the final file, not the temporary one.
                    HashMap resultMap = new HashMap();
                    resultMap.put("name", downloadedFile.getName());
                    resultMap.put("fullPath", downloadedFile.getAbsolutePath());
                    resolveTransactionWithResult(requestId, resultMap);
                } catch (MalformedURLException e) {
                    rejectTransactionWithResult(requestId, "ILLEGAL_PARAMETER");
                } catch (Exception e) {
                    rejectTransactionWithResult(requestId, "CONNECT_FAILED");
                } finally {
                    // The output stream is closed in its own try so a failure there still lets the
                    // input stream close, and the connection is disconnected last.
                    try {
                        try {
                            if (os != null)
                                os.close();
                        } catch (Exception ex) {
                        }
                        if (is != null)
                            is.close();
                    } catch (Exception ex) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }.start();
        return true;
    }

    /**
     * Runs extraction on the calling thread and resolves with the target directory's name and
     * absolute path once all entries are written.
     */
    private boolean unzip(String requestId, JSONObject argsObj) {
        String source = "";
        String target = "";
        // Both source and target are required; a missing one rejects with ILLEGAL_PARAMETER before
        // any path handling.
        try {
            source = argsObj.getString("source");
            target = argsObj.getString("target");
        } catch (Exception e) {
            rejectTransactionWithResult(requestId, "ILLEGAL_PARAMETER");
            return true;
        }

        Uri src = getContentUri(source);
        Uri dest = getContentUri(target);

        if (!isPermittedWithArgs(src.toString(), "fenmero.utilities.unzip", "source")) {
            rejectTransactionWithResult(requestId, "WHITELIST_BLOCKED");
            return true;
        }
        if (!isPermittedWithArgs(dest.toString(), "fenmero.utilities.unzip", "target")) {
            rejectTransactionWithResult(requestId, "WHITELIST_BLOCKED");
            return true;
        }

        File zipFile = new File(src.getPath());
        File targetDirectory = new File(dest.getPath());
        try {
            unzipFiles(zipFile, targetDirectory);
        } catch (IOException e) {
            rejectTransactionWithResult(requestId, "UNZIP_ERROR");
            return true;
        }

        HashMap resultMap = new HashMap();
        resultMap.put("name", targetDirectory.getName());
        resultMap.put("fullPath", targetDirectory.getAbsolutePath());
        resolveTransactionWithResult(requestId, resultMap);
        return true;
    }
}
