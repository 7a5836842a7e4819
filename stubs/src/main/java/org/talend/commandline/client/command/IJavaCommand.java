/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

public interface IJavaCommand {

    /**
     * The command as one Commandline script line: its name, then "-option value" for each value
     * that is set.
     */
    String writeToString();
}
