/*
 * Shows a full-screen splash image chosen by screen orientation from URIs passed in the launching
 * intent, and can close itself after a timeout. onCreate reads the URIs and the timeout, and the
 * saved-state callbacks carry them across recreation. onStart arms the timeout and onStop cancels
 * it. An intent with action ACTION_HIDE closes it early.
 */
package com.fenmero.app.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenmero.app.AppResources;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;

public class SplashScreenActivity extends AppCompatActivity
{
	public static final String INTENT_ACTION_HIDE = ".ACTION_HIDE";
	public static final String INTENT_ACTION_SHOW = ".ACTION_SHOW";
	public static final String INTENT_LONG_EXTRA_TIMEOUT = "TIMEOUT";
	public static final String INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI = "LANDSCAPE_IMAGE_URI";
	public static final String INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI = "PORTRAIT_IMAGE_URI";
	/**
	 * Built during construction on the main thread, so the delayed finish runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private Uri landscapeImageUri;
	private Uri portraitImageUri;
	/**
	 * Zero or below means no automatic finish; -1 is used when the extra is absent.
	 */
	private long timeoutMillis;

	/**
	 * Moves the content view inside the system bars. The bottom margin takes the larger of the
	 * navigation bar and the keyboard, so 48 and 300 give 300. Returning CONSUMED keeps the insets
	 * from reaching child views.
	 */
	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets)
	{
		Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
		layoutParams.topMargin = systemBars.top;
		layoutParams.leftMargin = systemBars.left;
		layoutParams.bottomMargin = Math.max(systemBars.bottom, imeInsets.bottom);
		layoutParams.rightMargin = systemBars.right;
		view.setLayoutParams(layoutParams);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Keeps the timeout from calling finish again after a hide intent has already closed the
	 * activity.
	 */
	private void finishIfNotFinishing()
	{
		if(!isFinishing())
			finish();
	}

	protected final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		landscapeImageUri = null;
		portraitImageUri = null;
		timeoutMillis = -1L;
		if(bundle != null)
		{
			portraitImageUri = (Uri)bundle.getParcelable(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI);
			landscapeImageUri = (Uri)bundle.getParcelable(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI);
			timeoutMillis = bundle.getLong(INTENT_LONG_EXTRA_TIMEOUT, -1L);
		}
		// The intent is read after the saved bundle and replaces its values whenever an intent
		// exists. An absent extra gives null or -1.
		Intent intent = getIntent();
		if(intent != null)
		{
			portraitImageUri = (Uri)intent.getParcelableExtra(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI);
			landscapeImageUri = (Uri)intent.getParcelableExtra(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI);
			timeoutMillis = intent.getLongExtra(INTENT_LONG_EXTRA_TIMEOUT, -1L);
		}
		setContentView(AppResources.layout.fenmero_activity_splash_screen);
		View view = findViewById(android.R.id.content);
		// The insets listener is installed only on API level 35 and above.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
			ViewCompat.setOnApplyWindowInsetsListener(view, (target, windowInsets) -> SplashScreenActivity.applyWindowInsets(target, windowInsets));
		IAdsView adsView = AdsView.createAdsView(this);
		if(adsView != null)
			adsView.initialize(this);
		ImageView imageView = (ImageView)findViewById(AppResources.id.fenmero_splash_screen_image);
		if(imageView != null)
		{
			// Portrait and landscape each use their own URI, and any other orientation leaves the
			// image unset.
			switch(getResources().getConfiguration().orientation)
			{
			default:
				return;

			case Configuration.ORIENTATION_PORTRAIT:
				imageView.setImageURI(portraitImageUri);
				return;

			case Configuration.ORIENTATION_LANDSCAPE:
				imageView.setImageURI(landscapeImageUri);
				break;
			}
		}
	}

	protected final void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The action must match the constant exactly, leading dot included; any other action is
		// ignored.
		if(INTENT_ACTION_HIDE.equals(intent.getAction()))
			finish();
	}

	protected final void onPause()
	{
		super.onPause();
		// The ads view is looked up again in each callback; null leaves nothing to forward.
		IAdsView adsView = AdsView.createAdsView(this);
		if(adsView != null)
			adsView.onPause();
	}

	public final void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		if(bundle == null)
		{
			return;
		} else
		{
			portraitImageUri = (Uri)bundle.getParcelable(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI);
			landscapeImageUri = (Uri)bundle.getParcelable(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI);
			timeoutMillis = bundle.getLong(INTENT_LONG_EXTRA_TIMEOUT, -1L);
			return;
		}
	}

	protected final void onResume()
	{
		super.onResume();
		IAdsView adsView = AdsView.createAdsView(this);
		if(adsView != null)
			adsView.onResume();
	}

	public final void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if(portraitImageUri != null)
			bundle.putParcelable(INTENT_PARCELABLE_EXTRA_PORTRAIT_IMAGE_URI, portraitImageUri);
		if(landscapeImageUri != null)
			bundle.putParcelable(INTENT_PARCELABLE_EXTRA_LANDSCAPE_IMAGE_URI, landscapeImageUri);
		// The timeout is always written, so a restore reads the stored -1 rather than falling back
		// to the default.
		bundle.putLong(INTENT_LONG_EXTRA_TIMEOUT, timeoutMillis);
	}

	protected final void onStart()
	{
		super.onStart();
		// The full timeout starts over on every start, so a 3000 ms timeout stopped after 2000 ms
		// waits another 3000 ms.
		if(0L < timeoutMillis)
			handler.postDelayed(() -> finishIfNotFinishing(), timeoutMillis);
	}

	protected final void onStop()
	{
		super.onStop();
		// A null token removes every pending callback, so no finish fires while the activity is
		// stopped.
		handler.removeCallbacksAndMessages(null);
	}
}
