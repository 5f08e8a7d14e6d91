package com.fenmero.app.api.console;

import android.util.Log;

import java.util.Date;

public class ConsoleLogManager$LogData {

    public final Date timestamp;

    public final ConsoleLogManager$LogLevel level;

    public final String tag;

    public final String message;

    ConsoleLogManager$LogData(final ConsoleLogManager$LogLevel level, final String tag, final String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.timestamp = new Date();
    }

    public final void print() {
        switch(this.level) {
            case ERROR:
                Log.e(this.tag, this.message);
                break;
            case WARNING:
                Log.w(this.tag, this.message);
                break;
            case INFO:
                Log.i(this.tag, this.message);
                break;
            case DEBUG:
                Log.d(this.tag, this.message);
                break;
            case VERBOSE:
                Log.v(this.tag, this.message);
        }

    }
}
