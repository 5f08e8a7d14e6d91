/*
 * A bound service that drives contents updates in three steps a client calls through
 * ServiceBinder. checkForUpdate queries the configured endpoint with AWSAPIInvokeTask and keeps
 * the answer in updateInfo when it is newer than the current contents. startUpdate downloads that
 * archive on a new thread and registers it with ContentsManager. extract unzips a registered
 * archive on another thread. Every result reaches the client only as a local broadcast carrying a
 * state number, and startUpdate needs an earlier check to have stored updateInfo.
 */
package com.fenmero.app.contents;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.fenmero.app.FenmeroBuildConfig;
import com.fenmero.app.tasks.AWSAPIInvokeTask;
import com.fenmero.app.utilities.UUIDUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Checks for, downloads and extracts the web contents.
 * Its state is broadcast locally with INTENT_ACTION_CONTENTS_UPDATE and INTENT_ACTION_CONTENTS_EXTRACT.
 */
public class ContentsUpdateService extends Service implements AWSAPIInvokeTask.Listener {

    public static final String INTENT_ACTION_CONTENTS_UPDATE = "com.fenmero.intent.action.CONTENTS_UPDATE";
    public static final String INTENT_ACTION_CONTENTS_EXTRACT = "com.fenmero.intent.action.CONTENTS_EXTRACT";

    /**
     * The value numbers travel in broadcast extras. fromValue maps an unknown number to IDLE, so 9
     * becomes IDLE.
     */
    public enum ContentsUpdateState {
        IDLE(0),
        CHECK_LATEST_CONTENTS_VERSION(1),
        NEW_CONTENTS_AVAILABLE(2),
        DOWNLOADING(3),
        DOWNLOAD_FINISHED(4),
        NO_CONTENTS_UPDATE(5),
        DOWNLOAD_CANCELLED(6);

        public final int value;

        ContentsUpdateState(int value) {
            this.value = value;
        }

        /**
         * Linear search over the seven states; the first match wins.
         */
        public static ContentsUpdateState fromValue(int value) {
            for (ContentsUpdateState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return IDLE;
        }
    }

    public enum ContentsExtractState {
        IDLE(0),
        BEGIN(1),
        EXTRACTING(2),
        EXTRACTED(3),
        CANCELLED(4);

        public final int value;

        ContentsExtractState(int value) {
            this.value = value;
        }

        /**
         * Same scheme as the update state: unknown numbers such as 7 map to IDLE.
         */
        public static ContentsExtractState fromValue(int value) {
            for (ContentsExtractState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return IDLE;
        }
    }

    /**
     * These methods run on the caller's thread. Only the download and the extraction move to
     * background threads.
     */
    public class ServiceBinder extends Binder {

        // Asks the server for the latest contents version.
        public void checkForUpdate() {
            ContentsUpdateService.this.checkForUpdate();
        }

        // Stops the running check or download.
        public void cancelUpdateCheck() {
            ContentsUpdateService.this.cancelUpdateCheck();
        }

        // Downloads the contents that the last check found.
        public void startUpdate() {
            ContentsUpdateService.this.startUpdate();
        }

        // Extracts the archive of the contents into the contents directory.
        public void extract(String contentsId) {
            ContentsUpdateService.this.extract(contentsId);
        }
    }

    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Used only to post the extract broadcasts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AWSAPIInvokeTask checkTask;
    private ContentsUpdateInfo updateInfo;
    /**
     * volatile because it is written on the caller's thread and read by the download thread on
     * every loop pass.
     */
    private volatile boolean downloadCancelled;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void sendUpdateState(Intent intent, ContentsUpdateState state) {
        intent.setAction(INTENT_ACTION_CONTENTS_UPDATE);
        // The state number goes in the extra "CONTENTS_UPDATE_STATE". This is sent from whichever
        // thread is running, including the download thread.
        intent.putExtra("CONTENTS_UPDATE_STATE", state.value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendExtractState(Intent intent, ContentsExtractState state, String contentsId) {
        intent.setAction(INTENT_ACTION_CONTENTS_EXTRACT);
        intent.putExtra("CONTENTS_EXTRACT_STATE", state.value);
        intent.putExtra("CONTENTS_ID", contentsId);
        // sent from the main thread, after the caller of extract() has registered its receiver
        mainHandler.post(() -> LocalBroadcastManager.getInstance(this).sendBroadcast(intent));
    }

    /**
     * The task is kept in checkTask so it can be cancelled; its reply is handled in
     * onTaskFinished.
     */
    void checkForUpdate() {
        AWSAPIInvokeTask.Param param = new AWSAPIInvokeTask.Param();
        param.cognitoIdentityId = FenmeroBuildConfig.CONTENTS_UPDATE_IDENTITY_ID;
        param.method = "GET";
        param.url = FenmeroBuildConfig.CONTENTS_UPDATE_URL;

        checkTask = new AWSAPIInvokeTask();
        checkTask.setService(this);
        checkTask.execute(param);
    }

    /**
     * The flag is set even when no check is running, which stops a running download at its next
     * read.
     */
    void cancelUpdateCheck() {
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        downloadCancelled = true;
    }

    @Override
    public void onTaskStarted(AWSAPIInvokeTask task) {
        sendUpdateState(new Intent(), ContentsUpdateState.CHECK_LATEST_CONTENTS_VERSION);
    }

    @Override
    public void onTaskCancelled(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
        // Reports DOWNLOAD_CANCELLED although what was cancelled was the version check.
        sendUpdateState(new Intent(), ContentsUpdateState.DOWNLOAD_CANCELLED);
    }

    @Override
    public void onTaskProgress(AWSAPIInvokeTask task, AWSAPIInvokeTask.Progress... progress) {
    }

    @Override
    public void onTaskFinished(AWSAPIInvokeTask task, AWSAPIInvokeTask.Result result) {
        // The field is cleared only if this is the current task, so a stale finish cannot drop a
        // newer task's reference.
        if (checkTask == task) {
            checkTask = null;
        }

        // Only a 200 status with a body is parsed; anything else yields null.
        ContentsUpdateInfo info = (result != null && HttpURLConnection.HTTP_OK == result.httpStatus && result.response != null)
                ? new ContentsUpdateInfo(result.response) : null;
        ContentsInfo ci = ContentsManager.getInstance().getCurrentContentsInfo(this);

        // a newer version than the current contents is available
        if (info != null && info.contentsUrl != null && ci != null && info.latestVersion > ci.localVersion) {
            updateInfo = info;
            Intent intent = new Intent();
            intent.putExtra("FORCE_CONTENTS_UPDATE", info.forceUpdate);
            intent.putExtra("SILENT_CONTENTS_UPDATE", info.silentUpdate);
            sendUpdateState(intent, ContentsUpdateState.NEW_CONTENTS_AVAILABLE);
        } else {
            sendUpdateState(new Intent(), ContentsUpdateState.NO_CONTENTS_UPDATE);
        }
    }

    void startUpdate() {
        // A local copy keeps a later check that replaces updateInfo from changing this download.
        final ContentsUpdateInfo info = updateInfo;
        if (info == null) {
            sendUpdateState(new Intent(), ContentsUpdateState.DOWNLOAD_CANCELLED);
            return;
        }

        final Context context = getApplicationContext();
        // Reset before the thread starts, so a cancel that came before startUpdate has no effect.
        downloadCancelled = false;
        new Thread(() -> download(context, info)).start();
    }

    // Downloads the contents archive into the contents directory and registers it as new contents.
    private void download(Context context, ContentsUpdateInfo info) {
        ContentsManager cm = ContentsManager.getInstance();
        File dir = cm.getContentsDir(context);
        // A random file name keeps separate downloads from overwriting each other.
        File file = new File(dir, UUIDUtility.generate() + ".zip");
        boolean downloaded = false;

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            dir.mkdirs();
            conn = (HttpURLConnection) new URL(info.contentsUrl).openConnection();
            // A status other than 200 leaves downloaded false; the file is deleted and
            // DOWNLOAD_CANCELLED is sent.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                int contentLength = conn.getContentLength();
                int currentLength = 0;
                int percent = -1;
                in = new BufferedInputStream(conn.getInputStream());
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // The cancel flag is checked before each read; stopping this way leaves downloaded
                // false.
                while (!downloadCancelled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    currentLength += len;

                    // progress is sent for each percent (once, when the length is unknown)
                    int p = contentLength > 0 ? (int) (currentLength * 100L / contentLength) : 0;
                    if (p != percent) {
                        percent = p;
                        Intent intent = new Intent();
                        intent.putExtra("DOWNLOAD_CURRENT_LENGTH", currentLength);
                        intent.putExtra("DOWNLOAD_CONTENT_LENGTH", contentLength);
                        sendUpdateState(intent, ContentsUpdateState.DOWNLOADING);
                    }
                }
                downloaded = !downloadCancelled;
            }
        } catch (IOException e) {
            downloaded = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close marks the download as failed, since the file may be
                    // incomplete.
                    downloaded = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A null from createContents is handled like a failed download.
        WebContents contents = downloaded ? cm.createContents(context, info.latestVersion, Uri.fromFile(file).toString()) : null;
        if (contents == null) {
            file.delete();
            sendUpdateState(new Intent(), ContentsUpdateState.DOWNLOAD_CANCELLED);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("CONTENTS_ID", contents.getId());
        sendUpdateState(intent, ContentsUpdateState.DOWNLOAD_FINISHED);
    }

    void extract(final String contentsId) {
        final Context context = getApplicationContext();
        new Thread(() -> extractContents(context, contentsId)).start();
    }

    // Opens the archive of the contents: "app-asset:///<path>" from the assets, otherwise a file.
    private static InputStream openArchive(Context context, String localContents) throws IOException {
        Uri uri = Uri.parse(localContents);
        if ("app-asset".equals(uri.getScheme())) {
            return context.getAssets().open(uri.getPath().substring(1));
        }
        return new FileInputStream(uri.getPath());
    }

    // Unzips the archive into "<contents dir>/<id>/" and records it as the extracted contents.
    private void extractContents(Context context, String contentsId) {
        // BEGIN is always sent, even for an unknown id, which is then followed by CANCELLED.
        sendExtractState(new Intent(), ContentsExtractState.BEGIN, contentsId);

        ContentsManager cm = ContentsManager.getInstance();
        ContentsInfo ci = cm.getContentsInfo(contentsId);
        File dir = new File(cm.getContentsDir(context), contentsId);
        boolean extracted = false;

        if (ci != null && ci.localContents != null) {
            ZipInputStream zis = null;
            try {
                // count the entries first, for the progress
                int totalEntryCount = 0;
                zis = new ZipInputStream(new BufferedInputStream(openArchive(context, ci.localContents)));
                // This first pass reads only entry headers to count them, so the archive is opened
                // twice.
                while (zis.getNextEntry() != null) {
                    totalEntryCount++;
                }
                zis.close();

                dir.mkdirs();
                zis = new ZipInputStream(new BufferedInputStream(openArchive(context, ci.localContents)));
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                for (int currentEntry = 0; (entry = zis.getNextEntry()) != null; currentEntry++) {
                    File file = new File(dir, entry.getName());
                    // Each entry must resolve under the target directory, and the trailing
                    // separator excludes a sibling such as "<id>x". An entry like "../x" throws,
                    // which ends with CANCELLED while files written so far stay on disk.
                    if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid entry: " + entry.getName());
                    }

                    long extractedLength = 0;
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // Parent directories are created for archives that lack explicit directory
                        // entries.
                        file.getParentFile().mkdirs();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            int len;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            while ((len = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                extractedLength += len;
                            }
                        } finally {
                            out.close();
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra("TOTAL_ENTRY_COUNT", totalEntryCount);
                    // Zero-based: an archive with 3 entries reports 0, 1 and 2, with a total of 3.
                    intent.putExtra("CURRENT_ENTRY", currentEntry);
                    // getSize is -1 when the size is not known in advance; the extracted byte
                    // count is used then.
                    intent.putExtra("FILE_LENGTH", entry.getSize() > 0 ? entry.getSize() : extractedLength);
                    intent.putExtra("EXTRACTED_LENGTH", extractedLength);
                    sendExtractState(intent, ContentsExtractState.EXTRACTING, contentsId);
                }

                // Recorded only after every entry has been written.
                cm.setLocalPath(context, contentsId, dir);
                extracted = true;
            } catch (IOException e) {
                extracted = false;
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        sendExtractState(new Intent(), extracted ? ContentsExtractState.EXTRACTED : ContentsExtractState.CANCELLED, contentsId);
    }
}
