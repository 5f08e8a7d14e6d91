package com.fenmero.app.api.console;

final class ConsoleLogManager$InstanceHolder {
    static final ConsoleLogManager instance;

    static {
        instance = new ConsoleLogManager();
    }
}
