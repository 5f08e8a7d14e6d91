/*
 * Wraps an Android KeyEvent so it can travel inside a Parcel. writeToParcel writes the wrapped
 * event as a nested Parcelable, and CREATOR reads it back to build a new wrapper around it. The
 * wrapper holds only that one reference and adds no state of its own.
 */
package com.fenmero.app.api.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * Key event broadcast to the APIs with {@link ApiBase#INTENT_ACTION_KEY_EVENT}.
 */
public final class ApiKeyEvent implements Parcelable {
    private final KeyEvent keyEvent;

    public static final Parcelable.Creator<ApiKeyEvent> CREATOR = new Parcelable.Creator<ApiKeyEvent>() {
        @Override
        public ApiKeyEvent createFromParcel(Parcel src) {
            // KeyEvent's class loader is passed so the nested parcelable can be resolved on the
            // reading side.
            return new ApiKeyEvent((KeyEvent) src.readParcelable(KeyEvent.class.getClassLoader()));
        }

        @Override
        public ApiKeyEvent[] newArray(int size) {
            return new ApiKeyEvent[size];
        }
    };

    public ApiKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    /**
     * Get wrapped key event.
     *
     * @return key event.
     */
    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(keyEvent, flags);
    }
}
