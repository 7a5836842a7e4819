package org.talend.jobbuilder.model;

/**
 * One line of the Commandline's status.log, such as "0:RUN logonProject -pn P".
 */
public class CommandStatus {

	private Integer id;

	private String level;

	private String commandName;

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}
}
