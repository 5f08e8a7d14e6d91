/*
 * Immutable slide menu entry holding configured and density-scaled sizes, the image name, the
 * target URL and a state drawable built from normal and selected bitmaps.
 */
package com.fenmero.app.contents;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class SlideMenuItem {
	public final int width;

	public final int height;

	public final String image;

	public final String url;

	public final Drawable imageDrawable;

	public final int scaledWidth;

	public final int scaledHeight;

	SlideMenuItem(int w, int h, String img, String url, int scaledW, int scaledH, BitmapDrawable bd, BitmapDrawable selectedDrawable) {
		this.width = w;
		this.height = h;
		this.image = img;
		this.url = url;
		this.scaledWidth = scaledW;
		this.scaledHeight = scaledH;

		// image drawable
		StateListDrawable imageDrawable = new StateListDrawable();
		// StateListDrawable uses the first matching state in the order added, so the selected and
		// pressed entries must precede the catch-all normal entry. With neither bitmap the
		// drawable is empty.
		if (selectedDrawable != null) {
			imageDrawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
			imageDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
		}
		if (bd != null) {
			imageDrawable.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_pressed }, bd);
		}

		this.imageDrawable = imageDrawable;
	}
}
