/*
 * Shows a horizontally scrolling strip of image buttons, one per SlideMenuItem, inside a single
 * horizontal LinearLayout that init creates and setup refills. setup sizes the container to the
 * summed item widths and the tallest item height, and tags each button with its item; a tap passes
 * that item to the listener.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenmero.app.contents.SlideMenuItem;

public final class SlideMenuView extends HorizontalScrollView {

	// コールバック
	public interface OnSlideMenuClickListener {
		public void onMenuItemClick(SlideMenuItem item);
	}

	private LinearLayout container;
	private SlideMenuView.OnSlideMenuClickListener listener;

	public SlideMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Skipped in the layout editor; otherwise sets a dark, non-overscrolling look and adds the
	 * container as the scroll view's single child.
	 */
	private void init(Context context) {
		if (isInEditMode())
			return;

		setBackgroundColor(getResources().getColor(android.R.color.background_dark, null));
		setOverScrollMode(OVER_SCROLL_NEVER);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
	}

	private void onItemClick(View v) {
		if (!(v instanceof ImageButton)) {
			return;
		}

		ImageButton button = (ImageButton) v;
		if (null == listener) {
			return;
		}

		Object tag = button.getTag();
		if (!(tag instanceof SlideMenuItem)) {
			return;
		}

		listener.onMenuItemClick((SlideMenuItem) tag);
	}

	public void setOnSlideMenuClickListener(SlideMenuView.OnSlideMenuClickListener l) {
		listener = l;
	}

	public void setup(SlideMenuItem[] items) {
		container.removeAllViews();

		if (null == items) {
			return;
		}

		int menuHeight = 0;
		int menuWidth = 0;
		for (SlideMenuItem item : items) {
			menuWidth += item.scaledWidth;
			menuHeight = Math.max(menuHeight, item.scaledHeight);
		}

		// Reuses the params set when init added the container: widths 100, 150 and 120 with
		// heights 80 and 90 give a 370×90 container.
		ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
		layoutParams.width = menuWidth;
		layoutParams.height = menuHeight;
		container.setLayoutParams(layoutParams);

		for (SlideMenuItem item : items) {
			ImageButton button = new ImageButton(getContext());
			button.setTag(item);
			button.setBackground(null);
			button.setPadding(0, 0, 0, 0);
			button.setImageDrawable(item.imageDrawable);
			// Every button takes the tallest height, so shorter images are stretched by FIT_XY.
			button.setLayoutParams(new ViewGroup.LayoutParams(item.scaledWidth, menuHeight));
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			button.setOnClickListener(v -> onItemClick(v));
			container.addView(button);
		}
	}
}
