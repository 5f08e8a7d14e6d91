/*
 * Inflates a navigation bar layout into this RelativeLayout and wires its back, forward, reload,
 * browse and close buttons to one click handler. That handler forwards each click to the single
 * registered listener and passes this view along. Clicks that arrive before a listener is set are
 * dropped. The colour setter switches between a background image and a solid colour, and the close
 * button's visibility can be set on its own.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenmero.app.R;

public final class NavigationBarView extends RelativeLayout {

	// ツールバーの位置
	public enum ToolbarPosition {
		NONE(0),
		HIDDEN(1),
		TOP(2),
		BOTTOM(3);

		public final int value;

		ToolbarPosition(final int value) {
			this.value = value;
		}

		/**
		 * Linear scan over the four constants; any int that matches none of them, such as 7 or -1,
		 * maps to NONE instead of throwing.
		 */
		public static ToolbarPosition fromValue(final int value) {
			for (ToolbarPosition position : ToolbarPosition.values()) {
				if (position.value == value) {
					return position;
				}
			}
			return NONE;
		}
	}

	// コールバック
	public interface OnNavigationBarItemClickListener {
		public void onNavigationBarBack(NavigationBarView view);

		public void onNavigationBarForward(NavigationBarView view);

		public void onNavigationBarReload(NavigationBarView view);

		public void onNavigationBarClose(NavigationBarView view);

		public void onNavigationBarBrowse(NavigationBarView view);
	}

	private NavigationBarView.OnNavigationBarItemClickListener listener;
	private View closeButton;
	private ImageView bgImage;

	/**
	 * All child views are looked up once here, so closeButton and bgImage are non-null only if the
	 * inflated layout holds those ids; the setters below depend on that.
	 */
	public NavigationBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.fenmero_view_navigation, this);
		findViewById(R.id.fenmeroNaviBarBackButton).setOnClickListener(v -> onButtonClick(v));
		findViewById(R.id.fenmeroNaviBarForwardButton).setOnClickListener(v -> onButtonClick(v));
		findViewById(R.id.fenmeroNaviBarReloadButton).setOnClickListener(v -> onButtonClick(v));
		findViewById(R.id.fenmeroNaviBarBrowseButton).setOnClickListener(v -> onButtonClick(v));
		closeButton = findViewById(R.id.fenmeroNaviBarCloseButton);
		closeButton.setOnClickListener(v -> onButtonClick(v));
		bgImage = (ImageView) findViewById(R.id.fenmeroNaviBarBgImage);
	}

	/**
	 * Dispatches on the clicked view's id; an id outside the five buttons does nothing.
	 */
	private void onButtonClick(View v) {
		if (null == listener) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.fenmeroNaviBarBackButton) {
			listener.onNavigationBarBack(this);
		} else if (id == R.id.fenmeroNaviBarForwardButton) {
			listener.onNavigationBarForward(this);
		} else if (id == R.id.fenmeroNaviBarReloadButton) {
			listener.onNavigationBarReload(this);
		} else if (id == R.id.fenmeroNaviBarBrowseButton) {
			listener.onNavigationBarBrowse(this);
		} else if (id == R.id.fenmeroNaviBarCloseButton) {
			listener.onNavigationBarClose(this);
		}
	}

	public void setOnNavigationBarItemClickListener(NavigationBarView.OnNavigationBarItemClickListener l) {
		listener = l;
	}

	public void setCloseButtonVisibility(int visibility) {
		closeButton.setVisibility(visibility);
	}

	// Integer.MAX_VALUE は色の指定なし (背景画像を使う)
	public void setToolbarColor(int color) {
		// Integer.MAX_VALUE is the sentinel for using the image, so a colour whose int equals it
		// cannot be applied through this method; the background is made transparent so the image
		// shows through.
		if (Integer.MAX_VALUE == color) {
			bgImage.setVisibility(VISIBLE);
			setBackgroundColor(Color.TRANSPARENT);
		} else {
			// Hides the image so the solid colour set next is not covered by it.
			bgImage.setVisibility(GONE);
			setBackgroundColor(color);
		}
	}
}
