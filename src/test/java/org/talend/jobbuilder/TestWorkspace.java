package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.RepositorySystemSession;

/**
 * Builds what the goals read: a Maven session, and the project folders of a Commandline workspace.
 */
public class TestWorkspace {

	public static MavenSession session() {
		DefaultMavenExecutionRequest request = new DefaultMavenExecutionRequest();
		request.setLocalRepository(
				new MavenArtifactRepository("local", "file:///tmp/m2", new DefaultRepositoryLayout(), null, null));
		return new MavenSession(null, (RepositorySystemSession) null, request, null);
	}

	/**
	 * A project folder whose talend.project has the given product version, referencing the given
	 * projects.
	 */
	public static File project(File workspace, String name, String productVersion, String... references)
			throws IOException {
		File folder = new File(workspace, name);
		write(new File(folder, "talend.project"), "<TalendProperties:Project xmlns:TalendProperties=\"urn:test\" label=\""
				+ name + "\" productVersion=\"" + productVersion + "\"/>");
		if (references.length > 0) {
			write(new File(folder, ".settings/reference_projects.settings"), "{\"reference_projects\":["
					+ Arrays.stream(references).map(r -> "{\"project\":\"" + r + "\"}").collect(Collectors.joining(","))
					+ "]}");
		}
		return folder;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sets a field that the goal's own exec would set.
	 */
	public static void set(Object target, String name, Object value) throws ReflectiveOperationException {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}
}
