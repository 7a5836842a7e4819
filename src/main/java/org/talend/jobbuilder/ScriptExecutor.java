/*
 * Maven goal that runs a user's command script on a local commandline installation. exec resolves
 * the workspace and the script file, prepares projects and settings, and installs the commandline.
 * It then hands the generated command list to RunScript. Unless executeRawScript is set, the
 * user's lines are wrapped in a local init followed by a logon and logoff for each selected
 * project.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.util.VersionUtils;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.jobbuilder.model.TalendProject;

/**
 * Execute script command by maven plugin
 */
@Mojo(name = "executeScript",requiresProject = false)
public class ScriptExecutor extends JobBuilder {

	/**
	 * When empty, exec uses the current working directory.
	 */
	@Parameter(required = false,property = "workspace")
	private String workSpace;
	
	@Parameter(required = true,property = "scriptFile")
	private String userScriptFile;
	
	/**
	 * When true, the user's lines are sent unchanged: no project list is loaded, and no init or
	 * logon/logoff commands are added.
	 */
	@Parameter(required = false,property = "executeRawScript", defaultValue = "false")
	private boolean executeRawScript;
	
	/**
	 * A regular expression that must match the whole project name; when empty, all projects are
	 * used.
	 */
	@Parameter(required = false,property = "projectFilter")
	protected String projectFilter;
	
	private File cmdFile;
	
	/**
	 * The steps run in a fixed order: the workspace must be set before the compatibility check and
	 * the settings write, and the commandline must be installed before the script runs.
	 */
	@Override
	protected void exec() throws MojoExecutionException, MojoFailureException {
		if (StringUtils.isEmpty(workSpace)) {
			workSpace = new File("").getAbsolutePath();
		}
		commandlineWorkspace = workSpace;
		getLog().info("commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());
		cmdFile = new File(userScriptFile);
		// Fails early if the path is missing or is a directory, before any installation work.
		if (!cmdFile.exists() || !cmdFile.isFile()) {
			MojoExecutionException e = new MojoExecutionException("script file can not be found: " + cmdFile);
			getLog().error(e);
			throw e;
		}
		getLog().info("userScriptFile: " + cmdFile.getAbsolutePath());
		getLog().info("projectFilter: " + projectFilter);
		getLog().info("executeRawScript: " + executeRawScript);
		getLog().info("*****************************************************");
		
		if (!executeRawScript) {
		    initializeProjectList();
		}
		checkCompatiable();
		try {
            setConfigToCommandline();
        } catch (IOException e) {
            throw new MojoFailureException("Set ci-setting info failed.", e);
        }
		installCommandline();
        generationType = "local";
		executeByLocalCommandline();
	}

	@Override
    protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
        VersionUtils.create(getLog()).checkCompatiable(this, commandlineWorkspace, productPath);
    }

	private void executeByLocalCommandline() throws MojoExecutionException, MojoFailureException {
		prepareLocalExcution();
		
		getLog().info("");
		getLog().info("*****************************************************");
		getLog().info("Preparing to execute script");
		getLog().info("Executing script...");
		
		new RunScript(generateScriptCommands(), this).run();
		
		getLog().info("Script execution finished.");
		getLog().info("*****************************************************");
	}
	
	/**
	 * Trims each line, drops blank lines and removes one trailing semicolon, so "logonProject -pn
	 * P;" becomes "logonProject -pn P".
	 */
	protected List<String> loadCommandScript() throws MojoFailureException {
        List<String> cmds = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(cmdFile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    if (line.endsWith(";")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    cmds.add(line);
                }
            }
            getLog().info("loadCommandScript, loaded user command script file: " + userScriptFile);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to load user command script file", e);
        }
        return cmds;
    }

	/**
	 * Without executeRawScript, with 2 matching projects and 3 user lines, this gives 1 init
	 * command plus 2 × (logon + 3 + logoff), which is 11 commands. RunScript expects one status
	 * per command.
	 */
	protected List<String> generateScriptCommands() throws MojoFailureException {
		getLog().info("Generating commandline script...");
        List<String> commands = new ArrayList<String>();
        List<String> userCmdLines = loadCommandScript();
        if (executeRawScript) {
            commands.addAll(userCmdLines);	
        } else {
            commands.add(new InitLocalCommand().writeToString());
            
            List<TalendProject> targetProjects = new ArrayList<>();
            if (StringUtils.isEmpty(projectFilter)) {
                targetProjects.addAll(talendProjectList);
            } else {
                // matches() needs a full match: the filter "A.*" selects "A1" but not "BA".
                Pattern p = Pattern.compile(projectFilter);
                for (TalendProject project : talendProjectList) {
                    if (p.matcher(project.getName()).matches()) {
                        targetProjects.add(project);
                    }
                }
            }
            
            for (TalendProject project : targetProjects) {
                IJavaCommand logonCmd = new LogonProjectCommand(project.getName(), commandlineUser, null, true);
                IJavaCommand logoffCmd = new LogoffProjectCommand();
                commands.add(logonCmd.writeToString());
                commands.addAll(userCmdLines);
                commands.add(logoffCmd.writeToString());
            }
        }
        return commands;
    }

}
