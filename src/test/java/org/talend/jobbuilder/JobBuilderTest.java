/*
 * Tests addCommandAndCheck against a fake Commandline server on a loopback socket that serves one
 * connection. The server answers each command line with its index and either RUN or FAILED. The
 * test expects a FAILED status to end with an exception naming the command and the server's
 * message, and a send on a closed client to end with an exception that names only the command.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Test;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogonProjectCommand;

public class JobBuilderTest {

	/**
	 * A Commandline server that runs initLocal and fails every other command.
	 */
	@Test
	public void failedStatusFromServerFailsNamingTheCommand() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
					String line;
					// The counter i numbers each answer in the order the lines arrive, starting at
					// 0, as in "0:RUN initLocal".
					for (int i = 0; (line = in.readLine()) != null; i++) {
						String name = line.split(" ")[0];
						// The command name is the first word of the line; for logonProject the
						// answer is "1:FAILED logonProject no project".
						out.println(i + ":" + (name.equals("initLocal") ? "RUN " + line : "FAILED " + name + " no project"));
					}
				} catch (Exception e) {
					// the test ends the connection
				}
			}).start();
			CommandLineJavaClient client = new CommandLineJavaClient("localhost", server.getLocalPort());
			client.connect();
			// A ScriptExecutor with no settings is enough, because addCommandAndCheck uses only
			// the client passed in and the log.
			ScriptExecutor mojo = new ScriptExecutor();

			mojo.addCommandAndCheck(client, new InitLocalCommand());
			MojoExecutionException e = assertThrows(MojoExecutionException.class,
					() -> mojo.addCommandAndCheck(client, new LogonProjectCommand("A", null, null, true)));
			// The assertion checks the start of the message only, because the server's status
			// message follows after a colon.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to execute [logonProject -pn A -gt true]"));

			client.disconnect();
			// After the disconnect, an exact match means the message has no status part, which is
			// the form used when the send itself fails.
			e = assertThrows(MojoExecutionException.class, () -> mojo.addCommandAndCheck(client, new InitLocalCommand()));
			assertEquals("Failed to execute [initLocal]", e.getMessage());
		}
	}
}
