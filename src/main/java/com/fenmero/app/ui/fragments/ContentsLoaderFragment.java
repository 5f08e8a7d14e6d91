/*
 * Shows a progress bar that follows content download and extraction as reported by local
 * broadcasts. onCreateView inflates the layout and starts the bar indeterminate; onStart registers
 * the receiver for the update and extract actions and onStop unregisters it. The receiver passes
 * each intent to a static handler that reads the extras and sets the bar. Every handler checks
 * progressBar for null, since the layout may lack the bar.
 */
package com.fenmero.app.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fenmero.app.AppResources;
import com.fenmero.app.contents.ContentsUpdateService;
import com.fenmero.app.contents.ContentsUpdateService.ContentsExtractState;
import com.fenmero.app.contents.ContentsUpdateService.ContentsUpdateState;

public class ContentsLoaderFragment extends Fragment {

    /**
     * Default for missing integer extras and the lower bound that entry counts and file lengths
     * must exceed.
     */
    public static final int DEFAULT_VALUE = 0;

    private ProgressBar progressBar;

    private final BroadcastReceiver contentsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE.equals(action)) {
                handleUpdateIntent(ContentsLoaderFragment.this, intent);
            } else if (ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT.equals(action)) {
                handleExtractIntent(ContentsLoaderFragment.this, intent);
            }
        }
    };

    /**
     * Only two states change the bar. Downloading with a positive content length makes it
     * determinate, so 2500 of 10000 bytes fills a quarter; a length of zero or the -1 default
     * switches to indeterminate. The version check is always indeterminate, and any other state
     * leaves the bar as it was.
     */
    static void handleUpdateIntent(ContentsLoaderFragment f, Intent intent) {
        int state = intent.getIntExtra("CONTENTS_UPDATE_STATE", ContentsUpdateState.IDLE.value);
        switch (ContentsUpdateState.fromValue(state)) {
            case DOWNLOADING: {
                if (f.progressBar != null) {
                    int currentLength = intent.getIntExtra("DOWNLOAD_CURRENT_LENGTH", DEFAULT_VALUE);
                    int contentLength = intent.getIntExtra("DOWNLOAD_CONTENT_LENGTH", -1);
                    if (contentLength > 0) {
                        f.progressBar.setIndeterminate(false);
                        f.progressBar.setMax(contentLength);
                        f.progressBar.setProgress(currentLength);
                    } else {
                        f.progressBar.setIndeterminate(true);
                    }
                }
            } break;
            case CHECK_LATEST_CONTENTS_VERSION: {
                if(f.progressBar != null) {
                    f.progressBar.setIndeterminate(true);
                }
            } break;
            default: break;
        }
    }

    /**
     * Scales the bar to 100 steps per archive entry. With 4 entries the max becomes 400; at entry
     * 1 with 300 of 1200 bytes extracted, progress is 100 and secondary progress is 100 + 25 =
     * 125.
     */
    static void handleExtractIntent(ContentsLoaderFragment f, Intent intent) {
        int state = intent.getIntExtra("CONTENTS_EXTRACT_STATE", ContentsExtractState.IDLE.value);
        if (ContentsExtractState.EXTRACTING == ContentsExtractState.fromValue(state)) {
            int entryCount = intent.getIntExtra("TOTAL_ENTRY_COUNT", DEFAULT_VALUE);
            int currentEntry = intent.getIntExtra("CURRENT_ENTRY", DEFAULT_VALUE);
            long fileLength = intent.getLongExtra("FILE_LENGTH", DEFAULT_VALUE);
            long extractedLength = intent.getLongExtra("EXTRACTED_LENGTH", DEFAULT_VALUE);
            if (f.progressBar != null) {
                // Max is reset only when the bar is indeterminate or the entry count changed, and
                // only for a positive count; otherwise the previous scale stays.
                if (f.progressBar.isIndeterminate() || f.progressBar.getMax() != 100*entryCount) {
                    if (entryCount > DEFAULT_VALUE) {
                        f.progressBar.setIndeterminate(false);
                        f.progressBar.setMax(100*entryCount);
                    }
                }
                // Each entry spans 100 steps; the secondary progress adds the share of the current entry
                if ((entryCount > DEFAULT_VALUE) && (DEFAULT_VALUE < fileLength)) {
                    f.progressBar.setProgress(currentEntry * 100);
                    // extractedLength * 100 is computed as a long before the division, so large
                    // files do not overflow before the cast to int.
                    f.progressBar.setSecondaryProgress(currentEntry * 100 + (int) (extractedLength * 100 / fileLength));
                }
            }
        }
    }

    /**
     * Registering here and unregistering in onStop limits updates to the time the fragment is
     * started.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
            intentFilter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
            LocalBroadcastManager.getInstance(context).registerReceiver(contentsReceiver, intentFilter);
        }
    }

    @Override
    public final void onStop() {
        // Unregisters before super.onStop so no broadcast reaches the fragment once it stops.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(contentsReceiver);
        }
        super.onStop();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(AppResources.layout.fenmero_fragment_contents_loader, container,
                false);
        if (v != null) {
            progressBar = (ProgressBar) v.findViewById(AppResources.id.fenmeroPrgLoading);
            if (progressBar != null) {
                progressBar.setIndeterminate(true);
            }
        }
        return v;
    }
}
