/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

public class CreateProjectCommand extends JavaCommand {

    public CreateProjectCommand(String projectName, String description, String language, String author) {
        super("createProject");
        option("-pn", projectName);
        option("-pd", description);
        option("-pl", language);
        option("-pa", author);
    }
}
