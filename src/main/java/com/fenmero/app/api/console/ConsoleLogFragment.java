/*
 * Shows one contents key's log entries in a vertical RecyclerView. onCreateView must run first to
 * set up the list; showContents then creates a new adapter bound to the key, and clearLogs is
 * forwarded to that adapter.
 */
package com.fenmero.app.api.console;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.AppResources;

public class ConsoleLogFragment extends Fragment {

    private RecyclerView recyclerView;
    private ConsoleLogRecyclerViewAdapter adapter;

    public ConsoleLogFragment() {
    }

    public final void clearLogs() {
        // No adapter exists until showContents has succeeded, so clearing before then does
        // nothing.
        if (adapter == null) {
            return;
        }
        adapter.clearLogs();
    }

    public final void showContents(final String contentsKey) {
        // Called before onCreateView has stored the RecyclerView, this returns without creating an
        // adapter.
        if (recyclerView == null) {
            return;
        }

        adapter = new ConsoleLogRecyclerViewAdapter(contentsKey);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(AppResources.layout.fenmero_fragment_console_log, container, false);

        // If the layout root is not a RecyclerView, recyclerView stays null and later showContents
        // calls have no effect.
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        return view;
    }
}
