package com.fenmero.app.contents;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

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

	TabBarItem(
			int idx,
			int h,
			String url,
			int tc, boolean ar,
			int tw, int iw, int ih, int bw, int bh,
			BitmapDrawable bdNormal,
			BitmapDrawable bdHighlighted,
			BitmapDrawable bdBadge
	) {
		// info
		this.index = idx;
		this.tabHeight = h;
		this.url = url;
		this.badgeTextColor = tc;
		this.autoReload = ar;

		// size
		this.scaledTabHeight = tw;
		this.scaledImageWidth = iw;
		this.scaledImageHeight = ih;
		this.scaledBadgeWidth = bw;
		this.scaledBadgeHeight = bh;

		// image
		this.imageNormal = bdNormal;
		this.imageHighlighted = bdHighlighted;
		this.imageBadgeBg = bdBadge;

		// tab image drawable
		StateListDrawable imageDrawable = new StateListDrawable();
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
