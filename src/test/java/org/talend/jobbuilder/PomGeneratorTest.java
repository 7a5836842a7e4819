/*
 * Tests how PomGenerator orders and filters the workspace's projects, and how it counts references
 * to a project shared by others. The projects are written into a temporary workspace or built in
 * memory with their reference lists. Referenced projects are expected before those that reference
 * them, and a filter keeps its matches together with every project they reach.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.talend.jobbuilder.TestWorkspace.project;
import static org.talend.jobbuilder.TestWorkspace.set;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.jobbuilder.PomGenerator.ReferenceCount;
import org.talend.jobbuilder.model.TalendProject;

public class PomGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PomGenerator mojo = new PomGenerator();

	private File workspace;

	@Before
	public void workspace() throws Exception {
		workspace = tmp.newFolder("ws");
		// initializeProjectList needs only the workspace folder; the other settings stay at their
		// defaults unless a test sets them.
		mojo.commandlineWorkspace = workspace.getPath();
	}

	/**
	 * The names are joined in list order, so the expected strings also check the order.
	 */
	private String projectNames() {
		return mojo.talendProjectList.stream().map(TalendProject::getName).collect(Collectors.joining(","));
	}

	@Test
	public void referencedProjectsComeFirst() throws Exception {
		project(workspace, "A", "8.0.1", "C");
		project(workspace, "B", "8.0.1", "C");
		project(workspace, "C", "8.0.1");
		mojo.initializeProjectList();
		assertEquals("C", mojo.talendProjectList.get(0).getName());
	}

	@Test
	public void projectFilterKeepsMatchingProjectsAndTheProjectsTheyReference() throws Exception {
		project(workspace, "A", "8.0.1", "C");
		project(workspace, "B", "8.0.1", "C");
		project(workspace, "C", "8.0.1", "D");
		project(workspace, "D", "8.0.1");
		set(mojo, "pattern", Pattern.compile("A"));
		mojo.itemFilter = "(type=process)";
		mojo.includeDependencies = true;
		mojo.initializeProjectList();

		// A matches the filter, A references C and C references D, so all three are kept, deepest
		// first; B matches nothing and is dropped.
		assertEquals("D,C,A", projectNames());
		TalendProject a = mojo.projectMap.get("A");
		// The item filter and the dependency flag go only to the project the pattern matched; C,
		// kept only because A reaches it, keeps a null filter and false.
		assertEquals("(type=process)", a.getItemFilter());
		assertTrue(a.isIncludeDependencies());
		assertNull(mojo.projectMap.get("C").getItemFilter());
		assertFalse(mojo.projectMap.get("C").isIncludeDependencies());
	}

	/**
	 * A and B both reach D, E and D both reference C: C and D are common, and C, which D depends on,
	 * must be the deeper one, whatever the position of a reference among its siblings.
	 */
	@Test
	public void commonProjectsCountTheirReferencesAndTheDeepestLevel() throws Exception {
		// A LinkedHashMap keeps the walk's start order fixed: A, B, D, E, X, Y, C.
		Map<String, TalendProject> projects = new LinkedHashMap<>();
		for (String[] p : new String[][] { { "A", "D" }, { "B", "X", "Y", "D" }, { "D", "C" }, { "E", "C" }, { "X" },
				{ "Y" }, { "C" } }) {
			TalendProject project = new TalendProject(new File(workspace, p[0]), null);
			project.getReferences().addAll(Arrays.asList(p).subList(1, p.length));
			projects.put(p[0], project);
		}
		// Each counter walks the whole graph with its own visited set, so the walk for D is not
		// cut short by the walk for C.
		ReferenceCount c = new ReferenceCount(projects.get("C"));
		ReferenceCount d = new ReferenceCount(projects.get("D"));
		for (ReferenceCount rc : Arrays.asList(c, d)) {
			Set<String> visited = new HashSet<>();
			// Every project is a starting point at level 0, so references from projects that
			// nothing references, such as A, B and E, are counted.
			projects.values().forEach(p -> mojo.findReferenceCount(visited, projects, p, rc, 0));
		}
		// C is referenced by D and E, and D by A and B, which gives two references each.
		assertEquals(2, c.getReferenceCount());
		assertEquals(2, d.getReferenceCount());
		// D is B's third reference, after X and Y, and C lies one step below D, so C's level must
		// be higher even though D sits later among B's references.
		assertTrue(c + " deeper than " + d, c.getReferenceLevel() > d.getReferenceLevel());
	}
}
