package com.fenmero.app.api.console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConsoleLogManager {

    private final Map logsByTag;

    ConsoleLogManager() {
        logsByTag = Collections.synchronizedMap(new HashMap());
    }

    public final ConsoleLogManager$LogData getLog(final int index, final String tag) {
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

        return (ConsoleLogManager$LogData) tagLogs.get(index);
    }

    public final ConsoleLogManager$LogData addLog(final String contentsKey, final ConsoleLogManager$LogLevel level, final String tag, final String messageFormat) {
        if (contentsKey == null) {
            return null;
        }

        List tagLogs = (List) logsByTag.get(contentsKey);
        if (tagLogs == null) {
            tagLogs = Collections.synchronizedList(new ArrayList());
            logsByTag.put(contentsKey, tagLogs);
        }

        final ConsoleLogManager$LogData log = new ConsoleLogManager$LogData(level, tag, messageFormat);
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
}
