/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

public class LogonProjectCommand extends JavaCommand {

    public LogonProjectCommand(String projectName, String user, String password, boolean generateTemplates) {
        super("logonProject");
        option("-pn", projectName);
        option("-ul", user);
        option("-up", password);
        option("-gt", generateTemplates);
    }
}
