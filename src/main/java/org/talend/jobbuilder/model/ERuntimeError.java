package org.talend.jobbuilder.model;

import java.util.Arrays;
import java.util.List;

/**
 * Lines of the Commandline's output that end the build, each with the message that tells the user
 * why. The original text must equal the whole output line, and no two entries share it.
 */
public enum ERuntimeError {

	WORKSPACE_LOCKED("!ERROR The workspace is locked by another Commandline",
			"The Commandline workspace is in use by another Commandline process: stop it, or use another workspace.",
			false),
	NO_UPDATE_SITE("!ERROR No readable p2 update site in talend.studio.p2.update",
			"Could not read patch.properties from any location of talend.studio.p2.update: check the update site and try again.",
			false);

	private String originalError;

	private String friendlyError;

	/**
	 * A delayed error lets the Commandline go on printing for a while before the build ends.
	 */
	private boolean delay;

	private ERuntimeError(String originalError, String friendlyError, boolean delay) {
		this.originalError = originalError;
		this.friendlyError = friendlyError;
		this.delay = delay;
	}

	public static List<ERuntimeError> getErrorsForScriptRun() {
		return Arrays.asList(WORKSPACE_LOCKED);
	}

	public static List<ERuntimeError> getErrorsForUpgradeCmdline() {
		return Arrays.asList(NO_UPDATE_SITE);
	}

	public String getOriginalError() {
		return originalError;
	}

	public String getFriendlyError() {
		return friendlyError;
	}

	public boolean isDelay() {
		return delay;
	}
}
