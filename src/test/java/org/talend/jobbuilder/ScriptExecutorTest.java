/*
 * Checks how ScriptExecutor turns a workspace's projects and a user script into Commandline script
 * lines. The setup builds a temporary workspace with projects B and A and a folder that is not a
 * project. It writes a script with leading blanks and an empty line, and sets the script fields by
 * reflection, as exec would. The tests compare the generated lines with and without a project
 * filter and in raw mode, and check the error for a missing script.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.talend.jobbuilder.TestWorkspace.project;
import static org.talend.jobbuilder.TestWorkspace.set;
import static org.talend.jobbuilder.TestWorkspace.write;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptExecutorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ScriptExecutor mojo = new ScriptExecutor();

	@Before
	public void workspaceWithTwoProjects() throws Exception {
		File workspace = tmp.newFolder("ws");
		project(workspace, "B", "Studio-8.0.1");
		project(workspace, "A", "Studio-8.0.1");
		// This folder has no talend.project, so it must get no logon.
		new File(workspace, "notAProject").mkdir();
		File script = new File(workspace, "script.txt");
		write(script, "  regenerateAllPoms;\n\nbuildItemSources -ii id1 -iv 0.1\n");
		mojo.commandlineWorkspace = workspace.getPath();
		mojo.commandlineUser = "ci@example.com";
		set(mojo, "cmdFile", script);
		set(mojo, "userScriptFile", script.getPath());
	}

	@Test
	public void userLinesRunForEachProjectBetweenLogonAndLogoff() throws Exception {
		mojo.initializeProjectList();
		// Projects come out as A then B although B was created first, each wrapped in logon and
		// logoff, with script lines trimmed and the blank line dropped.
		assertEquals(Arrays.asList("initLocal",
				"logonProject -pn A -ul ci@example.com -gt true", "regenerateAllPoms", "buildItemSources -ii id1 -iv 0.1", "logoffProject",
				"logonProject -pn B -ul ci@example.com -gt true", "regenerateAllPoms", "buildItemSources -ii id1 -iv 0.1", "logoffProject"),
				mojo.generateScriptCommands());

		// Only the matching project is kept, and initLocal still comes first.
		mojo.projectFilter = "B";
		List<String> filtered = mojo.generateScriptCommands();
		assertEquals(Arrays.asList("initLocal", "logonProject -pn B -ul ci@example.com -gt true", "regenerateAllPoms",
				"buildItemSources -ii id1 -iv 0.1", "logoffProject"), filtered);
	}

	@Test
	public void rawScriptLinesAreSentUnchanged() throws Exception {
		set(mojo, "executeRawScript", true);
		// In raw mode only the trimmed, non-empty script lines are returned, with no initLocal,
		// logon or logoff around them.
		assertEquals(Arrays.asList("regenerateAllPoms", "buildItemSources -ii id1 -iv 0.1"), mojo.generateScriptCommands());
	}

	@Test
	public void missingScriptFileFailsBeforeAnyInstallation() throws Exception {
		set(mojo, "userScriptFile", new File(tmp.getRoot(), "missing.txt").getPath());
		MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::exec);
		assertEquals("script file can not be found: " + new File(tmp.getRoot(), "missing.txt"), e.getMessage());
	}
}
