/*
 * Checks the command that RunUpgrade builds from a ScriptExecutor and its session's user
 * properties: the Java 17 arguments, JVM arguments split at spaces outside quotes, user properties
 * passed as -D arguments, the update site as a file URI, and -data with the absolute workspace
 * path at the end.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.talend.jobbuilder.model.Constants;

public class RunTest {

	@Test
	public void commandlineGetsTheUserPropertiesThatTheBuilderDoesNotHandleItself() throws Exception {
		ScriptExecutor mojo = new ScriptExecutor();
		mojo.session = TestWorkspace.session();
		mojo.setPluginContext(new HashMap<>());
		mojo.launcherPath = "launcher.jar";
		mojo.commandlineWorkspace = "ws";
		mojo.p2Update = "site";
		mojo.jvmArguments = "-Xmx1g \"-Dp=a b\"";
		Properties user = mojo.session.getUserProperties();
		user.setProperty("talend.studio.p2.update", "site");
		user.setProperty("talend.studio.p2.update.password", "secret");
		user.setProperty("studio.forceMavenOnline", "false");
		user.setProperty("install.option", "1");
		user.setProperty("talend.option", "2");

		List<String> command = new RunUpgrade(mojo).getExecutionCommand();

		assertTrue(command.containsAll(Constants.JAVA17_ARGS));
		// As expected here, studio.forceMavenOnline becomes -DforceMavenOnline and install.option
		// becomes -Doption, while talend.option keeps its name.
		assertTrue(command.containsAll(List.of("-Xmx1g", "\"-Dp=a b\"", "-DforceMavenOnline=false", "-Doption=1",
				"-Dtalend.option=2", "-Dtalend.studio.p2.update=" + new File("site").toURI())));
		// The site is set both on the mojo and as a user property, yet only one argument may carry
		// it, and the password property must not reach the command.
		assertEquals(1, command.stream().filter(c -> c.startsWith("-Dtalend.studio.p2.update")).count());
		assertFalse(command.toString(), command.toString().contains("secret"));
		assertEquals(List.of("-data", new File("ws").getAbsolutePath()), command.subList(command.size() - 2, command.size()));
	}
}
