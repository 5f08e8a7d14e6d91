/*
 * Lays out one image button per TabBarItem across the screen width, each in its own cell with a
 * badge image and a count label overlaid at its top right. setTabItems must run first: it rebuilds
 * the cells, sizes the bar, and fills tabButtons and badgeViews, which setTab and setBadgeCount
 * index by array position; until then both are null and those calls do nothing. Taps and setTab
 * share selectedButton to put the previous button back to its normal drawable before highlighting
 * the new one, and taps also report the item to the listener. Badge counts survive a rebuild by
 * position.
 */
package com.fenmero.app.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmero.app.contents.TabBarItem;

public final class NativeTabBarView extends LinearLayout {
	/**
	 * Pairs a tab's badge background and label with the last count shown, so setTabItems can carry
	 * the count over to a rebuilt tab at the same position.
	 */
	private static class BadgeView {
		ImageView badgeBackground;
		TextView badgeLabel;
		int count;
	}

	// コールバック
	public interface OnNativeTabBarButtonClickListener {
		public void onTabSelected(TabBarItem tab);
	}

	private NativeTabBarView.OnNativeTabBarButtonClickListener listener;
	/**
	 * Indexed by array position, parallel to badgeViews; null before the first setTabItems or
	 * after one with no items.
	 */
	private ImageButton[] tabButtons;
	private ImageButton selectedButton = null;
	private BadgeView[] badgeViews;

	public NativeTabBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With no listener, or a tag that isn't a TabBarItem, the tap changes nothing; otherwise the
	 * old highlight is restored before the new one is set, then the listener runs.
	 */
	private void onTabButtonClick(View v) {
		ImageButton button = (ImageButton) v;
		if (null == listener) {
			return;
		}

		Object tag = button.getTag();
		if (!(tag instanceof TabBarItem)) {
			return;
		}

		if (null != selectedButton) {
			TabBarItem lastItem = (TabBarItem) selectedButton.getTag();
			selectedButton.setImageDrawable(lastItem.imageDrawable);
		}

		TabBarItem item = (TabBarItem) tag;
		button.setImageDrawable(item.imageHighlighted);
		selectedButton = button;

		listener.onTabSelected(item);
	}

	/**
	 * Counts above 99 show as 99, so 150 becomes "99"; zero or a negative count hides both badge
	 * views, though the text is still set. The clamped count is stored for a later rebuild.
	 */
	public void setBadgeCount(int index, int count) {
		if (badgeViews == null || badgeViews.length <= index) {
			return;
		}

		if (99 < count) {
			count = 99;
		}

		badgeViews[index].badgeLabel.setText(String.valueOf(count));
		badgeViews[index].badgeLabel.setVisibility(0 < count ? VISIBLE : GONE);
		badgeViews[index].badgeBackground.setVisibility(0 < count ? VISIBLE : GONE);
		badgeViews[index].count = count;
	}

	public void setTabItems(TabBarItem[] items, int initialIndex) {
		removeAllViews();
		selectedButton = null;

		tabButtons = null;

		// Saved so badge counts survive the rebuild; a null or empty items array drops them.
		BadgeView[] oldBadgeViews = badgeViews;
		badgeViews = null;

		if (null == items || items.length == 0) {
			return;
		}

		int tabHeight;
		int maxImageWidth = 0;
		int maxImageHeight = 0;
		int minTabHeight = 0;
		for (TabBarItem item : items) {
			minTabHeight = Math.max(minTabHeight, item.scaledTabHeight);
			maxImageWidth = Math.max(maxImageWidth, item.scaledImageWidth);
			maxImageHeight = Math.max(maxImageHeight, item.scaledImageHeight);
		}

		int buttonWidth = getResources().getDisplayMetrics().widthPixels / items.length;

		if (maxImageWidth > 0) {
			// Each button gets an equal share of the screen width and a height that keeps the
			// largest image's aspect ratio: 1080 px over 4 items gives 270, and a 200×100 image
			// gives 270×100/200 = 135; the largest scaledTabHeight then acts as a floor, so 120
			// leaves 135.
			tabHeight = (buttonWidth * maxImageHeight) / maxImageWidth;
		} else {
			tabHeight = 0;
		}
		tabHeight = Math.max(tabHeight, minTabHeight);

		// Badges shrink by this ratio when the height grew past that floor: 120/135 ≈ 0.889 turns
		// a 36 px badge into (int)(32.0 + 0.5) = 32.
		float scale = (float) minTabHeight / (float) tabHeight;

		// One params object is shared by every cell; weight 1 spreads extra width evenly in a
		// horizontal bar.
		LayoutParams buttonLayoutParams = new LayoutParams(buttonWidth, tabHeight);
		buttonLayoutParams.weight = 1;

		badgeViews = new BadgeView[items.length];
		tabButtons = new ImageButton[items.length];
		for (int i = 0; i < items.length; ++i) {
			TabBarItem item = items[i];

			RelativeLayout buttonLayout = new RelativeLayout(getContext());
			buttonLayout.setLayoutParams(buttonLayoutParams);

			RelativeLayout.LayoutParams imageButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			ImageButton button = new ImageButton(getContext());
			button.setTag(item);
			button.setBackground(null);
			button.setPadding(0, 0, 0, 0);
			// initialIndex is matched against each item's own index field, not its array position,
			// whereas setTab and setBadgeCount take array positions.
			button.setImageDrawable(initialIndex == item.index ? item.imageHighlighted : item.imageDrawable);
			button.setLayoutParams(imageButtonLayoutParams);
			button.setScaleType(ImageView.ScaleType.FIT_XY);
			button.setOnClickListener(b -> onTabButtonClick(b));
			buttonLayout.addView(button);
			tabButtons[i] = button;

			int badgeWidth = (int) ((scale * (float) item.scaledBadgeWidth) + 0.5f);
			int badgeHeight = (int) ((scale * (float) item.scaledBadgeHeight) + 0.5f);
			// The badge image and label share these params, so the label sits exactly over its
			// background.
			RelativeLayout.LayoutParams badgeLayoutParams = new RelativeLayout.LayoutParams(badgeWidth, badgeHeight);
			badgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			badgeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			ImageView badgeImageView = new ImageView(getContext());
			badgeImageView.setImageDrawable(item.imageBadgeBg);
			badgeImageView.setLayoutParams(badgeLayoutParams);
			badgeImageView.setVisibility(GONE);
			buttonLayout.addView(badgeImageView);

			TextView badgeTextView = new TextView(getContext());
			badgeTextView.setLayoutParams(badgeLayoutParams);
			badgeTextView.setTextSize(12);
			badgeTextView.setTypeface(null, Typeface.BOLD);
			badgeTextView.setTextColor(item.badgeTextColor);
			badgeTextView.setGravity(Gravity.CENTER);
			badgeTextView.setMaxLines(1);
			badgeTextView.setVisibility(GONE);
			buttonLayout.addView(badgeTextView);

			addView(buttonLayout);

			BadgeView badgeView = new BadgeView();
			badgeView.badgeBackground = badgeImageView;
			badgeView.badgeLabel = badgeTextView;

			// With 3 old tabs and 2 new ones, only the first two counts carry over.
			if (null != oldBadgeViews && i < oldBadgeViews.length) {
				if (0 < (badgeView.count = oldBadgeViews[i].count)) {
					badgeImageView.setVisibility(VISIBLE);
					badgeTextView.setText(String.valueOf(badgeView.count));
					badgeTextView.setVisibility(VISIBLE);
				}
			}
			badgeViews[i] = badgeView;

			if (initialIndex == item.index) {
				selectedButton = button;
			}
		}

		// Fixes the bar's own height to the computed tab height.
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		layoutParams.height = tabHeight;
		this.setLayoutParams(layoutParams);
	}

	public void setOnNativeTabBarButtonClickListener(NativeTabBarView.OnNativeTabBarButtonClickListener l) {
		listener = l;
	}

	/**
	 * Unlike a tap, this needs no listener and never calls it.
	 */
	public void setTab(int index) {
		if (null != selectedButton) {
			TabBarItem lastItem = (TabBarItem) selectedButton.getTag();
			selectedButton.setImageDrawable(lastItem.imageDrawable);
		}

		if (null != tabButtons && index < tabButtons.length) {
			ImageButton button = tabButtons[index];

			TabBarItem item = (TabBarItem) button.getTag();
			button.setImageDrawable(item.imageHighlighted);
			selectedButton = button;
		}
	}
}
