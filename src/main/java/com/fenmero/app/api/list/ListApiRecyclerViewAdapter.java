/*
 * Binds ListApiItem rows to views and forwards row taps to the listener; each part of a row is
 * shown only when its type flag is set and its value is non-null. Pictures with http or https URIs
 * are downloaded with HttpDownloadTask. pendingDownloads maps each URL to its running task so a
 * URL is not requested twice at once, and downloadedDrawables caches decoded images by URL. A
 * finished download stores its drawable and calls notifyDataSetChanged, so the next bind of each
 * row takes the image from the cache. Detaching from the RecyclerView cancels pending tasks and
 * empties both maps.
 */
package com.fenmero.app.api.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;
import com.fenmero.app.tasks.HttpDownloadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

class ListApiRecyclerViewAdapter extends RecyclerView.Adapter
{
	private final ArrayList items;
	private final ListApiFragment.OnListApiFragmentInteractionListener listener;
	/**
	 * Iterating over these synchronized wrappers is done inside an explicit lock on the map, as
	 * the wrappers require.
	 */
	final SortedMap pendingDownloads = Collections.synchronizedSortedMap(new TreeMap());
	final SortedMap downloadedDrawables = Collections.synchronizedSortedMap(new TreeMap());

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		public final View parent;
		final ImageView imageView;
		final TextView titleView;
		final TextView subTitleView;
		final TextView valueView;
		/**
		 * Reassigned on every bind, so a recycled holder reports the item at its current position
		 * when tapped.
		 */
		public ListApiItem item;

		ViewHolder(View itemView)
		{
			super(itemView);
			parent = itemView;
			imageView = itemView.findViewById(AppResources.id.fenmero_list_item_image);
			titleView = itemView.findViewById(AppResources.id.fenmero_list_item_title);
			subTitleView = itemView.findViewById(AppResources.id.fenmero_list_item_subtitle);
			valueView = itemView.findViewById(AppResources.id.fenmero_list_item_value_title);
		}
	}

	ListApiRecyclerViewAdapter(ArrayList items, ListApiFragment.OnListApiFragmentInteractionListener listener)
	{
		this.items = items;
		this.listener = listener;
	}

	private void onItemClick(ViewHolder viewHolder, View view)
	{
		if (listener != null)
		{
			listener.onListItemSelected(viewHolder.item);
		}
	}

	@Override
	public final int getItemCount()
	{
		// Assumes a non-null list.
		return items.size();
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		bindItem((ViewHolder) viewHolder, position);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.fenmero_view_list_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public final void onDetachedFromRecyclerView(RecyclerView view)
	{
		synchronized (pendingDownloads)
		{
			// Every pending task is cancelled with interruption allowed before the map is cleared.
			Iterator iter = pendingDownloads.values().iterator();
			while (iter.hasNext())
			{
				HttpDownloadTask task = (HttpDownloadTask) iter.next();
				task.cancel(true);
			}
			pendingDownloads.clear();
		}

		synchronized (downloadedDrawables)
		{
			downloadedDrawables.clear();
		}
	}

	public final void bindItem(ViewHolder holder, int position)
	{
		ListApiItem item = (ListApiItem) items.get(position);
		holder.item = item;

		// Without the PICTURE bit or a URI the image is GONE and gives up its space. While a
		// download is pending the image is INVISIBLE instead, which keeps its layout space.
		if ((null != item.pictureUri) && ((item.type & ListApiItem.LIST_API_ITEM_TYPE_PICTURE) != 0))
		{
			String scheme = item.pictureUri.getScheme();
			final String url = item.pictureUri.toString();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
			{
				Drawable drawable = (Drawable) downloadedDrawables.get(url);
				if (null != drawable)
				{
					holder.imageView.setImageDrawable(drawable);
					holder.imageView.setVisibility(View.VISIBLE);
				}
				else if (!pendingDownloads.containsKey(url))
				{
					// Reached only when no download for this URL is pending, so each URL is
					// requested once. Rows showing the same URL wait for the notifyDataSetChanged
					// triggered by this download.
					HttpDownloadTask task = null;
					try
					{
						task = new HttpDownloadTask();
						HttpDownloadTask.Params params = new HttpDownloadTask.Params(task);
						params.url = new URL(url);
						params.httpMethod = "GET";

						task.setListener(new HttpDownloadTask.Listener()
						{
							// Removes entries by task identity, scanning every entry, because the
							// listener receives only the task and not its URL.
							private void removePendingTask(HttpDownloadTask task)
							{
								synchronized (pendingDownloads)
								{
									Iterator iter = pendingDownloads.keySet().iterator();
									while (iter.hasNext())
									{
										String key = (String) iter.next();
										HttpDownloadTask pendingTask = (HttpDownloadTask) pendingDownloads.get(key);
										if (task == pendingTask)
										{
											iter.remove();
										}
									}
								}
							}

							@Override
							public final void onStart(HttpDownloadTask task)
							{
							}

							@Override
							public final void onFailure(HttpDownloadTask task, HttpDownloadTask.Result res)
							{
								removePendingTask(task);
							}

							@Override
							public final void onSuccess(HttpDownloadTask task, HttpDownloadTask.Result res)
							{
								byte[] bodyBytes = res.bodyBytes;
								if (null != bodyBytes)
								{
									// Bytes that do not decode give a null bitmap; then nothing is
									// cached, and a later bind can start a new download for the
									// URL.
									Bitmap bitmap = BitmapFactory.decodeByteArray(bodyBytes, 0, bodyBytes.length);
									if (null != bitmap)
									{
										// The drawable is built with the resources of the holder
										// that started the download and is then shared by every
										// row showing this URL.
										Drawable drawable = new BitmapDrawable(holder.parent.getContext().getResources(), bitmap);
										synchronized (downloadedDrawables)
										{
											downloadedDrawables.put(url, drawable);
										}
										// Rebinding every row moves the cached image into each row
										// showing this URL, including rows that were recycled
										// after the download started.
										notifyDataSetChanged();
									}
								}
								// The drawable is cached before the pending entry is removed, so a
								// bind in between finds the drawable rather than starting a second
								// download.
								removePendingTask(task);
							}

							@Override
							public final void onProgress(HttpDownloadTask task, HttpDownloadTask.Progress... progress)
							{
							}
						});

						// SERIAL_EXECUTOR runs the downloads one after another, not in parallel.
						task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
						synchronized (pendingDownloads)
						{
							pendingDownloads.put(url, task);
						}
					}
					catch (MalformedURLException ex)
					{
					}

					// Also reached for a malformed URL; it starts no task and records nothing, so
					// each later bind tries it again.
					holder.imageView.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.imageView.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// Non-http schemes, such as content or file URIs, are loaded directly by the
				// ImageView.
				holder.imageView.setImageURI(item.pictureUri);
				holder.imageView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			holder.imageView.setVisibility(View.GONE);
		}

		if ((null != item.title) && ((item.type & ListApiItem.LIST_API_ITEM_TYPE_TITLE) != 0))
		{
			holder.titleView.setText(item.title);
			holder.titleView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.titleView.setVisibility(View.GONE);
		}

		if ((null != item.subTitle) && ((item.type & ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE) != 0))
		{
			holder.subTitleView.setText(item.subTitle);
			holder.subTitleView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.subTitleView.setVisibility(View.GONE);
		}

		if ((null != item.valueTitle) && ((item.type & ListApiItem.LIST_API_ITEM_TYPE_VALUE) != 0))
		{
			holder.valueView.setText(item.valueTitle);
			holder.valueView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.valueView.setVisibility(View.GONE);
		}

		// A new listener is attached on each bind, bound to this holder, and it reads holder.item
		// at the moment of the click.
		holder.parent.setOnClickListener(view -> onItemClick(holder, view));
	}

}
