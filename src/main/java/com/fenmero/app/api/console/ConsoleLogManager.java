/*
 * Holds in-memory log entries grouped by contents key in one process-wide instance reached through
 * InstanceHolder. addLog creates a key's list on first use and inserts each entry at the front, so
 * index 0 is the newest entry, which is the order the adapter displays. The map and the per-key
 * lists are synchronized wrappers. Reads through countLogs and getLog are separate calls, so a
 * list can change between them.
 */
package com.fenmero.app.api.console;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConsoleLogManager {

    /**
     * Raw map from contents key to a synchronized List of LogData.
     */
    private final Map logsByContents;

    ConsoleLogManager() {
        logsByContents = Collections.synchronizedMap(new HashMap());
    }

    public final LogData getLog(final int index, final String contentsKey) {
        if (contentsKey == null) {
            return null;
        }

        final List contentsLogs = (List) logsByContents.get(contentsKey);
        if (contentsLogs == null) {
            return null;
        }

        // An index at or past the end returns null instead of throwing, which covers a list that
        // shrank after it was counted.
        if (contentsLogs.size() <= index) {
            return null;
        }

        return (LogData) contentsLogs.get(index);
    }

    public final LogData addLog(final String contentsKey, final LogLevel level, final String tag, final String message) {
        if (contentsKey == null) {
            return null;
        }

        List contentsLogs;
        // Locking the synchronized map makes the lookup and insert one step, so two threads
        // logging the first entry for a key cannot each create a list and lose one of them.
        synchronized (logsByContents) {
            contentsLogs = (List) logsByContents.get(contentsKey);
            if (contentsLogs == null) {
                contentsLogs = Collections.synchronizedList(new ArrayList());
                logsByContents.put(contentsKey, contentsLogs);
            }
        }

        final LogData log = new LogData(level, tag, message);
        // Inserting at 0 keeps the newest entry first: adding A and then B gives [B, A].
        contentsLogs.add(0, log);
        return log;
    }

    public final void clearLogs(final String contentsKey) {
        if (contentsKey == null) {
            return;
        }

        // The whole list for the key is dropped; the next addLog for that key starts a new one.
        logsByContents.remove(contentsKey);
    }

    public final int countLogs(String contentsKey) {
        if (contentsKey == null) {
            return 0;
        }

        List contentsLogs = (List) logsByContents.get(contentsKey);
        return contentsLogs == null ? 0 : contentsLogs.size();
    }

    /**
     * The instance is built when this holder class is first initialised, and the JVM's class
     * initialisation rules ensure that happens once.
     */
    static final class InstanceHolder {
        static final ConsoleLogManager instance;

        static {
            instance = new ConsoleLogManager();
        }
    }

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    public static class LogData {

        public final Date timestamp;

        public final LogLevel level;

        public final String tag;

        public final String message;

        /**
         * The timestamp is taken at construction, which is the moment addLog is called.
         */
        LogData(final LogLevel level, final String tag, final String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.timestamp = new Date();
        }

        /**
         * Maps each level to the matching android.util.Log priority, using the stored tag.
         */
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
}
