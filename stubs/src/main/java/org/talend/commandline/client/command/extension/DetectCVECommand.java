/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command.extension;

import org.talend.commandline.client.command.JavaCommand;

public class DetectCVECommand extends JavaCommand {

    public DetectCVECommand(String indexPath, String reportPath, String fromVersion, String toVersion,
            String includeNotFixed) {
        super("detectCVE");
        option("-ip", indexPath);
        option("-rp", reportPath);
        option("-fv", fromVersion);
        option("-tv", toVersion);
        option("-inf", includeNotFixed);
    }
}
