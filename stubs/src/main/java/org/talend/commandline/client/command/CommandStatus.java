/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

/**
 * The status the Commandline gives back for one command: its level and the whole status line.
 */
public class CommandStatus {

    public enum CommandStatusLevel {
        RUN,
        FAILED
    }

    private final CommandStatusLevel level;

    private final String message;

    public CommandStatus(CommandStatusLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public CommandStatusLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
