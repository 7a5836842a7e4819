/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named command with its options in the order they were added; null values are left out, and
 * values that are empty or hold white space are quoted.
 */
public abstract class JavaCommand implements IJavaCommand {

    private final String name;

    private final Map<String, Object> options = new LinkedHashMap<>();

    protected JavaCommand(String name) {
        this.name = name;
    }

    protected void option(String key, Object value) {
        options.put(key, value);
    }

    @Override
    public String writeToString() {
        StringBuilder line = new StringBuilder(name);
        options.forEach((key, value) -> {
            if (value != null) {
                String text = value.toString();
                if (text.isEmpty() || text.matches(".*\\s.*")) {
                    text = '"' + text + '"';
                }
                line.append(' ').append(key).append(' ').append(text);
            }
        });
        return line.toString();
    }

    @Override
    public String toString() {
        return writeToString();
    }
}
