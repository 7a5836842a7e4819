package org.talend.jobbuilder.model;

/**
 * A job of a project, as its generated pom names it.
 */
public class ItemInfo {

	private String id;

	private String version;

	private String name;

	public ItemInfo(String id, String version, String name) {
		this.id = id;
		this.version = version;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}
}
