/*
 * Builds a configurable alert dialog and reports its button presses as app-local broadcasts.
 * newInstance packs the title, message, button labels, cancelable flag and tag into the fragment's
 * arguments, and onCreateDialog reads them back to build the dialog. Each present label adds a
 * button wired to a notify method, which broadcasts the tag and a button code. Receivers filter on
 * the action and use the tag to tell which dialog was answered; a null tag sends nothing.
 */
package com.fenmero.app.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public final class AlertDialogFragment extends DialogFragment {

    public static final String BUNDLE_STRING_KEY_TAG = "BUNDLE_STRING_KEY_TAG";
    public static final String BUNDLE_STRING_KEY_TITLE = "TITLE";
    public static final String BUNDLE_STRING_KEY_MESSAGE = "MESSAGE";
    public static final String BUNDLE_BOOLEAN_KEY_CANCELABLE = "BUNDLE_BOOLEAN_KEY_CANCELABLE";
    public static final String BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL = "POSITIVE_BUTTON_LABEL";
    public static final String BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL = "NEGATIVE_BUTTON_LABEL";

    /**
     * Codes placed in the INTENT_PARAM_BUTTON extra, so receivers compare the extra against these
     * constants rather than against DialogInterface button values.
     */
    public static final int BUTTON_NEGATIVE = 0;
    public static final int BUTTON_POSITIVE = 1;

    /**
     * Both notify methods send this action through LocalBroadcastManager, so only receivers
     * registered in the same app process see it.
     */
    public static final String INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED = "com.fenmero.intent.action.ALERT_DIALOG_BUTTON_PRESSED";
    public static final String INTENT_PARAM_TAG = "PARAM_TAG";
    public static final String INTENT_PARAM_BUTTON = "PARAM_BUTTON";

    /**
     * Broadcasts the tag with BUTTON_POSITIVE; dialog and which are not read, and with no tag the
     * press only closes the dialog.
     */
    private void notifyPositiveButton(final String tag, DialogInterface dialog, int which) {
        if (tag == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        Intent intent = new Intent(INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED);
        intent.putExtra(INTENT_PARAM_TAG, tag);
        intent.putExtra(INTENT_PARAM_BUTTON, BUTTON_POSITIVE);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Mirror of notifyPositiveButton that sends BUTTON_NEGATIVE, so receivers need only one action
     * and can branch on the button extra.
     */
    private void notifyNegativeButton(final String tag, DialogInterface dialog, int which) {
        if (tag == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        Intent intent = new Intent(INTENT_ACTION_ALERT_DIALOG_BUTTON_PRESSED);
        intent.putExtra(INTENT_PARAM_TAG, tag);
        intent.putExtra(INTENT_PARAM_BUTTON, BUTTON_NEGATIVE);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Title, message and tag are stored even when null, while a null label is left out entirely,
     * so onCreateDialog's null default omits that button.
     */
    public static AlertDialogFragment newInstance(String title,
                                                  String message,
                                                  String positiveButtonLabel,
                                                  String negativeButtonLabel,
                                                  boolean cancelable, String tag)
    {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle argv = new Bundle();
        argv.putString(BUNDLE_STRING_KEY_TITLE, title);
        argv.putString(BUNDLE_STRING_KEY_MESSAGE, message);
        argv.putBoolean(BUNDLE_BOOLEAN_KEY_CANCELABLE, cancelable);
        argv.putString(BUNDLE_STRING_KEY_TAG, tag);
        if (positiveButtonLabel != null) {
            argv.putString(BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        }
        if (negativeButtonLabel != null) {
            argv.putString(BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL, negativeButtonLabel);
        }
        // Fragment arguments outlive recreation of the fragment, so the dialog can be rebuilt from
        // them without extra saved state.
        fragment.setArguments(argv);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the fragment to come from newInstance; without arguments args is null and the
        // first getString throws.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = args.getString(BUNDLE_STRING_KEY_TITLE, null);
        if (title != null) {
            builder.setTitle(title);
        }
        String message = args.getString(BUNDLE_STRING_KEY_MESSAGE, null);
        if (message != null) {
            builder.setMessage(message);
        }
        // Captured by both button lambdas so each broadcast carries the tag this dialog was
        // created with.
        final String tag = args.getString(BUNDLE_STRING_KEY_TAG, null);
        String positive = args.getString(BUNDLE_STRING_KEY_POSITIVE_BUTTON_LABEL, null);
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                AlertDialogFragment.this.notifyPositiveButton(tag, dialog, which);
            });
        }
        String negative = args.getString(BUNDLE_STRING_KEY_NEGATIVE_BUTTON_LABEL, null);
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                AlertDialogFragment.this.notifyNegativeButton(tag, dialog, which);
            });
        }
        // A missing key reads as false, so a fragment built without the flag cannot be cancelled
        // by back press or outside touch.
        boolean cancelable = args.getBoolean(BUNDLE_BOOLEAN_KEY_CANCELABLE);
        setCancelable(cancelable);
        return builder.create();
    }
}
