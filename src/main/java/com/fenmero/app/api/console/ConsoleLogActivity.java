/*
 * Hosts the console log screen. On creation it finds the ConsoleLogFragment in its layout and,
 * when launched with ACTION_SHOW_CONSOLE, passes it the contents key taken from the intent extra.
 * Its options menu either clears the displayed logs or closes the screen. From the
 * VANILLA_ICE_CREAM SDK level on, it sets the root view's margins from the system bar and keyboard
 * insets.
 */
package com.fenmero.app.api.console;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.fenmero.app.AppResources;

public final class ConsoleLogActivity extends AppCompatActivity {

    public static final String INTENT_STRING_EXTRA_KEY_CONTENTS_ID = "CONTENTS_ID";
    public static final String ACTION_SHOW_CONSOLE = ".SHOW_CONSOLE";

    private ConsoleLogFragment fragment;

    /**
     * System bar insets become margins on every side. The bottom margin takes the larger of the
     * bar and keyboard insets, so with a bar of 48 and an open keyboard of 800 it becomes 800.
     * Returning CONSUMED stops the insets from being applied again further down the view tree.
     */
    private static WindowInsetsCompat applyWindowInsets(final View v, WindowInsetsCompat windowInsets) {
        final Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        final Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        layoutParams.topMargin = systemInsets.top;
        layoutParams.leftMargin = systemInsets.left;
        layoutParams.bottomMargin = Math.max(systemInsets.bottom, imeInsets.bottom);
        layoutParams.rightMargin = systemInsets.right;
        v.setLayoutParams(layoutParams);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.fenmero_activity_console_log);
        final View rootView = findViewById(android.R.id.content);
        // Below this SDK level no listener is installed, so the layout's own margins apply
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> applyWindowInsets(v, windowInsets));
        }

        // The fragment is looked up from the inflated layout rather than added here; if it is
        // absent, the intent's contents key is never applied.
        fragment = (ConsoleLogFragment) getSupportFragmentManager().findFragmentById(AppResources.id.fenmero_list_fragment);
        if (fragment != null) {
            final Intent intent = getIntent();
            // Any other action, or a launch with no intent, leaves the fragment without an
            // adapter, so the list stays empty.
            if (intent != null && ACTION_SHOW_CONSOLE.equals(intent.getAction())) {
                // A missing extra gives a null key; the manager then counts zero entries for it,
                // so the list shows nothing.
                final String contentsId = intent.getStringExtra(INTENT_STRING_EXTRA_KEY_CONTENTS_ID);
                fragment.showContents(contentsId);
            }
        }

        setTitle("Logs");
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(AppResources.menu.fenmero_console_log, menu);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (AppResources.id.menu_clear == id) {
            // Clearing goes through the fragment to its adapter, which deletes this contents key's
            // entries from the shared manager.
            fragment.clearLogs();
            return true;
        }
        if (AppResources.id.menu_close == id) {
            finish();
            return true;
        }

        // Returning false leaves unrecognised items to other handlers.
        return false;
    }

}
