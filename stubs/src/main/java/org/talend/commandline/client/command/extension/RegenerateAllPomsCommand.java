/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command.extension;

import org.talend.commandline.client.command.JavaCommand;

public class RegenerateAllPomsCommand extends JavaCommand {

    public RegenerateAllPomsCommand(String itemFilter, boolean includeDependencies) {
        super("regenerateAllPoms");
        option("-if", itemFilter);
        option("-id", includeDependencies);
    }
}
