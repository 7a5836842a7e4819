/*
 * Splits one bundles.info line into its five comma-separated fields, lets the version and location
 * be replaced, and joins the fields back in the same order.
 */
package org.talend.jobbuilder.model;

/**
 * One line of an equinox bundles.info: id,version,location,startLevel,autoStart.
 */
public class BundleInfo {

	private String bundleId;

	private String bundleVersion;

	private String bundleLocation;

	private String startLevel;

	private String autoStart;

	public BundleInfo(String line) {
		// The line must have at least five fields: one with fewer, or one ending in an empty field
		// such as "a,b,c,d,", throws ArrayIndexOutOfBoundsException, because split drops trailing
		// empty strings; a sixth field and any after it are dropped.
		String[] fields = line.split(",");
		bundleId = fields[0];
		bundleVersion = fields[1];
		bundleLocation = fields[2];
		startLevel = fields[3];
		autoStart = fields[4];
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getBundleVersion() {
		return bundleVersion;
	}

	public void setBundleVersion(String bundleVersion) {
		this.bundleVersion = bundleVersion;
	}

	public String getBundleLocation() {
		return bundleLocation;
	}

	public void setBundleLocation(String bundleLocation) {
		this.bundleLocation = bundleLocation;
	}

	@Override
	public String toString() {
		// An unchanged line such as "x,1.0,plugins/x.jar,4,false" comes back exactly as it was
		// read.
		return String.join(",", bundleId, bundleVersion, bundleLocation, startLevel, autoStart);
	}
}
