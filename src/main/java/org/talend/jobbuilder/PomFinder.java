/*
 * Walks a folder tree as a file visitor, turning each file named pom.xml into a MavenProject tied
 * to that file, and then gives the collected projects back in dependency order. The visitor is
 * handed to a file walk first and asked for its projects after; before any walk the list is empty.
 * A file that is not a valid pom is logged and skipped, while a read failure still ends the walk.
 */
package org.talend.jobbuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.DuplicateProjectException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectSorter;
import org.codehaus.plexus.util.dag.CycleDetectedException;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * Collects the pom.xml files under a folder as Maven projects, with their properties and packaging
 * as the files give them.
 */
public class PomFinder extends SimpleFileVisitor<Path> {

	private Log log;

	private List<MavenProject> projects = new ArrayList<>();

	public PomFinder(Log log) {
		this.log = log;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		// Only the exact file name pom.xml counts, so other pom files such as pom-ci.xml are not
		// collected.
		if (file.getFileName().toString().equals("pom.xml")) {
			try (InputStream in = Files.newInputStream(file)) {
				MavenProject project = new MavenProject(new MavenXpp3Reader().read(in));
				project.setFile(file.toFile());
				projects.add(project);
			} catch (XmlPullParserException e) {
				// A parse failure drops just this file; an IOException is not caught here, so it
				// leaves the method and stops the walk.
				log.warn("Not a valid pom: " + file, e);
			}
		}
		// Returning CONTINUE after each file, whether it parsed or not, lets the walk go on to the
		// rest of the tree.
		return FileVisitResult.CONTINUE;
	}

	/**
	 * The projects found, each after the ones it depends on.
	 */
	public List<MavenProject> getSortedProjects() {
		try {
			return new ProjectSorter(projects).getSortedProjects();
		} catch (CycleDetectedException | DuplicateProjectException e) {
			// On a dependency cycle, or on two poms with the same project id, the caller gets the
			// projects in the order the walk found them instead of failing.
			log.error(e);
			return projects;
		}
	}
}
