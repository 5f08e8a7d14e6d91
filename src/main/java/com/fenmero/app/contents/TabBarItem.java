package com.fenmero.app.contents;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * tabHeight is the raw config value, and scaledTabHeight is in px.
 */
public final class TabBarItem {
	public final int index;
	
	public final int tabHeight;

	public final String url;

	/**
	 * Badge text color
	 */
	public final int badgeTextColor;
	
	public final boolean autoReload;

	public final Drawable imageDrawable;
	public final Drawable imageNormal;
	public final Drawable imageHighlighted;

	public final Drawable imageBadgeBg;

	/**
	 * (scaled) height of the tab bar in px
	 */
	public final int scaledTabHeight;

	/**
	 * (scaled) width of the tab image in px
	 */
	public final int scaledImageWidth;

	/**
	 * (scaled) height of the tab image in px
	 */
	public final int scaledImageHeight;

	/**
	 * (scaled) width of [badge] image in px
	 */
	public final int scaledBadgeWidth;

	/**
	 * (scaled) height of [badge] image in px
	 */
	public final int scaledBadgeHeight;

	/**
	 * Any bitmap may be null. imageNormal and imageHighlighted keep the raw bitmaps next to the
	 * combined state drawable.
	 */
	TabBarItem(
			int index,
			int tabHeight,
			String url,
			int badgeTextColor, boolean autoReload,
			int scaledTabHeight, int scaledImageWidth, int scaledImageHeight, int scaledBadgeWidth, int scaledBadgeHeight,
			BitmapDrawable bdNormal,
			BitmapDrawable bdHighlighted,
			BitmapDrawable bdBadge
	) {
		// info
		this.index = index;
		this.tabHeight = tabHeight;
		this.url = url;
		this.badgeTextColor = badgeTextColor;
		this.autoReload = autoReload;

		// size
		this.scaledTabHeight = scaledTabHeight;
		this.scaledImageWidth = scaledImageWidth;
		this.scaledImageHeight = scaledImageHeight;
		this.scaledBadgeWidth = scaledBadgeWidth;
		this.scaledBadgeHeight = scaledBadgeHeight;

		// image
		this.imageNormal = bdNormal;
		this.imageHighlighted = bdHighlighted;
		this.imageBadgeBg = bdBadge;

		// tab image drawable
		StateListDrawable imageDrawable = new StateListDrawable();
		// Order matters: StateListDrawable picks the first matching set, so the highlighted states
		// come first. The normal set matches only when the tab is neither selected nor pressed. A
		// missing bitmap leaves its states out.
		if (bdHighlighted != null) {
			imageDrawable.addState(new int[] { android.R.attr.state_selected }, bdHighlighted);
			imageDrawable.addState(new int[] { android.R.attr.state_pressed }, bdHighlighted);
		}
		if (bdNormal != null) {
			imageDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, bdNormal);
		}
		this.imageDrawable = imageDrawable;
	}
}
