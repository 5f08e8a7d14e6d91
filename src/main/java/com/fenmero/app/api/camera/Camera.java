/*
 * Exposes camera capture, gallery picking, torch control and photo-album saving as named methods
 * on the ApiBase bridge, and answers each call by resolving or rejecting the transaction for its
 * callback id. getPicture turns the JSON arguments into a RequestData, starts a capture or pick
 * activity and queues the request. onActivityResult drains that queue and passes each request to
 * handleCameraResult or handleGalleryResult. Those handlers decode, rotate and scale the image,
 * may store it through saveImageToMediaStore, and answer with Base64 text or a file URI. Their
 * temporary files go into the MediaUtility temp directory, which cleanup deletes as a whole.
 */
package com.fenmero.app.api.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.utilities.MediaUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends ApiBase {

    /**
     * One request code is shared by every getPicture launch, so onActivityResult can tell these
     * results apart from others but cannot tell one request from another; it goes only by queue
     * order.
     */
    private static final int REQUEST_PICTURE = 61697;


    /**
     * These codes travel as the "code" entry of the map that setFlashlight rejects with. SYSTEM
     * covers a missing camera service and any thrown exception; CAMERA_NO_FLASH means the first
     * camera reports no flash unit.
     */
    @SuppressLint("DefaultLocale")
    class Error {
        static final int SYSTEM = 0;
        static final int CAMERA_NO_FLASH = 2;
    }

    /**
     * getPicture rejects any other value, and it treats every accepted value except CAMERA as a
     * gallery pick.
     */
    class PictureSourceType {
        static final int CAMERA = 1;//Take picture using device's camera.
        static final int PHOTOLIBRARY = 0;//Choose image from picture library (same as SAVEDPHOTOALBUM for Android)
        static final int SAVEDPHOTOALBUM = 2;//Choose image from picture library (same as PHOTOLIBRARY for Android)
    }


    /**
     * Besides choosing the form of the answer, DATA_URL makes missing target sizes default to 1024
     * instead of -1.
     */
    class DestinationType {
        static final int DATA_URL = 0;//Return base64 encoded string.
        static final int FILE_URI = 1;//Return file uri.
    }

    /**
     * Selects the compress format and the file extension; any value other than PNG is written as
     * JPEG.
     */
    class EncodingType {
        static final int JPEG = 0;//Return JPEG encoded image.
        static final int PNG = 1;//Return PNG encoded image.
    }

    /**
     * mediaType only sets the MIME filter of the pick intent; the result handlers never read it.
     */
    class MediaType {
        static final int PICTURE = 0;//Allow selection of still pictures only. Return format.
        static final int VIDEO = 1;//Allow selection of videos only.
        static final int ALLMEDIA = 2;//Allow selection of pictures and videos.
    }

    /**
     * Holds everything one getPicture call needs once its activity returns; it waits in
     * pendingRequests between launch and result.
     */
    static class RequestData {
        String callbackId;

        int sourceType;
        int mediaType;
        int destinationType;
        int encodingType;
        int quality;
        /**
         * A null here means the argument was absent. getPicture then sets it to 1024 or -1, so the
         * handlers can unbox it without a null check.
         */
        Integer targetWidth;
        Integer targetHeight;
        boolean saveToPhotoAlbum;
        boolean correctOrientation;
        boolean resize;
        /**
         * For captures this is set before launch as the EXTRA_OUTPUT target. It is replaced by the
         * returned intent's data URI whenever one comes back.
         */
        Uri imageUri;

    }

    /**
     * FIFO of requests waiting for an activity result. getPicture offers at the tail, and
     * onActivityResult polls until the queue is empty.
     */
    private final LinkedList<RequestData> pendingRequests = new LinkedList<RequestData>();


    /**
     * Binds each bridge method name to its private handler; some names also carry the permissions
     * passed to registerMethodWithPermissions.
     */
    public Camera(Context context) {
        super(context);

        registerMethod("light", (callbackId, arguments) ->{
            return setFlashlight(callbackId, arguments);});

        // From Android 13 getPicture lists only the camera permission; below that it also lists
        // external-storage read and write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerMethodWithPermissions("getPicture", (callbackId, arguments) ->{
                return getPicture(callbackId, arguments);}, new String[]{Manifest.permission.CAMERA});
        } else {
            registerMethodWithPermissions("getPicture", (callbackId, arguments) ->{
                return getPicture(callbackId, arguments);}, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        }

        // From Android 11 cleanup and saveToPhotoAlbum are registered without permissions; below
        // that they list external-storage write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerMethod("cleanup", (callbackId, arguments) ->{
                return cleanup(callbackId, arguments);});
            registerMethod("saveToPhotoAlbum", (callbackId, arguments) ->{
                return saveToPhotoAlbum(callbackId, arguments);});
        } else {
            registerMethodWithPermissions("cleanup", (callbackId, arguments) ->{
                return cleanup(callbackId, arguments);}, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            registerMethodWithPermissions("saveToPhotoAlbum", (callbackId, arguments) ->{
                return saveToPhotoAlbum(callbackId, arguments);}, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

        }

        // The handler only resolves, so any effect of this call comes from the camera permission
        // registered with it.
        registerMethodWithPermissions("requestPermission", (callbackId, arguments) ->{
            return requestPermission(callbackId, arguments);}, new String[]{Manifest.permission.CAMERA});
    }


    /**
     * Reads the whole file into memory in 4 KB chunks; read returns -1 at end of file, which ends
     * the loop. Both streams are closed even when reading throws.
     */
    private static byte[] readFileBytes(String srcPath)
            throws IOException {
        BufferedInputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(srcPath));
            os = new ByteArrayOutputStream();

            int readlen = 0;
            byte[] buffer = new byte[1024 * 4];
            while ((readlen = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, readlen);
            }

            byte[] bytes = os.toByteArray();

            return bytes;
        } finally {
            if (is != null)
                is.close();

            if (os != null)
                os.close();
        }
    }


    /**
     * Creates or truncates dstPath and writes all of data. The finally block closes the stream
     * even if the write throws.
     */
    private static void writeBytesToFile(byte[] data, String dstPath)
            throws IOException {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(dstPath));
            os.write(data);
            os.flush();
        } finally {
            if (os != null)
                os.close();
        }
    }

    /**
     * Deletes depth-first and stops at the first entry it cannot remove, returning false and
     * leaving the remaining entries in place. A missing path also yields false.
     */
    private static boolean deleteRecursively(File f) {
        if (!f.exists())
            return false;

        if (f.isDirectory()) {
            for (String c : f.list()) {
                if (!deleteRecursively(new File(f, c)))
                    return false;
            }
        }

        return f.delete();
    }

    /**
     * Removes the entire temp directory, including files that earlier FILE_URI answers still point
     * to. The boolean from deleteRecursively is ignored, so a missing directory still resolves.
     */
    private boolean cleanup(String callbackId, JSONObject arguments) {
        try {
            String tmpPath = MediaUtility.getTempDir(this.context);
            File dir = new File(tmpPath);
            deleteRecursively(dir);

            resolveTransaction(callbackId);
        } catch (Exception e) {
            rejectTransactionWithResult(callbackId, e.getMessage());
        }
        return true;
    }

    /**
     * Maps the EXIF orientation tag to degrees. A missing tag (default 0), mirrored orientations
     * and any read failure all yield 0.
     */
    private static int readExifRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Used for camera captures from Android 10 on. It decodes the full bitmap from imageUri and
     * rotates it by its EXIF tag whatever correctOrientation says. It then scales and compresses
     * the bitmap and always writes a temp copy before answering.
     */
    private void handleCameraResult(RequestData data, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            rejectTransactionWithResult(data.callbackId, "no data.");
        } else {
            try {
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) data.imageUri = uri;
                }

                Bitmap bmp = null;
                try {
                    // Decodes the image at full resolution, unlike the sampled decode used in
                    // decodeScaledBitmap.
                    bmp = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), data.imageUri);
                } catch (IOException e) {
                    rejectTransactionWithResult(data.callbackId, e.getMessage());
                    return;
                }

                // Check the orientation of the image and display it correctly
                InputStream in = this.context.getContentResolver().openInputStream(data.imageUri);
                // EXIF is read from a fresh stream of the same URI. The default 1 means normal, so
                // untagged images and mirrored orientations pass through the switch unrotated.
                ExifInterface exif = new ExifInterface(in);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                in.close();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        // filter=true smooths the rotated pixels, and the unrotated bitmap is
                        // recycled right away to free its memory.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        bmp.recycle();
                        bmp = rotatedBitmap;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_180: {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(180);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        bmp.recycle();
                        bmp = rotatedBitmap;
                        break;
                    }
                    case ExifInterface.ORIENTATION_ROTATE_270: {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                        bmp.recycle();
                        bmp = rotatedBitmap;
                        break;
                    }
                }

                //resize
                long newWidth;
                long newHeight;
                // These sizes come from the rotated bitmap, so a 90 or 270 degree turn has already
                // swapped them.
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                // With resize on, a wider target fixes the width, a taller target fixes the
                // height, and a square target forces both sizes. Otherwise the other side follows
                // the image's aspect ratio. Without positive targets the longer side becomes 1024.
                // Example: 4000x3000 with target 1024x768 gives 1024 by 3000*1024/4000 = 768. With
                // the FILE_URI defaults of -1, a 3000x4000 image gives height 1024 and width 768.
                if (data.resize) {
                    if (data.targetWidth > 0 && data.targetHeight > 0) {
                        if (data.targetWidth > data.targetHeight) {
                            newWidth = data.targetWidth;
                            // The long cast keeps height times target from overflowing int before
                            // the division.
                            newHeight = (long) height * data.targetWidth / width;
                        } else if (data.targetWidth < data.targetHeight) {
                            newHeight = data.targetHeight;
                            newWidth = (long) width * data.targetHeight / height;
                        } else {
                            newWidth = data.targetWidth;
                            newHeight = data.targetHeight;
                        }
                    } else {
                        if (width > height) {
                            newWidth = 1024;
                            newHeight = height * 1024L / width;
                        } else if (width < height) {
                            newHeight = 1024;
                            newWidth = width * 1024L / height;
                        } else {
                            newHeight = 1024;
                            newWidth = 1024;
                        }
                    }
                } else {
                    newWidth = width;
                    newHeight = height;
                }

                // Runs even without resize, then at the same size; filter=false skips bilinear
                // filtering.
                bmp = Bitmap.createScaledBitmap(bmp, (int) newWidth, (int) newHeight, false);
                if (bmp == null) {
                    rejectTransactionWithResult(data.callbackId, "resize error.");
                    return;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // quality comes straight from the request, already checked to lie in 0 to 100
                // (default 50).
                bmp.compress(data.encodingType == EncodingType.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, data.quality, baos);
                byte[] bytes = baos.toByteArray();
                bmp.recycle();

                String uriText = null;
                // The album copy uses the same compressed bytes, and its file URI replaces the
                // temp file's URI in a FILE_URI answer.
                if (data.saveToPhotoAlbum) {
                    String destFileFormat = data.encodingType == EncodingType.PNG ? "image/png" : "image/jpeg";
                    File saveFile = saveImageToMediaStore(bytes, destFileFormat, null);
                    Uri uri = Uri.fromFile(saveFile);
                    uriText = uri.toString();
                }

                // A temp copy is written for every result. For DATA_URL it is deleted again after
                // encoding, so only FILE_URI answers leave a file for cleanup to remove.
                long timeStamp = System.currentTimeMillis();
                String dateFormat = MediaUtility.formatTimestamp(new Date(timeStamp), "yyyyMMdd_HHmmss_S");
                String destFileName = dateFormat + (data.encodingType == EncodingType.PNG ? ".png" : ".jpg");
                File saveFile = new File(MediaUtility.getTempDir(this.context), destFileName);
                writeBytesToFile(bytes, saveFile.getAbsolutePath());

                String ret = null;
                if (data.destinationType == DestinationType.DATA_URL) {
                    if (bytes == null) bytes = readFileBytes(saveFile.getAbsolutePath());
                    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                    ret = Base64.encodeToString(bytes, Base64.NO_WRAP);

                    deleteRecursively(saveFile);
                } else {
                    if (uriText != null) ret = uriText;
                    else {
                        ret = Uri.fromFile(saveFile).toString();
                    }
                }
                resolveTransactionWithResult(data.callbackId, ret);
            } catch (Exception e) {
                rejectTransactionWithResult(data.callbackId, e.getMessage());
            }

        }
    }

    /**
     * Used for gallery picks and, up to Android 9, for camera captures. It resolves the URI to a
     * file, re-encodes recognised images when resize is set, and otherwise answers with the source
     * file itself.
     */
    private void handleGalleryResult(RequestData data, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            rejectTransactionWithResult(data.callbackId, "no data.");
        } else {
            try {
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) data.imageUri = uri;
                }

                String filePath = null;

                Cursor cur = null;
                try {

                    // Asks the provider for the DATA column. A null cursor, no row or no columns
                    // leave filePath null and lead to the copy below.
                    cur = this.context.getContentResolver().query(data.imageUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cur != null && cur.moveToFirst() && cur.getColumnCount() > 0)
                        filePath = cur.getString(0);
                } finally {
                    if (cur != null)
                        cur.close();
                }

                if (filePath == null) {
                    // the provider names no file: work on a copy of its content
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(this.context.getContentResolver().getType(data.imageUri));
                    // The extension comes from the provider's MIME type, so image/jpeg content
                    // gets "jpg" and passes the isImage check below.
                    File copy = new File(MediaUtility.getTempDir(this.context), MediaUtility.formatTimestamp(new Date(), "yyyyMMdd_HHmmss_S") + "." + ext);
                    try (InputStream in = this.context.getContentResolver().openInputStream(data.imageUri)) {
                        // Files.copy without options throws if the target already exists, and the
                        // outer catch turns that into a rejection.
                        Files.copy(in, copy.toPath());
                    }
                    filePath = copy.getAbsolutePath();
                }

                File srcFile = new File(filePath);
                if (!srcFile.exists()) {
                    rejectTransactionWithResult(data.callbackId, "file not found.");
                    return;
                }

                int orientation = 0;
                String fileName = srcFile.getName().toLowerCase();
                // Only these extensions are decoded and scaled. Anything else, such as a video, is
                // returned without re-encoding.
                boolean isImage = fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif");

                byte[] bytes = null;
                File saveFile = srcFile;
                String uriText = null;
                // orientation stays 0 when correctOrientation is false, so decodeScaledBitmap then
                // only scales.
                if (isImage && data.resize) {
                    if (data.correctOrientation)
                        orientation = readExifRotation(srcFile.getPath());

                    // When a FILE_URI request omitted its sizes they are -1 here, which
                    // decodeScaledBitmap reads as the image's own dimensions.
                    Bitmap scaledBmp = decodeScaledBitmap(saveFile, data.targetWidth, data.targetHeight, orientation);
                    // On the camera path up to Android 9 the capture's media store entry is
                    // deleted once decoded, so only the re-encoded copy remains.
                    if (data.sourceType == Camera.PictureSourceType.CAMERA) {
                        this.context.getContentResolver().delete(data.imageUri, null, null);
                    }

                    if (scaledBmp == null) {
                        rejectTransactionWithResult(data.callbackId, "resize error.");
                        return;
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    scaledBmp.compress(data.encodingType == EncodingType.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, data.quality, baos);
                    bytes = baos.toByteArray();
                    scaledBmp.recycle();

                    // Without saveToPhotoAlbum, uriText stays null, so a FILE_URI answer writes
                    // the compressed bytes to a new temp file below.
                    if (data.saveToPhotoAlbum) {
                        String destFileFormat = data.encodingType == EncodingType.PNG ? "image/png" : "image/jpeg";
                        File albumFile = saveImageToMediaStore(bytes, destFileFormat, null);
                        Uri uri = Uri.fromFile(albumFile);
                        uriText = uri.toString();
                    }

                } else {
                    // Nothing is re-encoded here. The answer points at the source file, which is
                    // either the provider's own file or the temp copy made above.
                    Uri uri = Uri.fromFile(saveFile);
                    uriText = uri.toString();


                }

                String ret = null;
                if (data.destinationType == DestinationType.DATA_URL) {
                    // bytes is null only when nothing was re-encoded; in that case the source
                    // file's raw bytes are sent.
                    if (bytes == null) bytes = readFileBytes(saveFile.getAbsolutePath());
                    ret = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } else {
                    if (uriText != null) ret = uriText;
                    else {
                        // Reached only after re-encoding without an album copy. The new temp file
                        // stays until cleanup runs.
                        long timeStamp = System.currentTimeMillis();
                        String dateFormat = MediaUtility.formatTimestamp(new Date(timeStamp), "yyyyMMdd_HHmmss_S");
                        String destFileName = dateFormat + (data.encodingType == EncodingType.PNG ? ".png" : ".jpg");
                        File tempFile = new File(MediaUtility.getTempDir(this.context), destFileName);
                        writeBytesToFile(bytes, tempFile.getAbsolutePath());

                        ret = Uri.fromFile(tempFile).toString();
                    }
                }

                resolveTransactionWithResult(data.callbackId, ret);

            } catch (Exception e) {
                rejectTransactionWithResult(data.callbackId, e.getMessage());
            }

        }
    }

    /**
     * Decode bitmap with inSampleSize set, then scale and rotate it to the requested size.
     */
    private static Bitmap decodeScaledBitmap(File srcFile, int reqWidth, int reqHeight, int rotateDegree) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        // Non-positive targets then fall back to those sizes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);

        if (reqWidth <= 0) reqWidth = options.outWidth;
        if (reqHeight <= 0) reqHeight = options.outHeight;

        // Subsampling keeps the decode near 640,000 pixels. For 4000x3000, sqrt(12,000,000 /
        // 640,000) is about 4.33, and adding one then truncating gives a sample size of 5. Images
        // at or under the limit decode at full size.
        int pixels = options.outWidth * options.outHeight;
        int maxPixel = 400 * 400 * 4;
        int sampleSize = 1;
        if (pixels > maxPixel) {
            sampleSize = (int) (Math.sqrt((double) pixels / maxPixel) + 1);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bmp = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);

        if (bmp != null) {
            // Calculate scaling
            int srcWidth = bmp.getWidth();
            int srcHeight = bmp.getHeight();
            // For 90 or 270 degrees the sizes are swapped, so the scale fits the image as it will
            // look after rotation.
            if (rotateDegree == 90 || rotateDegree == 270) {
                srcWidth = bmp.getHeight();
                srcHeight = bmp.getWidth();
            }

            float scale;
            // For a taller target, portrait images fit its height (capped by its width) and other
            // images fit its width. Otherwise portrait images fit its height and other images fit
            // its width (capped by its height). Scales above 1 enlarge. Example: default 1024x1024
            // with a decoded 800x600 image takes the last branch: 1024/800 = 1.28, and 600*1.28 =
            // 768 stays within 1024, giving 1024x768.
            if (reqWidth < reqHeight) {
                if (srcWidth < srcHeight) {
                    scale = (float) reqHeight / srcHeight;
                    if (srcWidth * scale > reqWidth)
                        scale = (float) reqWidth / srcWidth;
                } else {
                    scale = (float) reqWidth / srcWidth;
                }
            } else {
                if (srcWidth < srcHeight) {
                    scale = (float) reqHeight / srcHeight;
                } else {
                    scale = (float) reqWidth / srcWidth;
                    if (srcHeight * scale > reqHeight)
                        scale = (float) reqHeight / srcHeight;
                }
            }

            // Scaling is applied before rotation in the matrix. The decoded source is recycled
            // once the transformed copy exists.
            if (scale != 1.0f || rotateDegree != 0) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                if (rotateDegree != 0) {
                    matrix.postRotate(rotateDegree);
                }

                Bitmap bmpResize = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                bmp.recycle();

                return bmpResize;
            }


        }

        // Null here means the file could not be decoded, and both callers then reject with "resize
        // error."
        return bmp;
    }

    /**
     * Inserts a media store row for DCIM/Camera and streams the bytes through the returned URI. It
     * returns the File built from the timestamp name, not the content URI.
     */
    private File saveImageToMediaStore(byte[] data, String mimeType, String exifSrc) throws IOException {
        ContentResolver resolver = this.context.getContentResolver();
        Uri uriSavedImage = null;

        // The folder is made on every version, although only the pre-Android 10 DATA column below
        // names a file inside it.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!photo.exists()) photo.mkdirs();

        long timeStamp = System.currentTimeMillis();
        String imageFileName = MediaUtility.formatTimestamp(new Date(timeStamp), "yyyyMMdd_HHmmss_S");
        String ext = mimeType.equals("image/png") ? ".png" : ".jpg";
        File pictureFile = new File(photo, imageFileName + ext);


        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName + ext);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeStamp);
        values.put(MediaStore.Images.Media.SIZE, data.length);
        // Orientation is recorded only for JPEG saves that came from a file path. Base64 saves
        // pass no exifSrc.
        if (exifSrc != null && mimeType.equals("image/jpeg")) {
            int orientation = readExifRotation(exifSrc);
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        }

        // From Android 10 the row gets a relative path and stays pending while being written;
        // earlier versions give the absolute file path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativeImagePath = Environment.DIRECTORY_DCIM + File.separator + "Camera";
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativeImagePath);
            // 処理中フラグをtrueに
            values.put(MediaStore.Images.Media.IS_PENDING, true);
        } else {
            // before Android 10 the media store writes the file its DATA names
            values.put(MediaStore.Images.Media.DATA, pictureFile.getAbsolutePath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uriSavedImage = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            uriSavedImage = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        BufferedOutputStream imageOut = null;
        try {
            OutputStream imageStream = resolver.openOutputStream(uriSavedImage);
            imageOut = new BufferedOutputStream(imageStream);
            imageOut.write(data);
            imageOut.flush();
        } finally {
            if (imageOut != null)
                imageOut.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 処理中フラグをfalseに
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, false);
            // Clearing IS_PENDING after the write makes the finished image visible to other apps.
            this.context.getContentResolver().update(uriSavedImage, values, null, null);
        }

        return pictureFile;
    }

    /**
     * Resolves at once with no result.
     */
    private boolean requestPermission(String callbackId, JSONObject arguments) {
        resolveTransaction(callbackId);
        return true;
    }


    /**
     * Validates and fills in the JSON options, queues a RequestData and starts an activity; the
     * answer comes later through onActivityResult. Returns false only for invalid parameters,
     * after rejecting. Launch failures reject but still return true.
     */
    private boolean getPicture(String callbackId, JSONObject arguments) {

        RequestData data = new RequestData();
        data.callbackId = callbackId;

        data.sourceType = arguments.optInt("sourceType", Camera.PictureSourceType.CAMERA);
        data.mediaType = arguments.optInt("mediaType", MediaType.PICTURE);
        data.destinationType = arguments.optInt("destinationType", DestinationType.DATA_URL);
        data.encodingType = arguments.optInt("encodingType", EncodingType.JPEG);
        data.quality = arguments.optInt("quality", 50);
        try {
            // getInt throws when the key is missing, which leaves the field null so an absent size
            // can be told apart from a given one.
            data.targetWidth = arguments.getInt("targetWidth");
        } catch (JSONException ex) {
        }
        try {
            data.targetHeight = arguments.getInt("targetHeight");
        } catch (JSONException ex) {
        }

        data.saveToPhotoAlbum = arguments.optBoolean("saveToPhotoAlbum", false);
        data.correctOrientation = arguments.optBoolean("correctOrientation", true);
        data.resize = arguments.optBoolean("resize", true);

        // && binds tighter than ||, so the first three lines form one test that sourceType is none
        // of the known values. Given sizes must be positive, so -1 can only come from the defaults
        // below.
        if (data.sourceType != Camera.PictureSourceType.CAMERA
                && data.sourceType != Camera.PictureSourceType.PHOTOLIBRARY
                && data.sourceType != Camera.PictureSourceType.SAVEDPHOTOALBUM
                || (data.mediaType != Camera.MediaType.PICTURE && data.mediaType != Camera.MediaType.VIDEO && data.mediaType != Camera.MediaType.ALLMEDIA)
                || (data.destinationType != Camera.DestinationType.DATA_URL && data.destinationType != Camera.DestinationType.FILE_URI)
                || (data.encodingType != Camera.EncodingType.PNG && data.encodingType != Camera.EncodingType.JPEG)
                || (data.quality < 0 || data.quality > 100)
                || ((data.targetWidth != null) && (data.targetWidth <= 0))
                || ((data.targetHeight != null) && (data.targetHeight <= 0))) {
            rejectTransactionWithResult(callbackId, "invalid parameters");
            return false;
        }


        // Omitted sizes default to 1024 for Base64 answers and -1 for file answers.
        // handleCameraResult treats -1 as a 1024 long side, while decodeScaledBitmap treats it as
        // the image's own size.
        if (data.targetWidth == null)
            data.targetWidth = (data.destinationType != DestinationType.FILE_URI) ? 1024 : -1;

        if (data.targetHeight == null)
            data.targetHeight = (data.destinationType != DestinationType.FILE_URI) ? 1024 : -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && data.sourceType != Camera.PictureSourceType.CAMERA) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            if (data.mediaType == Camera.MediaType.VIDEO) {
                intent.setType("video/*");
            } else if (data.mediaType == Camera.MediaType.ALLMEDIA) {
                intent.setType("*/*");
            } else {
                intent.setType("image/*");//PICTURE
            }

            // Queued before launch so the request is already waiting when the result arrives.
            pendingRequests.offer(data);
            startActivityForResult(intent, REQUEST_PICTURE);
            return true;
        }

        try {

            Intent intent = new Intent();

            if (data.sourceType == Camera.PictureSourceType.CAMERA) {

                // Up to Android 9 the capture target comes from MediaUtility.createImageUri and
                // the result goes to handleGalleryResult. Later versions use a FileProvider URI
                // for a temp file in the app's external pictures folder, with the authority
                // package name plus ".provider", and the result goes to handleCameraResult.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    //カメラ撮影して画像を保存
                    data.imageUri = MediaUtility.createImageUri(this.context, "getpictrue_");
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, data.imageUri);
                } else {
                    File photoFile = File.createTempFile(
                            "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg",
                            this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    );
                    data.imageUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".provider", photoFile);

                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, data.imageUri);
                }
            } else {
                //ギャラリーを開いて
                intent.setAction(Intent.ACTION_PICK);
                if (data.mediaType == Camera.MediaType.VIDEO)
                    intent.setType("video/*");
                else if (data.mediaType == Camera.MediaType.ALLMEDIA)
                    intent.setType("image/* video/*");
                else intent.setType("image/*");//PICTURE
            }

            // Reached only if building the intent threw nothing, so a failed launch setup never
            // leaves a request queued.
            pendingRequests.offer(data);
            startActivityForResult(intent, REQUEST_PICTURE);
        } catch (Exception e) {
            // A failure creating the temp file or URI rejects with its message.
            rejectTransactionWithResult(callbackId, e.getMessage());
        }
        return true;
    }

    /**
     * Switches the torch of the first listed camera. A missing or non-boolean enable stays false,
     * so a bare call turns the torch off. Errors reject with a map holding an Error code instead
     * of a message, and the method always returns true.
     */
    private boolean setFlashlight(String callbackId, JSONObject arguments) {
        boolean enable = false;
        try {
            enable = arguments.getBoolean("enable");
        } catch (Exception e) {
        }

        CameraManager cameraManager = null;
        try {
            cameraManager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                HashMap<String, Object> errMap = new HashMap<String, Object>();
                errMap.put("code", Camera.Error.SYSTEM);
                rejectTransactionWithResult(callbackId, errMap);
                return true;
            }

            // An empty camera list throws here and is reported as SYSTEM. Only the first camera is
            // checked and switched.
            String cameraId = cameraManager.getCameraIdList()[0];
            // Check whether the camera has a flash
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A null flash characteristic throws a NullPointerException when unboxed, which the
            // catch reports as SYSTEM.
            if (!flashAvailable) {
                HashMap<String, Object> errMap = new HashMap<String, Object>();
                errMap.put("code", Camera.Error.CAMERA_NO_FLASH);
                rejectTransactionWithResult(callbackId, errMap);
                return true;
            }


            cameraManager.setTorchMode(cameraId, enable);
            resolveTransaction(callbackId);
            return true;
        } catch (Exception e) {
            HashMap<String, Object> errMap = new HashMap<String, Object>();
            errMap.put("code", Camera.Error.SYSTEM);
            rejectTransactionWithResult(callbackId, errMap);
            return true;
        }

    }

    private boolean saveToPhotoAlbum(String callbackId, JSONObject arguments) {

        try {
            String imageData = arguments.optString("data", "");

            String type = null;
            byte[] bytes = null;
            String exifSrc = null;
            if (imageData.startsWith("file://")) {
                if (!super.isPermitted(imageData, "fenmero.camera.savetophotoalbum")) {
                    rejectTransactionWithResult(callbackId, "WHITELIST_BLOCKED");
                    return false;
                }
                imageData = imageData.substring("file://".length());
                bytes = readFileBytes(imageData);
                // For files the type comes only from the extension: .png means PNG and anything
                // else JPEG. The path is kept so its EXIF orientation can be recorded.
                type = imageData.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
                exifSrc = imageData;
            } else {
                bytes = Base64.decode(imageData, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Base64 data is decoded for bounds only, to learn its MIME type. Data that cannot
                // be decoded leaves outMimeType null, and saveImageToMediaStore then throws into
                // the catch.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                type = options.outMimeType;
            }

            saveImageToMediaStore(bytes, type, exifSrc);
            resolveTransaction(callbackId);
        } catch (Exception e) {
            rejectTransactionWithResult(callbackId, e.getMessage());
        }
        return true;
    }

    /**
     * Drains the whole queue and gives every request this same result code and intent. Camera
     * captures above Android 9 go to handleCameraResult, and everything else goes to
     * handleGalleryResult.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICTURE) {
            while (true) {
                RequestData req = pendingRequests.poll();
                if (req == null) break;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && req.sourceType == Camera.PictureSourceType.CAMERA)
                    handleCameraResult(req, resultCode, data);
                else
                    handleGalleryResult(req, resultCode, data);

            }
        }
    }

}
