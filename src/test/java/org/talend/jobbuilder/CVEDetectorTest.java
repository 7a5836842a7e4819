/*
 * Tests how CVEDetector lists the workspace's projects and what it does when the workspace holds
 * none. Both the detector's workSpace field and the inherited commandlineWorkspace point at one
 * temporary folder. Projects that others reference are expected first, and a name filter keeps the
 * projects it matches.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.talend.jobbuilder.TestWorkspace.project;
import static org.talend.jobbuilder.TestWorkspace.write;

import java.io.File;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.jobbuilder.model.TalendProject;

public class CVEDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CVEDetector mojo = new CVEDetector();

	private File workspace;

	@Before
	public void workspace() throws Exception {
		workspace = tmp.newFolder("ws");
		mojo.workSpace = workspace.getPath();
		// initializeProjectList reads only commandlineWorkspace, so it must be set here too, not
		// just the detector's own field.
		mojo.commandlineWorkspace = workspace.getPath();
	}

	@Test
	public void projectsAreScannedReferencedFirstThenFiltered() throws Exception {
		project(workspace, "A", "8.0.1", "C");
		project(workspace, "B", "8.0.1", "C");
		project(workspace, "C", "8.0.1");
		// A and B both reference C, so C is expected ahead of the projects that need it.
		mojo.initializeProjectList();
		assertEquals("C", mojo.talendProjectList.get(0).getName());

		// The filter [AC] drops B, and C still comes before A, which references it.
		mojo.projectFilter = "[AC]";
		mojo.initializeProjectList();
		assertEquals("C,A", mojo.talendProjectList.stream().map(TalendProject::getName).collect(Collectors.joining(",")));
	}

	@Test
	public void missingWorkspaceFails() {
		// A path with no folder behind it must fail with a MojoExecutionException before any
		// project is listed.
		mojo.commandlineWorkspace = new File(workspace, "missing").getPath();
		MojoExecutionException e = assertThrows(MojoExecutionException.class, mojo::initializeProjectList);
		assertEquals("Invalid or not existing workspace directory", e.getMessage());
	}

	@Test
	public void workspaceWithoutProjectsEndsWithoutScan() throws Exception {
		// A folder without a talend.project file is not a project, so the workspace counts as
		// empty.
		new File(workspace, "notAProject").mkdir();
		File product = tmp.newFolder("product");
		// An empty launcher jar is enough for the check in installCommandline, which matches
		// org.eclipse.equinox.launcher_.+\.jar, so the installer is not copied out of the plugin's
		// jar.
		write(new File(product, "plugins/org.eclipse.equinox.launcher_1.0.0.jar"), "");
		mojo.session = TestWorkspace.session();
		mojo.productPath = product.getPath();
		mojo.cveReportFilePath = new File(workspace, "cve.csv").getPath();
		mojo.generationType = "local";

		mojo.exec();
		// With no status.log in the workspace, no Commandline run took place.
		assertFalse(new File(workspace, "status.log").exists());
	}
}
