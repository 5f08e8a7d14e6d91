/*
 * Bridges four named capture calls (audio, image, video, and capture with an overlay) to Android
 * activities started for a result. Each outcome goes back through the transaction id the call
 * arrived with. Before launching, each handler stores a RequestData in pendingRequests under its
 * method name, so only one capture of each kind can be outstanding; a second call of the same kind
 * is rejected with code 1 until the first ends. onActivityResult maps the request code (0 audio, 1
 * image, 2 video, 3 overlay) back to that key and removes the entry. It then resolves with file
 * metadata or rejects with a coded map from buildResult.
 */
package com.fenmero.app.api.capture;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.MediaUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Capture extends ApiBase {

    /**
     * Keyed by method name ("captureAudio", "captureImage", "captureVideo", "captureWithOverlay"),
     * with a RequestData as value. Every access goes through the three synchronized helpers below,
     * so checking for a key and inserting it happen as one step.
     */
    private final HashMap pendingRequests = new HashMap();

    /**
     * Replaced on every overlay call; holds the defaults overwritten by whatever args were read
     * before the first missing key.
     */
    private Capture.CaptureParam captureParam = null;

    public Capture(Context context) {
        super(context);
        // On R and later each method needs only its capture permission; below R every method also
        // asks for WRITE_EXTERNAL_STORAGE. Each name is registered with its handler and the listed
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.registerMethodWithPermissions("captureAudio", (transactionId, args) -> this.handleCaptureAudio(transactionId, args), new String[] {
                    Manifest.permission.RECORD_AUDIO
            });
            this.registerMethodWithPermissions("captureVideo", (transactionId, args) -> this.handleCaptureVideo(transactionId, args), new String[] {
                    Manifest.permission.CAMERA
            });
            this.registerMethodWithPermissions("captureImage", (transactionId, args) -> this.handleCaptureImage(transactionId, args), new String[] {
                    Manifest.permission.CAMERA
            });
            this.registerMethodWithPermissions("captureWithOverlay", (transactionId, args) -> this.handleCaptureWithOverlay(transactionId, args), new String[] {
                    Manifest.permission.CAMERA
            });
        } else {
            this.registerMethodWithPermissions("captureAudio", (transactionId, args) -> this.handleCaptureAudio(transactionId, args), new String[] {
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            this.registerMethodWithPermissions("captureVideo", (transactionId, args) -> this.handleCaptureVideo(transactionId, args), new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            this.registerMethodWithPermissions("captureImage", (transactionId, args) -> this.handleCaptureImage(transactionId, args), new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
            this.registerMethodWithPermissions("captureWithOverlay", (transactionId, args) -> this.handleCaptureWithOverlay(transactionId, args), new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
            });
        }
    }

    /**
     * Builds the rejection payload as a map with "code" and "message". Codes used in this class: 0
     * INTERNAL_ERR, 1 APPLICATION_BUSY, 3 NO_MEDIA_FILES, 20 NOT_SUPPORTED and -1 UNKNOWN_ERROR.
     */
    private static HashMap buildResult(int code, String message) {
        HashMap result = new HashMap();
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    /**
     * Returns false and leaves the map unchanged if the key is already pending; otherwise stores
     * requestData and returns true. Holding the lock across both steps means two concurrent calls
     * of the same kind cannot both start.
     */
    private boolean tryBeginRequest(String key, RequestData requestData) {
        synchronized (pendingRequests) {
            if (pendingRequests.containsKey(key)) {
                return false;
            }
            pendingRequests.put(key, requestData);
            return true;
        }
    }

    /**
     * Called when a launch throws after tryBeginRequest succeeded, so the key does not stay
     * blocked and later calls are not rejected as busy.
     */
    private void endRequest(String key) {
        synchronized (pendingRequests) {
            pendingRequests.remove(key);
        }
    }

    /**
     * Returns the stored entry, or null when none is pending; onActivityResult treats null as a
     * result with no request behind it and ignores it.
     */
    private RequestData removeRequest(String key) {
        synchronized (pendingRequests) {
            return (RequestData)pendingRequests.remove(key);
        }
    }


    private boolean handleCaptureAudio(String transactionId, JSONObject args) {
        // Audio has no prepared output uri, so its result depends entirely on the data uri in the
        // returned intent.
        RequestData requestData = new RequestData(null, transactionId);

        if(!tryBeginRequest("captureAudio", requestData)) {
            rejectTransactionWithResult(transactionId, buildResult(1, "APPLICATION_BUSY"));
            return true;
        }

        try {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            startActivityForResult(intent, 0);
            return true;
        } catch (Exception e) {
            // Launch failed: the pending entry is cleared before rejecting with 20, so the next
            // audio call can start.
            endRequest("captureAudio");
            rejectTransactionWithResult(transactionId, buildResult(20, "NOT_SUPPORTED"));
            return true;
        }
    }

    private boolean handleCaptureImage(String transactionId, JSONObject args) {
        RequestData requestData;
        // On P and below the output uri comes from MediaUtility.createImageUri. Above P, a temp
        // file is created in the app's external Pictures directory, and its FileProvider uri
        // replaces the one from createOutputUri before the request is recorded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Uri uri = MediaUtility.createImageUri(context, "");
            requestData = new RequestData(uri, transactionId);
        } else {
            Uri uri = createOutputUri("captureImage");
            requestData = new RequestData(uri, transactionId);
            try {
                //
                // Create the File where the photo should go
                //
                String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File image = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                requestData.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", image);
            } catch (Exception e) {
                // Rejected before tryBeginRequest runs, so there is no pending entry to clear.
                rejectTransactionWithResult(transactionId, buildResult(0, "INTERNAL_ERR"));
                return true;
            }
        }

        if (!tryBeginRequest("captureImage", requestData)) {
            rejectTransactionWithResult(transactionId, buildResult(1, "APPLICATION_BUSY"));
            return true;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to write to the prepared uri. onActivityResult falls back to
            // requestData.uri when the result intent carries no data uri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.uri);
            startActivityForResult(intent, 1);
            return true;
        } catch (Exception e) {
            endRequest("captureImage");
            rejectTransactionWithResult(transactionId, buildResult(20, "NOT_SUPPORTED"));
            return true;
        }
    }

    private Uri createOutputUri(String methodName) {
        // The "S" field adds milliseconds. "captureImage" yields "<timestamp>.jpg" and
        // "captureVideo" yields "VID_<timestamp>.mp4"; any other name leaves filename empty, so
        // the File is the external storage root itself.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_S").format(new Date());
        String filename = "";

        if (methodName.equals("captureImage")) {
            filename = timestamp + ".jpg";
        } else if (methodName.equals("captureVideo")) {
            filename = "VID_" + timestamp + ".mp4";
        }

        File file = new File(Environment.getExternalStorageDirectory(), filename);

        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Mirrors handleCaptureImage with request code 2: Movies directory, "MP4_" prefix, ".mp4"
     * suffix and MediaUtility.createVideoUri on P and below.
     */
    private boolean handleCaptureVideo(String transactionId, JSONObject args) {
        RequestData requestData;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Uri uri = MediaUtility.createVideoUri(context, "");
            requestData = new RequestData(uri, transactionId);
        } else {
            Uri uri = createOutputUri("captureVideo");
            requestData = new RequestData(uri, transactionId);
            try {
                //
                // Create the File where the video should go
                //
                String videoFileName = "MP4_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
                File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                File video = File.createTempFile(
                        videoFileName,  /* prefix */
                        ".mp4",         /* suffix */
                        storageDir      /* directory */
                );
                requestData.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", video);
            } catch (Exception e) {
                rejectTransactionWithResult(transactionId, buildResult(0, "INTERNAL_ERR"));
                return true;
            }
        }

        if (!tryBeginRequest("captureVideo", requestData)) {
            rejectTransactionWithResult(transactionId, buildResult(1, "APPLICATION_BUSY"));
            return true;
        }

        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, requestData.uri);
            startActivityForResult(intent, 2);
            return true;
        } catch (Exception e) {
            endRequest("captureVideo");
            rejectTransactionWithResult(transactionId, buildResult(20, "NOT_SUPPORTED"));
            return true;
        }
    }

    private boolean handleCaptureWithOverlay (String transactionId, JSONObject args) {
        // Parse CaptureParam
        this.captureParam = new Capture.CaptureParam();
        // Defaults are set again here because captureParam is rebuilt on each call; they match the
        // field initializers.
        this.captureParam.overlayImage = "";
        this.captureParam.mode = "library";
        this.captureParam.fill = "false";
        this.captureParam.keepAspectRatio = "true";

        // Every getString throws when its key is missing, and all four share one try. The first
        // missing key therefore stops reading, and later keys keep their defaults even if present.
        // Example: args holding only "mode":"camera" throws at "overlayImage", so mode stays
        // "library".
        try {
            this.captureParam.overlayImage = args.getString("overlayImage");
            this.captureParam.mode = args.getString("mode");
            this.captureParam.fill = args.getString("fill");
            this.captureParam.keepAspectRatio = args.getString("keepAspectRatio");
        } catch (Exception e) { }

        //
        // Get content uri from an overlayImage param
        //
        Uri uri = getContentUri(this.captureParam.overlayImage);
        // When getContentUri yields a uri, its path replaces the raw overlayImage string that is
        // passed to the activity.
        if (uri != null) {
            this.captureParam.overlayImage = uri.getPath();
        }

        RequestData requestData = new RequestData(null, transactionId);
        if (!tryBeginRequest("captureWithOverlay", requestData)) {
            rejectTransactionWithResult(transactionId, buildResult(1, "APPLICATION_BUSY"));
            return true;
        }

        try {
            // Start the capture overlay activity
            Intent intent = new Intent(context, CaptureOverlay.class);
            // All four parameters travel as string extras; fill and keepAspectRatio stay the
            // strings "true"/"false", not booleans.
            intent.putExtra("OverlayImage", this.captureParam.overlayImage);
            intent.putExtra("CaptureMode", this.captureParam.mode);
            intent.putExtra("FillOverlay", this.captureParam.fill);
            intent.putExtra("KeepAspectRatio", this.captureParam.keepAspectRatio);
            this.startActivityForResult(intent, 3);
            return true;
        } catch (Exception e) {
            endRequest("captureWithOverlay");
            // Launch failure clears the pending entry and rejects with code 1.
            rejectTransactionWithResult(transactionId, buildResult(1, "APPLICATION_BUSY"));
            return true;
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String actionId = "";
        String baseActionId = "";
        String dataColumn = "";

        RequestData requestData = null;
        switch (requestCode) {
            case 0:
                requestData = removeRequest("captureAudio");
                baseActionId = "captureAudio";
                // The column is read only on the pre-Q path, to get a filesystem path from the
                // provider row.
                dataColumn = MediaStore.MediaColumns.DATA;
                break;

            case 1:
                requestData = removeRequest("captureImage");
                baseActionId = "captureImage";
                dataColumn = MediaStore.MediaColumns.DATA;
                break;

            case 2:
                requestData = removeRequest("captureVideo");
                baseActionId = "captureVideo";
                dataColumn = MediaStore.MediaColumns.DATA;
                break;

            case 3:
                RequestData overlayRequest = removeRequest("captureWithOverlay");
                // No overlay request is pending, so this result has nobody to report to and is
                // dropped.
                if (overlayRequest == null) {
                    return;
                }

                if (resultCode == Activity.RESULT_OK) {
                    String overlayActionId = overlayRequest.transactionId;
                    Bundle extras = intent.getExtras();
                    // "CaptureMethod" is compared against CaptureType. "CaptureJSON" is read as a
                    // file path for OVERLAY_URL and passed through unchanged for OVERLAY_BASE64.
                    int type = extras.getInt("CaptureMethod");
                    String data = extras.getString("CaptureJSON");

                    try {
                        if (type == CaptureType.UNDEFINED || type == CaptureType.CANCELLED) {
                            // cancelled
                            rejectTransaction(overlayActionId);
                        } else if (type == CaptureType.OVERLAY_LIBRARY){
                            // library
                            resolveTransaction(overlayActionId);
                        } else if (type == CaptureType.OVERLAY_URL) {
                            // url
                            File file = new File(data);
                            HashMap map = new HashMap();
                            map.put("fullPath", "file://" + data);
                            map.put("name", file.getName());
                            map.put("lastModifiedDate", (int) (file.lastModified() / 1000));

                            int lastDot = data.lastIndexOf(".");
                            String extension = null;
                            // Requiring lastDot > 0 means a path with no dot, or only a leading
                            // one, gives a null extension and a null type. Example: "/cache/a.png"
                            // gives extension "png", which maps to "image/png".
                            if (lastDot > 0) {
                                extension = data.substring(lastDot + 1);
                            }
                            MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                            String mimetype = null;
                            if (extension != null) {
                                mimetype = typeMap.getMimeTypeFromExtension(extension);
                            }
                            map.put("type", mimetype);
                            map.put("size", file.length());

                            resolveTransactionWithResult(overlayActionId, map);
                        } else if (type == CaptureType.OVERLAY_BASE64) {
                            // base64
                            resolveTransactionWithResult(overlayActionId, data);
                        }
                    } catch (Exception e) {
                        // Any exception while building the result rejects with -1 instead of
                        // leaving the transaction open.
                        rejectTransactionWithResult(overlayActionId, buildResult(-1, "UNKNOWN_ERROR"));
                    }

                } else {
                    // A result code other than RESULT_OK on the overlay activity rejects with code
                    // 1.
                    rejectTransactionWithResult(overlayRequest.transactionId, buildResult(1, "APPLICATION_BUSY"));
                }

                return;

            default:
                break;
        }

        if (requestData == null) {
            return;
        }

        actionId = requestData.transactionId;
        boolean failed = false;
        Uri uri = null;

        // A uri is chosen only on RESULT_OK: first the returned intent's data, then the prepared
        // output uri. Any other result code leaves uri null, which sets failed and rejects with
        // code 3.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null && intent.getData() != null) {
                uri = intent.getData();
            }
            if (uri == null && requestData.uri != null) {
                uri = requestData.uri;
            }
        }

        if (uri != null) {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            // Above P the content is copied into a temp file, and that copy is what gets
            // described. On P and below, the provider row's path is used directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                InputStream in;

                try {
                    in = contentResolver.openInputStream(uri);

                } catch (IOException e) {
                    // An IOException from opening the uri, including FileNotFoundException,
                    // rejects with code 3 and stops.
                    rejectTransactionWithResult(actionId, buildResult(3, "NO_MEDIA_FILES"));
                    return;
                }


                // Try-with-resources closes the input after copying. The inner block closes the
                // output before file.length() is read, so size counts every byte written.
                try (InputStream inputIn = in) {
                    long timestamp = System.currentTimeMillis();
                    // Example: an image gets a name of the form "yyyyMMdd_HHmmss_S.jpg" and a
                    // video gets ".mp4". Audio hits the default case and gets no extension, so its
                    // type resolves to null.
                    String filename = MediaUtility.formatTimestamp(new Date(timestamp), "yyyyMMdd_HHmmss_S");
                    switch (baseActionId) {
                        case "captureVideo":
                            filename = filename + ".mp4";
                            break;
                        case "captureImage":
                            filename = filename + ".jpg";
                            break;
                        default:
                            break;
                    }

                    File file = new File(MediaUtility.getTempDir(context), filename);
                    // Passing false overwrites any existing file of the same name instead of
                    // appending to it.
                    try (FileOutputStream out = new FileOutputStream(file, false)) {
                        byte[] largeBuffer = new byte[DEFAULT_BUFFER_SIZE];
                        int bytesRead = 0;
                        // Copies in DEFAULT_BUFFER_SIZE chunks; read returns -1 at end of stream,
                        // and each write uses only the bytesRead bytes filled.
                        while ((bytesRead = inputIn.read(largeBuffer)) != -1) {
                            out.write(largeBuffer, 0, bytesRead);
                        }
                    }


                    HashMap map = new HashMap();

                    // Same metadata keys as the overlay URL case, but wrapped in a one-element
                    // list.
                    map.put("fullPath", "file://" + file.getAbsolutePath());
                    map.put("name", file.getName());
                    map.put("lastModifiedDate", (int) (file.lastModified() / 1000));

                    {

                        String path = file.getAbsolutePath();
                        int lastDot = path.lastIndexOf(".");
                        String extension = null;
                        if (lastDot > 0) {
                            extension = path.substring(lastDot + 1);
                        }
                        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                        String mimetype = null;
                        if (extension != null) {
                            mimetype = typeMap.getMimeTypeFromExtension(extension);
                        }
                        map.put("type", mimetype);
                        map.put("size", file.length());
                    }
                    ArrayList list = new ArrayList();
                    list.add(map);
                    resolveTransactionWithResult(actionId, list);
                } catch (IOException e1) {
                    rejectTransactionWithResult(actionId, buildResult(3, "NO_MEDIA_FILES"));
                }


            } else {
                try {
                    // The do/while(false) acts as a block that can be left with break. A null
                    // cursor breaks out to failed = true, which rejects with code 3 at the end.
                    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                    do {
                        if (cursor == null) {
                            break;
                        }
                        // An exception while reading the row, for example from an empty cursor or
                        // a missing column, is caught by the outer catch and rejects with code 3.
                        // The finally block closes the cursor even then.
                        cursor.moveToFirst();
                        String path;
                        try {
                            path = cursor.getString(cursor.getColumnIndex(dataColumn));
                        } finally {
                            cursor.close();
                        }
                        File file = new File(path);

                        ArrayList list = new ArrayList();


                        HashMap map = new HashMap();

                        map.put("fullPath", "file://" + path);
                        map.put("name", file.getName());
                        map.put("lastModifiedDate", (int) (file.lastModified() / 1000));

                        {
                            int lastDot = path.lastIndexOf(".");
                            String extension = null;
                            if (lastDot > 0) {
                                extension = path.substring(lastDot + 1);
                            }
                            MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                            String mimetype = null;
                            if (extension != null) {
                                mimetype = typeMap.getMimeTypeFromExtension(extension);
                            }
                            map.put("type", mimetype);
                            map.put("size", file.length());
                        }
                        list.add(map);
                        resolveTransactionWithResult(actionId, list);
                        // Returning here skips the failed check below, so a resolved transaction
                        // is never also rejected.
                        return;
                    } while(false);

                    {
                        // Reached only after the break for a null cursor.
                        failed = true;
                    }
                } catch (Exception e) {
                    rejectTransactionWithResult(actionId, buildResult(3, "NO_MEDIA_FILES"));
                }
            }
        } else {
            failed = true;
        }
        if (failed) {
            rejectTransactionWithResult(actionId, buildResult(3, "NO_MEDIA_FILES"));
        }
    }

    /***
     *  Class definitions below
     */

    static class CaptureParam {
        /**
         * Defaults for any overlay argument not read from args.
         */
        String overlayImage = "";
        String mode = "library";
        String fill = "false";
        String keepAspectRatio = "true";
    }

    /**
     * transactionId is fixed at construction. uri stays mutable because the image and video
     * handlers replace it with the FileProvider uri after the object is built.
     */
    static class RequestData {
        final String transactionId;
        Uri uri;

        RequestData(Uri uri, String transactionId) {
            this.transactionId = transactionId;
            this.uri = uri;
        }
    }

    /**
     * Values expected in the overlay activity's "CaptureMethod" extra. UNDEFINED and CANCELLED
     * both reject without a payload, and OVERLAY_LIBRARY resolves without one.
     */
    public static class CaptureType {
        public static final int UNDEFINED = -1;
        public static final int CANCELLED = 0;
        public static final int OVERLAY_LIBRARY = 1;
        public static final int OVERLAY_URL = 2;
        public static final int OVERLAY_BASE64 = 3;
    }

    /**
     * 4096-byte chunk size for copying returned media into the temp file.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
}
