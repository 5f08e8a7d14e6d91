/*
 * A portrait camera screen that shows a live preview with a semi-transparent overlay image over
 * it, takes a photo when the shutter image is tapped, draws the overlay onto the photo and returns
 * the result to Capture. onCreate reads the overlay path and mode strings from the intent, and
 * onResume opens the camera. The surface callback then picks preview and picture sizes, lays out
 * the preview and draws the overlay. The shutter calls takePicture, whose callback runs
 * processPicture on a worker thread; processPicture composites the photo, writes it out according
 * to captureMode, sets the result and finishes. previewSize is shared state: surfaceChanged writes
 * it and processPicture reads its height, so a picture depends on surfaceChanged having run first.
 */
package com.fenmero.app.api.capture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenmero.app.AppResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CaptureOverlay extends Activity implements View.OnClickListener {
	SurfaceView surfaceView = null;
	SurfaceHolder surfaceHolder = null;
	Camera camera = null;
	/**
	 * True only between startPreview in surfaceChanged and a stop in surfaceChanged or onPause, so
	 * the preview is stopped once before parameters change or the camera is released.
	 */
	boolean previewing = false;
	ImageView overlayView;
	ProgressDialog progressDialog;

	String overlayImagePath;
	String fillOverlayValue;
	String keepAspectRatioValue;
	/**
	 * Lowercased in onCreate; "url" writes a file, "base64" returns encoded bytes, and any other
	 * value saves to the media library.
	 */
	String captureMode;

	boolean fillOverlay;
	boolean keepAspectRatio;

	/**
	 * Points at an entry of the supported preview list; surfaceChanged overwrites its fields with
	 * the on-screen size of the rotated picture and then with the available height, which
	 * processPicture uses as the overlay's reference height.
	 */
	Camera.Size previewSize;

	/**
	 * A BitmapDrawable yields its own backing bitmap; any other drawable is rendered at its
	 * intrinsic size into a new ARGB_8888 bitmap. If that throws, for example on a null drawable
	 * or a drawable without an intrinsic size, the error is logged and null is returned.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {

		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		bitmap = null;

		try {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		} catch (final Exception exception) {
			Log.e("Error", "Cannot create bitmap: " + exception.toString());
		}

		return bitmap;

	}

	@Override
	public void onCreate(final Bundle icicle) {

		// The no-title feature has to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		setContentView(AppResources.layout.preview);

		overlayImagePath = getIntent().getStringExtra("OverlayImage");
		fillOverlayValue = getIntent().getStringExtra("FillOverlay");
		// FillOverlay, KeepAspectRatio and CaptureMode are required extras, since each is
		// lowercased straight away.
		fillOverlayValue = fillOverlayValue.toLowerCase();
		keepAspectRatioValue = getIntent().getStringExtra("KeepAspectRatio");
		keepAspectRatioValue = keepAspectRatioValue.toLowerCase();
		captureMode = getIntent().getStringExtra("CaptureMode");
		captureMode = captureMode.toLowerCase();

		// After lowercasing, "true" or "yes" in any case turns a flag on; every other value leaves
		// it off.
		fillOverlay = fillOverlayValue.equals("true") || fillOverlayValue.equals("yes");
		keepAspectRatio = keepAspectRatioValue.equals("true") || keepAspectRatioValue.equals("yes");

		surfaceView = (SurfaceView) findViewById(AppResources.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		final ImageView imageShutter = (ImageView) findViewById(AppResources.id.imageShutter);

		imageShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the JPEG callback is passed, so the photo reaches pictureCallback as
				// compressed bytes, using the camera opened in onResume.
				camera.takePicture(null, null, pictureCallback);
			}
		});

	}

	@Override
	public void onClick(final View button) {

	}

	@Override
	public void onResume() {

		super.onResume();

		// Opened again on every resume because onPause releases it.
		camera = Camera.open();

		return;

	}

	@Override
	public void onPause() {
		if (camera != null) {

			// The preview is stopped and its callback cleared before release; the field is nulled
			// and previewing reset so the next surfaceChanged starts from a stopped state.
			camera.stopPreview();
			camera.setPreviewCallback(null);

			camera.release();
			camera = null;

			previewing = false;
		}

		super.onPause();

	}

	/**
	 * Shows the progress dialog on the UI thread, then a worker thread waits two one-second sleeps
	 * before compositing; processPicture dismisses the dialog when it ends.
	 */
	final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(final byte[] data, final Camera camera) {

			progressDialog = ProgressDialog.show(CaptureOverlay.this, "", "保存中...");

			final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						sleep(1000);
						sleep(1000);
					} catch (final Exception e) {
					}

					processPicture(data);
				}
			};

			thread.start();

			return;
		}
	};

	final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

			if (previewing) {

				camera.stopPreview();
				camera.setPreviewCallback(null);

				previewing = false;
			}
			// The layout math below assumes portrait, with the camera's landscape sizes turned by
			// 90 degrees.
			if (CaptureOverlay.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				CaptureOverlay.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			final Camera.Parameters parameters = camera.getParameters();

			// Keeps the largest-area preview size whose width and height both fit the surface
			// view. With a 720x1280 surface, 1920x1080 is skipped because 1920 > 720, and 640x480
			// (area 307200) beats 320x240.
			int bestArea = 0;
			Camera.Size bestSize = null;

			final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
			final Iterator<Camera.Size> it = previewSizes.iterator();

			while (it.hasNext()) {

				final Camera.Size sizeInList = it.next();

				if (sizeInList.width > surfaceView.getWidth() || sizeInList.height > surfaceView.getHeight())
					continue;

				if (bestSize == null) {

					bestSize = sizeInList;
					bestArea = bestSize.width * bestSize.height;

				}
				else {

					final int area = sizeInList.width * sizeInList.height;

					if (area > bestArea) {

						bestSize = sizeInList;
						bestArea = area;
					}
				}
			}

			parameters.setPreviewSize(bestSize.width, bestSize.height);

			// For 640x480 this is 1.333, which the picture-size search below matches.
			final float ratio = (float) bestSize.width / (float) bestSize.height;

			Camera.Size bestPictureSize = null;

			final List<Camera.Size> sizes = parameters.getSupportedPictureSizes();

			float bestRatioGap = Float.MAX_VALUE;

			// Chooses the picture size whose width/height ratio is closest to the preview's; the
			// strict less-than keeps the earliest size on a tie, so 4000x3000 (gap 0) wins against
			// 1.333.
			for (int i = 0; i < sizes.size(); i++) {

				final float pictureRatio = (float) sizes.get(i).width / (float) sizes.get(i).height;

				if (Math.abs(ratio - pictureRatio) < bestRatioGap) {

					bestPictureSize = sizes.get(i);
					bestRatioGap = Math.abs(ratio - pictureRatio);
				}
			}

			final DisplayMetrics metrics = new DisplayMetrics();
			CaptureOverlay.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// imageRatio is the ratio of the picture after a 90-degree turn. Display 720x1280
			// gives 0.5625 and picture 4000x3000 gives 0.75; the display is narrower, so scale =
			// 1280/4000 = 0.32, imageWidth = 1280 and imageHeight = 960, and the turned picture
			// covers the screen height.
			final float displayRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
			final float imageRatio = (float) bestPictureSize.height / (float) bestPictureSize.width;

			float scale;

			if (displayRatio < imageRatio)
				scale = (float) metrics.heightPixels / (float) bestPictureSize.width;
			else
				scale = (float) metrics.widthPixels / (float) bestPictureSize.height;

			final float imageWidth = (float) bestPictureSize.width * scale;
			final float imageHeight = (float) bestPictureSize.height * scale;

			previewSize = bestSize;

			// Width and height are swapped here, so previewSize becomes the portrait on-screen
			// size, 960x1280 in the example above.
			previewSize.width = (int) imageHeight;
			previewSize.height = (int) imageWidth;

			float scaleFactor = 1.0f;

			final DisplayMetrics metrics1 = new DisplayMetrics();
			CaptureOverlay.this.getWindowManager().getDefaultDisplay().getMetrics(metrics1);

			final RelativeLayout layout = (RelativeLayout) findViewById(AppResources.id.BottomRow);

			// The space left for the preview is the screen height minus the bottom control row and
			// the status bar, taken from the top of the window's visible frame.
			final int h1 = metrics1.heightPixels - layout.getHeight();

			int statusBarHeight1 = 0;

			final Rect rect1 = new Rect();
			Window window1 = CaptureOverlay.this.getWindow();
			window1.getDecorView().getWindowVisibleDisplayFrame(rect1);
			statusBarHeight1 = rect1.top;

			final int availableHeight = h1 - statusBarHeight1;

			// If the turned picture is taller than that space, both sides shrink by one factor.
			// With 1030 pixels free, 1030/1280 ≈ 0.805 makes the preview about 772x1030.
			if ((int) imageWidth > availableHeight) {

				final int h2 = metrics1.heightPixels - layout.getHeight();

				int statusBarHeight2 = 0;

				final Rect rect2 = new Rect();
				window1 = CaptureOverlay.this.getWindow();
				window1.getDecorView().getWindowVisibleDisplayFrame(rect2);
				statusBarHeight2 = rect2.top;

				scaleFactor = (float) (h2 - statusBarHeight2) / (float) (int) imageWidth;
			}

			final int previewWidth = (int) (previewSize.width * scaleFactor);
			final int previewHeight = (int) (previewSize.height * scaleFactor);

			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(previewWidth, previewHeight);

			// Centers the preview horizontally; when it is wider than the screen, left is negative
			// and the same negative margin goes on both sides so it overflows evenly.
			final int left = (metrics1.widthPixels - previewWidth) / 2;

			lp.leftMargin = left;

			if (left < 0) {

				lp.leftMargin = left;
				lp.rightMargin = left;
			}
			else
				lp.leftMargin = left;

			final int h = metrics1.heightPixels - layout.getHeight();

			int statusBarHeight = 0;

			final Rect rect = new Rect();
			final Window window = CaptureOverlay.this.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			statusBarHeight = rect.top;

			// Centers the preview vertically in the free space; it comes out 0 when the preview
			// was shrunk to exactly that height.
			int top = (h - statusBarHeight - previewHeight) / 2;

			lp.topMargin = top;

			final int h0 = metrics1.heightPixels - layout.getHeight();

			int statusBarHeight0 = 0;

			final Rect rect0 = new Rect();
			final Window window0 = CaptureOverlay.this.getWindow();
			window0.getDecorView().getWindowVisibleDisplayFrame(rect0);
			statusBarHeight0 = rect0.top;

			// previewSize.height is now the free height, 1030 in the example, not the preview's
			// own height.
			top = h0 - statusBarHeight0;

			previewSize.height = top;

			surfaceView.setLayoutParams(lp);

			Bitmap image = null;
			Bitmap overlay = null;

			final Drawable imageDrawable = Drawable.createFromPath(overlayImagePath);

			overlayView = (ImageView) findViewById(AppResources.id.imageOverlay);

			// Fill with aspect ratio fits the overlay inside the surface's width and height. A
			// 500x1000 overlay (ratio 2.0) on a 772x1030 surface has 1030/772 ≈ 1.33 < 2, so the
			// width becomes 1030/2 = 515 and the image 515x1030.
			if (fillOverlay && keepAspectRatio) {

				// Fit the overlay into the surface while keeping its aspect ratio
				overlay = ((BitmapDrawable) imageDrawable).getBitmap();
				final float overlayRatio = overlay.getHeight() / (float) overlay.getWidth();
				float newHeight = height;
				float newWidth = width;

				if (newHeight / newWidth > overlayRatio)
					newHeight = newWidth * overlayRatio;
				else
					newWidth = newHeight / overlayRatio;

				image = Bitmap.createScaledBitmap(overlay, (int) newWidth, (int) newHeight, true);
				overlay.recycle();

			}
			else if (fillOverlay && !keepAspectRatio) {

				// Fill without aspect ratio stretches the overlay to exactly the surface size;
				// otherwise it is shown at its own size.
				overlay = ((BitmapDrawable) imageDrawable).getBitmap();

				image = Bitmap.createScaledBitmap(overlay, width, height, true);
				overlay.recycle();

			}
			else
				image = drawableToBitmap(imageDrawable);

			if (fillOverlay)
				overlayView.setImageBitmap(image);
			else
				overlayView.setImageBitmap(image);

			// The 0.8 alpha lets the live preview show through the overlay.
			overlayView.setAlpha(0.8f);

			parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);

			// Turns the landscape sensor output to portrait; the parameters, preview display and
			// startPreview follow in that order.
			camera.setDisplayOrientation(90);

			camera.setParameters(parameters);

			try {
				camera.setPreviewDisplay(surfaceHolder);
			}
			catch (final IOException e) {
				e.printStackTrace();
			}

			camera.startPreview();

			previewing = true;

			holder.getSurface();

			return;
		}

		// Binds the preview to the new surface; surfaceChanged rebinds and starts the preview once
		// the size is known.
		@Override
		public void surfaceCreated(final SurfaceHolder holder) {

			try {

				camera.setPreviewDisplay(holder);
				camera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(final byte[] data, final Camera camera) {
					}
				});
			} catch (final Exception exception) {
				exception.printStackTrace();
			}

			return;

		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
			return;
		}

	};

	/**
	 * Back closes the screen with RESULT_OK, a CANCELLED capture type and an empty CaptureJSON;
	 * returning false stops further handling of the key.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			final Intent cancelIntent = new Intent(CaptureOverlay.this, Capture.class);
			cancelIntent.putExtra("CaptureMethod", Capture.CaptureType.CANCELLED);
			cancelIntent.putExtra("CaptureJSON", "");
			CaptureOverlay.this.setResult(Activity.RESULT_OK, cancelIntent);
			System.gc();
			CaptureOverlay.this.finish();
			return false;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Decodes the JPEG downsampled, turns it to portrait, scales the overlay to the photo and
	 * draws it on, then outputs per captureMode. It runs on the worker thread and always ends by
	 * dismissing the dialog and finishing.
	 */
	public void processPicture(final byte[] data) {

		// First decode with inJustDecodeBounds=true to check dimensions

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the bounds are read here; no pixels are decoded, but outWidth and outHeight are
		// filled.
		Bitmap bitmapRaw = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int scale = 1;

		// Aims for about 640x640 pixels: 4000x3000 is 12,000,000/409,600 ≈ 29.3, sqrt ≈ 5.41, plus
		// 1 truncates to 6. The decoder rounds the sample size down to a power of two, so 4 gives
		// 1000x750.
		if (options.outWidth * options.outHeight > 640 * 640)
			scale = (int) (Math.sqrt((double) (options.outWidth * options.outHeight) / (double) (640 * 640)) + 1);

		options.inJustDecodeBounds = false;

		options.inSampleSize = scale;

		bitmapRaw = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		Bitmap bitmapOverlay = null;
		Bitmap rotatedBitmap = null;
		Bitmap scaledOverlay = null;

		try {

			// The overlay is loaded again from its path at full size, separate from the bitmap
			// used on screen.
			final Drawable overlayDrawable = Drawable.createFromPath(overlayImagePath);

			bitmapOverlay = drawableToBitmap(overlayDrawable);

			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// Rotate the bitmap
			matrix.postRotate(90);

			// A 90-degree turn makes 1000x750 into 750x1000; the decoded bitmap is recycled once
			// the turned copy exists.
			if (bitmapRaw != null) {
				// Create a new rotated bitmap
				final int width = bitmapRaw.getWidth();
				final int height = bitmapRaw.getHeight();

				rotatedBitmap = Bitmap.createBitmap(bitmapRaw, 0, 0, width, height, matrix, true);

				bitmapRaw.recycle();
			}

			// Scale the overlay to the height of the captured image
			matrix = new Matrix();

			// Maps on-screen overlay size to photo pixels: 1000/1030 ≈ 0.971 in the example.
			float scale2 = (float) rotatedBitmap.getHeight() / (float) previewSize.height;

			matrix.postScale(scale2, scale2);

			scaledOverlay = Bitmap.createBitmap(bitmapOverlay, 0, 0, bitmapOverlay.getWidth(), bitmapOverlay.getHeight(), matrix, true);

		} catch (final Exception e) {
			Log.e("Error", "Cannot stick image and overlay together: " + e.toString());
			// With no scaled overlay, the drawing step below fails into its own catch and the
			// photo is kept without an overlay.
			scaledOverlay = null;
		}

		bitmapRaw = rotatedBitmap;

		// The flags are derived again from the stored strings using the same true/yes rule as
		// onCreate.
		boolean fillOverlay = false;
		boolean keepAspectRatio = false;
		String tmpString = fillOverlayValue;

		if (tmpString.equals("true") || tmpString.equals("yes"))
			fillOverlay = true;

		tmpString = keepAspectRatioValue;

		if (tmpString.equals("true") || tmpString.equals("yes"))
			keepAspectRatio = true;

		try {
			int rawHeight = bitmapRaw.getHeight();
			int rawWidth = bitmapRaw.getWidth();
			int overlayHeight = scaledOverlay.getHeight();
			int overlayWidth = scaledOverlay.getWidth();

			Canvas rawCanvas = new Canvas(bitmapRaw);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

			Matrix matrix = new Matrix();
			RectF src = new RectF(0, 0, overlayWidth, overlayHeight);
			RectF dst = new RectF(0, 0, rawWidth, rawHeight);

			// With fill, setRectToRect maps the whole overlay onto the whole photo, centered with
			// its ratio kept (CENTER) or stretched (FILL). Without fill, the overlay keeps its
			// scaled size and its center is moved onto the photo's: a 486x971 overlay on 750x1000
			// moves by 132 and 14.5.
			if (fillOverlay) {
				if (keepAspectRatio)
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
				else
					matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
			}
			else {
				float dx = dst.centerX() - src.centerX();
				float dy = dst.centerY() - src.centerY();
				matrix.postTranslate(dx, dy);
			}

			rawCanvas.drawBitmap(scaledOverlay, matrix, paint);

		} catch (final Exception e) {
			Log.e("Error", "Cannot put overlay onto a static image: " + e.toString());
		}

		if (bitmapOverlay != null)
			bitmapOverlay.recycle();

		final Bitmap image = bitmapRaw;

		if (image != null) {
			// Writes a JPEG at quality 90 into DCIM/Camera, creating the folder if needed, named
			// by capture time down to milliseconds.
			if (captureMode.toLowerCase().equals("url")) {

				final long dateTaken = System.currentTimeMillis();
				final String filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
				String filename;
				final File file = new File(filepath);

				if (!file.exists())
					file.mkdirs();

				final Date date = new Date(dateTaken);
				final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_S");

				filename = dateFormat.format(date) + ".jpg";

				final File file2 = new File(filepath + "/" + filename);

				FileOutputStream fos = null;
				boolean saved = false;

				try {
					fos = new FileOutputStream(file2);
				} catch (final FileNotFoundException e) {
					e.printStackTrace();
				}

				// saved ends true only if the write, flush and close all succeed, and the file
				// path is returned only then.
				if (fos != null) {

					try {
						final ByteArrayOutputStream stream = new ByteArrayOutputStream();

						image.compress(Bitmap.CompressFormat.JPEG, 90, stream);

						final byte[] byteArray = stream.toByteArray();
						fos.write(byteArray);
						saved = true;

					} catch (final IOException e) {
						e.printStackTrace();
					}

					try {
						fos.flush();
					} catch (final IOException e) {
						e.printStackTrace();
						saved = false;
					}

					try {
						fos.close();
					} catch (final IOException e) {
						e.printStackTrace();
						saved = false;
					}
				}

				if (saved) {
					final String urlout = file2.getAbsolutePath();

					final Intent intent = new Intent(CaptureOverlay.this, Capture.class);
					intent.putExtra("CaptureMethod", Capture.CaptureType.OVERLAY_URL);
					intent.putExtra("CaptureJSON", urlout);
					CaptureOverlay.this.setResult(Activity.RESULT_OK, intent);
				}

			}
			else if (captureMode.toLowerCase().equals("base64")) {

				// NO_WRAP gives one unbroken Base64 line inside CaptureJSON.
				String base64Out;
				try {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					byte[] byteArray = stream.toByteArray();
					base64Out = Base64.encodeToString(byteArray, Base64.NO_WRAP);

					final Intent intent = new Intent(CaptureOverlay.this, Capture.class);
					intent.putExtra("CaptureMethod", Capture.CaptureType.OVERLAY_BASE64);
					intent.putExtra("CaptureJSON", base64Out);
					CaptureOverlay.this.setResult(Activity.RESULT_OK, intent);

				} catch (final Exception e) {
					Log.e("Error", "Cannot create image base64 representation: " + e.toString());
				}
			}
			else
				try {
					// Any other mode inserts the image into the media library with an empty title
					// and description, and returns an empty CaptureJSON.
					MediaStore.Images.Media.insertImage(getContentResolver(), image, "", "");

					final Intent intent = new Intent(CaptureOverlay.this, Capture.class);
					intent.putExtra("CaptureMethod", Capture.CaptureType.OVERLAY_LIBRARY);
					intent.putExtra("CaptureJSON", "");
					CaptureOverlay.this.setResult(Activity.RESULT_OK, intent);
				} catch (final Exception e) {
					Log.e("Error", "Cannot save image to the library: " + e.toString());
				}
		}

		System.gc();

		// Reached in every branch; when no branch set a result, the activity finishes with the
		// default canceled result.
		progressDialog.dismiss();
		CaptureOverlay.this.finish();

	}

}
