package com.fenmero.app.api.console;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;

class ConsoleLogRecyclerViewAdapter$ViewHolder extends RecyclerView.ViewHolder {

    public final View parent;

    final TextView messageView;

    final TextView timestampView;

    ConsoleLogRecyclerViewAdapter$ViewHolder(final View parent) {
        super(parent);
        this.parent = parent;
        View view = parent.findViewById(AppResources.id.fenmero_log_message);
        this.messageView = (TextView)view;
        view = parent.findViewById(AppResources.id.fenmero_log_timestamp);
        this.timestampView = (TextView)view;
    }
}
