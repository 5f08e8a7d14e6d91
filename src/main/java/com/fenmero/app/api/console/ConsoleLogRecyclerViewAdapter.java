/*
 * Supplies rows for one contents key, reading them from the shared ConsoleLogManager on demand
 * rather than keeping a copy. The item count and each bound row are fetched from the manager, so
 * position 0 shows the newest entry. Each row shows the message and a timestamp formatted for the
 * default locale and time zone. clearLogs deletes the key's entries in the manager and then tells
 * the RecyclerView that the data changed.
 */
package com.fenmero.app.api.console;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class ConsoleLogRecyclerViewAdapter extends RecyclerView.Adapter {

    private final String contentsKey;
    private final DateFormat dateFormat;

    ConsoleLogRecyclerViewAdapter(final String contentsKey) {
        this.contentsKey = contentsKey;
        // The date part uses the medium style and the time part the short style.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public final int getItemCount() {
        return ConsoleLogManager.InstanceHolder.instance.countLogs(contentsKey);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        final ConsoleLogManager.LogData log = ConsoleLogManager.InstanceHolder.instance.getLog(position, contentsKey);
        // A null entry means the list shrank after it was counted; the row is left as it was.
        if (log == null) {
            return;
        }

        if (viewHolder.messageView != null) {
            if (log.message != null) {
                viewHolder.messageView.setText(log.message);
                viewHolder.messageView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's height when an entry has no message.
                viewHolder.messageView.setVisibility(View.INVISIBLE);
            }
        }

        if (viewHolder.timestampView != null) {
            viewHolder.timestampView.setText(dateFormat.format(log.timestamp));
            viewHolder.timestampView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.fenmero_view_console_log_item, parent, false);

        return new ViewHolder(v);
    }

    final void clearLogs() {
        ConsoleLogManager.InstanceHolder.instance.clearLogs(contentsKey);
        // The whole key is removed, so the count drops to zero and every row must be rebound.
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public final View parent;

        final TextView messageView;

        final TextView timestampView;

        /**
         * If the item layout lacks either id, the field is null, and onBindViewHolder skips that
         * view.
         */
        ViewHolder(final View parent) {
            super(parent);
            this.parent = parent;
            View view = parent.findViewById(AppResources.id.fenmero_log_message);
            this.messageView = (TextView)view;
            view = parent.findViewById(AppResources.id.fenmero_log_timestamp);
            this.timestampView = (TextView)view;
        }
    }
}
