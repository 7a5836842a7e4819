package org.talend.jobbuilder.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A project folder of the Commandline workspace, one that holds a talend.project file.
 */
public class TalendProject {

	private File projectFolder;

	/**
	 * Names of the projects this one references, as read from its reference_projects.settings.
	 */
	private List<String> references = new ArrayList<>();

	private int level;

	private String itemFilter;

	private boolean includeDependencies;

	/**
	 * The name is the folder's name; the folder path that some callers also give is the folder's own.
	 */
	public TalendProject(File projectFolder, String projectPath) {
		this.projectFolder = projectFolder;
	}

	public String getName() {
		return projectFolder.getName();
	}

	public File getProjectFolder() {
		return projectFolder;
	}

	public List<String> getReferences() {
		return references;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getItemFilter() {
		return itemFilter;
	}

	public void setItemFilter(String itemFilter) {
		this.itemFilter = itemFilter;
	}

	public boolean isIncludeDependencies() {
		return includeDependencies;
	}

	public void setIncludeDependencies(boolean includeDependencies) {
		this.includeDependencies = includeDependencies;
	}
}
