/*
 * Stand-in for the maker's Commandline client library (org.talend.commandline.client), which can't
 * be had here: only the members that the plugin calls.
 */
package org.talend.commandline.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.talend.commandline.client.command.CommandStatus;
import org.talend.commandline.client.command.CommandStatus.CommandStatusLevel;
import org.talend.commandline.client.command.IJavaCommand;

/**
 * Talks to a Commandline server: each command goes as one script line, and the server answers
 * with one status line, "<index>:<level> <command line>" or "<index>:FAILED <command name> <why>".
 */
public class CommandLineJavaClient {

    private final String hostname;

    private final int port;

    private Socket socket;

    private PrintWriter writer;

    private BufferedReader reader;

    public CommandLineJavaClient(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public void connect() throws IOException {
        socket = new Socket(hostname, port);
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    /**
     * Sends the command and waits for its status.
     */
    public CommandStatus executeCommand(IJavaCommand command) throws IOException {
        writer.println(command.writeToString());
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("The Commandline server closed the connection");
        }
        String level = line.substring(line.indexOf(':') + 1).split(" ")[0];
        return new CommandStatus(CommandStatusLevel.valueOf(level), line);
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
