/*
 * Shows a list for one pending transaction and returns the item the user taps. The caller's intent
 * supplies the transaction id, a result key, an optional title and a list of ListApiItem
 * parcelables. onCreate passes the list to the ListApiFragment declared in the layout. When the
 * fragment reports a selection, the activity finishes with RESULT_OK and an intent carrying the
 * transaction id and the item under the caller's key, which lets the caller match the result to
 * its request.
 */
package com.fenmero.app.api.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenmero.app.AppResources;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;

import java.util.ArrayList;

public class ListApiActivity extends AppCompatActivity implements ListApiFragment.OnListApiFragmentInteractionListener
{
	public static final String INTENT_STRING_EXTRA_TRANSACTION_ID = "TRANSACTION_ID";


	/**
	 * The value of this extra is itself the extra key under which the selected item is returned.
	 */
	public static final String INTENT_STRING_EXTRA_RESULT_INTENT_KEY = "RESULT_INTENT_KEY";
	public static final String INTENT_STRING_EXTRA_LIST_TITLE = "LIST_TITLE";
	public static final String INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA = "LIST_DATA";

	private String transactionId;
	private String resultIntentKey;
	private String listTitle;
	private ArrayList listData;

	private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets)
	{
		Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
		// Apply the insets as margins to the view.
		params.leftMargin = insets.left;
		params.topMargin = insets.top;
		params.rightMargin = insets.right;
		// Takes the larger of the system bar and keyboard bottom insets so content clears
		// whichever is taller; for example, a 48 px navigation bar and an 800 px keyboard give a
		// bottom margin of 800.
		params.bottomMargin = Math.max(insets.bottom, imeInsets.bottom);

		// Returning CONSUMED keeps the window insets from being
		// passed down to descendant views.
		view.setLayoutParams(params);
		return WindowInsetsCompat.CONSUMED;
	}

	@Override
	public final void onListItemSelected(ListApiItem item)
	{
		Intent intent = new Intent();
		intent.putExtra(INTENT_STRING_EXTRA_TRANSACTION_ID, transactionId);
		intent.putExtra(resultIntentKey, item);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(AppResources.layout.fenmero_activity_list_api);
		View content = findViewById(android.R.id.content);
		// The inset listener is only installed on API level 35 and above, where apps targeting
		// that level are drawn edge to edge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
		{
			ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) ->
			{
				return applyWindowInsets(v, windowInsets);
			});
		}

		// createAdsView may return null, and then the activity runs without ads; each lifecycle
		// method asks for the view again instead of keeping it in a field.
		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null)
		{
			adsView.initialize(this);
		}

		Intent intent = getIntent();
		// Without an intent every field stays null, and the fragment is then given a null list.
		if (null != intent)
		{
			transactionId = intent.getStringExtra(INTENT_STRING_EXTRA_TRANSACTION_ID);
			resultIntentKey = intent.getStringExtra(INTENT_STRING_EXTRA_RESULT_INTENT_KEY);
			listTitle = intent.getStringExtra(INTENT_STRING_EXTRA_LIST_TITLE);
			listData = intent.getParcelableArrayListExtra(INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA);
		}
		if (listTitle != null)
		{
			setTitle(listTitle);
		}
		// The fragment comes from the layout and builds its adapter later, in onActivityCreated,
		// so its data has to be set here before that callback.
		ListApiFragment fragment = (ListApiFragment) getSupportFragmentManager().findFragmentById(AppResources.id.fenmero_list_fragment);
		if (fragment != null)
		{
			fragment.setListData(listData);
		}
	}

	@Override
	protected final void onPause()
	{
		super.onPause();
		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null)
		{
			adsView.onPause();
		}
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		IAdsView adsView = AdsView.createAdsView(this);
		if (adsView != null)
		{
			adsView.onResume();
		}
	}
}
