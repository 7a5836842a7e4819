/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command.extension;

import org.talend.commandline.client.command.JavaCommand;

public class BuildItemSourcesCommand extends JavaCommand {

    public BuildItemSourcesCommand(String itemId, String itemVersion, String mainJobOnly) {
        super("buildItemSources");
        option("-ii", itemId);
        option("-iv", itemVersion);
        option("-mo", mainJobOnly);
    }
}
