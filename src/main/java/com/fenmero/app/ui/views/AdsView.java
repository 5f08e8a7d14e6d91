/*
 * A View implementing IAdsView whose initialize, pause and resume hooks do nothing and whose
 * static factory returns null rather than building a view.
 */
package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdsView extends View implements IAdsView {
    public static IAdsView createAdsView(Activity activity) {
        return null;
    }

	public AdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initialize(Context context) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

}
