/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

public class LogoffProjectCommand extends JavaCommand {

    public LogoffProjectCommand() {
        super("logoffProject");
    }
}
