package com.fenmero.app.api.console;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConsoleLogManager {

    private final Map logsByTag;

    ConsoleLogManager() {
        logsByTag = Collections.synchronizedMap(new HashMap());
    }

    public final LogData getLog(final int index, final String tag) {
        if (tag == null) {
            return null;
        }

        final List tagLogs = (List) logsByTag.get(tag);
        if (tagLogs == null) {
            return null;
        }

        if (tagLogs.size() <= index) {
            return null;
        }

        return (LogData) tagLogs.get(index);
    }

    public final LogData addLog(final String contentsKey, final LogLevel level, final String tag, final String messageFormat) {
        if (contentsKey == null) {
            return null;
        }

        List tagLogs;
        synchronized (logsByTag) {
            tagLogs = (List) logsByTag.get(contentsKey);
            if (tagLogs == null) {
                tagLogs = Collections.synchronizedList(new ArrayList());
                logsByTag.put(contentsKey, tagLogs);
            }
        }

        final LogData log = new LogData(level, tag, messageFormat);
        tagLogs.add(0, log);
        return log;
    }

    public final void clearTag(final String tag) {
        if (tag == null) {
            return;
        }

        logsByTag.remove(tag);
    }

    public final int countLogs(String contentsKey) {
        if (contentsKey == null) {
            return 0;
        }

        List tagLogs = (List) logsByTag.get(contentsKey);
        return tagLogs == null ? 0 : tagLogs.size();
    }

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

        LogData(final LogLevel level, final String tag, final String message) {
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
}
