/*
 * An immutable list entry that can travel between activities in an intent, holding up to a title,
 * subtitle, value text and picture with its size. The type field is a bit set of the
 * LIST_API_ITEM_TYPE flags and says which of those parts to show. writeToParcel packs every field
 * into a single Bundle, and the package-private Parcel constructor, used by CREATOR, reads them
 * back under the same keys.
 */
package com.fenmero.app.api.list;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class ListApiItem implements Parcelable
{
	/**
	 * The flags are distinct bits combined with OR, so a type of 5 shows the title (1) and the
	 * value (4) but not the subtitle or the picture.
	 */
	public static final int LIST_API_ITEM_TYPE_TITLE = 1;
	public static final int LIST_API_ITEM_TYPE_SUB_TITLE = 2;
	public static final int LIST_API_ITEM_TYPE_VALUE = 4;
	public static final int LIST_API_ITEM_TYPE_PICTURE = 8;

	public final int index;
	public final int type;
	public final String title;
	public final String subTitle;
	public final String valueTitle;
	public final Uri pictureUri;
	public final int pictureWidth;
	public final int pictureHeight;

	public static final Parcelable.Creator<ListApiItem> CREATOR = new Parcelable.Creator()
	{
		public final Object createFromParcel(Parcel src)
		{
			return new ListApiItem(src);
		}

		public final Object[] newArray(int size)
		{
			return new ListApiItem[size];
		}
	};

	public ListApiItem(int index, int type, String title, String subTitle, String valueTitle, Uri pictureUri, int pictureWidth, int pictureHeight)
	{
		this.index = index;
		this.type = type;
		this.title = title;
		this.subTitle = subTitle;
		this.valueTitle = valueTitle;
		this.pictureUri = pictureUri;
		this.pictureWidth = pictureWidth;
		this.pictureHeight = pictureHeight;
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// Null strings and a null URI are left out of the Bundle, and the reader returns null for
		// missing keys, so nulls survive the round trip.
		Bundle params = new Bundle();
		params.putInt("INDEX", index);
		params.putInt("TYPE", type);
		if (title != null)
			params.putString("TITLE", title);
		if (subTitle != null)
			params.putString("SUB_TITLE", subTitle);
		if (valueTitle != null)
			params.putString("VALUE_TITLE", valueTitle);
		if (pictureUri != null)
			params.putParcelable("PICTURE_URI", pictureUri);
		params.putInt("PICTURE_WIDTH", pictureWidth);
		params.putInt("PICTURE_HEIGHT", pictureHeight);
		dest.writeBundle(params);
	}

	ListApiItem(Parcel src)
	{
		// The class loader lets the Bundle unparcel the stored Uri.
		Bundle params = src.readBundle(ListApiItem.class.getClassLoader());
		index = params.getInt("INDEX");
		type = params.getInt("TYPE", 0);
		title = params.getString("TITLE", null);
		subTitle = params.getString("SUB_TITLE", null);
		valueTitle = params.getString("VALUE_TITLE", null);
		pictureUri = params.getParcelable("PICTURE_URI");
		pictureWidth = params.getInt("PICTURE_WIDTH", 0);
		pictureHeight = params.getInt("PICTURE_HEIGHT", 0);
	}

}
