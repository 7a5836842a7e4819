/*
 * Maven goal that runs CVE detection for each project folder in a workspace, through a
 * command-line application reached either as a server or as a generated local script. exec
 * normalizes the report path and defaults the workspace to the current directory. It then builds
 * the project list, checks compatibility, pushes settings, installs the command line and branches
 * on generationType. initializeProjectList reads each project's reference settings, gives each a
 * depth, sorts deepest first and applies an optional name regex. Both execution paths then log on,
 * detect and log off for each project in that order, all writing to the same report path.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.util.VersionUtils;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.CreateProjectCommand;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.commandline.client.command.extension.DetectCVECommand;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONObject;

/**
 * requiresProject=false lets this goal run outside any Maven project, so every input arrives as a
 * -D property or an inherited field.
 */
@Mojo(name = "detectCVE", requiresProject = false)
public class CVEDetector extends JobBuilder {
	
	@Parameter(required = false, property = "cveIndexFilePath")
	protected String cveIndexFilePath;
	
	/**
	 * A relative value is resolved against the JVM working directory at the start of exec.
	 */
	@Parameter(required = false, property = "cveReportFilePath", defaultValue = "./cvereport.csv")
	protected String cveReportFilePath;
	
	@Parameter(required = false, property = "fromVersion")
	protected String fromVersion;
	
	protected String versionTo;
	
	protected String includeNotFixed = "false";
	
	@Parameter(required = false, property = "workspace")
	protected String workSpace;
	
	@Parameter(required = false, property = "projectFilter")
	protected String projectFilter;
	
	/**
	 * Read once when the class loads.
	 */
	private static String OS = System.getProperty("os.name");
	
	@Override
	protected void exec() throws MojoExecutionException, MojoFailureException {
		// Example: the default "./cvereport.csv" run from /build becomes "/build/./cvereport.csv",
		// because getAbsolutePath does not remove the "." segment.
		File f = new File(cveReportFilePath);
		if(!f.isAbsolute()) {
			cveReportFilePath = f.getAbsolutePath();
		}
		
		//On Windows, double the backslashes in the report path
		if (StringUtils.containsIgnoreCase(OS, "win")) {
			// Example: C:\work\cvereport.csv becomes C:\\work\\cvereport.csv.
			if(StringUtils.contains(cveReportFilePath, "\\")) {
				cveReportFilePath = cveReportFilePath.replace("\\", "\\\\");
			}
		}
		
		// commandlineWorkspace is the inherited field that project listing, the compatibility
		// check and installation read, so it must be set before them.
		if (StringUtils.isEmpty(this.workSpace)) {
			this.workSpace = new File("").getAbsolutePath();
		}
		this.commandlineWorkspace = this.workSpace;
		
		getLog().info("commandlineWorkspace: " + new File(this.commandlineWorkspace).getAbsolutePath());
		getLog().info("*****************************************************");
		
		// An empty project list does not stop the goal here; both execution paths return early on
		// it instead.
		initializeProjectList();
		
		checkCompatiable();
		
		try {
			setConfigToCommandline();
		} catch (IOException e) {
			throw new MojoFailureException("Set ci-setting info failed.", e);
		}
		installCommandline();
		
		// Only "server" and "local" run detection; any other value ends the goal after
		// installation.
		if (this.generationType.equals("server")) {
			executeByServerCommandline();
		} else if (this.generationType.equals("local")) {
			executeByLocalCommandline();
		}
	}
	
	@Override
	protected void initializeProjectList() throws MojoExecutionException {
		this.getLog().info("List projects from:" + this.commandlineWorkspace);
		
		Map<String, TalendProject> projectMap = new HashMap<>();

		File workspace = new File(this.commandlineWorkspace);
		// A missing path or a plain file stops the goal before any folder is scanned.
		if (workspace == null || !workspace.isDirectory()) {
			throw new MojoExecutionException("Invalid or not existing workspace directory");
		}
		
		// Only direct child directories are scanned, and only those holding a talend.project file
		// become projects.
		Stream.of(workspace.listFiles(File::isDirectory)).forEach((file) -> {
			File talendProjectFile = new File(file, "talend.project");
			if (talendProjectFile.isFile() && talendProjectFile.exists()) {
				final TalendProject project = new TalendProject(file, null); 
				// Projects are keyed by name, so a later folder with the same project name
				// replaces an earlier one.
				projectMap.put(project.getName(), project);
				// The file is expected as {"reference_projects":[{"project":"NAME"},...]}; any
				// read or parse failure is only logged, and the project keeps whatever references
				// were added before the failure.
				File refSettingsFile = file.toPath().resolve(".settings").resolve("reference_projects.settings").toFile();
				if (refSettingsFile.exists()) {
					try {
						String jsonStr = new String(Files.readAllBytes(refSettingsFile.toPath()));
						if (!jsonStr.isEmpty()) {
							JSONObject obj = new JSONObject(jsonStr);
							JSONArray refProjects = obj.getJSONArray("reference_projects");	
							for (int i = 0 ; i < refProjects.length(); i++) {
								project.getReferences().add(refProjects.getJSONObject(i).getString("project"));
							}
						}
					} catch (Exception e1) {
						this.getLog().error("Failed to read " + refSettingsFile.getAbsolutePath());
					}
				}
				this.getLog().info("  Found project:" + VersionUtils.create(this.getLog()).buildMessage(file));
			} else {
				this.getLog().info("  Not valid folder (no talend project) in:" + file.getName());
			}
		});
		
		// Each project's level ends up as the deepest traversal that reached it. A cycle of
		// references makes this recursion unbounded.
		projectMap.values().forEach((project)-> {
			findReferencedLevel(project, projectMap, 0);
		});
		
		// Example: A references B and B references C. A's traversal sets A=0, B=1, C=2; B's
		// traversal leaves B at max(1,0)=1. The order is then C, B, A, so referenced projects come
		// before the projects that use them.
		this.talendProjectList = projectMap.values().stream().sorted((p1, p2) -> p2.getLevel() - p1.getLevel()).collect(Collectors.toList());
		
		// An empty list only logs a warning; it does not fail the build.
		if (this.talendProjectList.isEmpty()) {
			RuntimeException e = new RuntimeException("No valid talend projects");
			this.getLog().warn(e);
		} else {
			this.getLog().info("");
			this.getLog().info("Generate Order:");
			this.getLog().info("");
			
			this.talendProjectList.forEach((p) -> {
				this.getLog().info("  |--" + p.getName());
			});
		
			if (!StringUtils.isEmpty(this.projectFilter)) {
				this.getLog().info("");
				this.getLog().info("projectFilter: " + this.projectFilter);
				
				// matches() needs the whole name to match: "sales.*" keeps "sales_eu" but drops
				// "eu_sales". Filtering keeps the sorted order, and an invalid regex throws
				// PatternSyntaxException.
				Pattern pattern = Pattern.compile(this.projectFilter);
				
				this.talendProjectList = this.talendProjectList.stream().filter((prj) -> {
					return pattern.matcher(prj.getName()).matches();
				}).collect(Collectors.toList());
				this.getLog().info("");
				this.getLog().info("Project list after filter:");
				this.talendProjectList.forEach((p) -> {
					this.getLog().info("  |--" + p.getName());
				});
			}
		}
		
		// Repeated so a filter that removes every project is also reported.
		if (this.talendProjectList.isEmpty()) {
			RuntimeException e = new RuntimeException("No valid talend projects");
			this.getLog().warn(e);
		}
	}
	
	@Override
	protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
		VersionUtils.create(this.getLog()).checkCompatiable(this,  this.commandlineWorkspace, this.productPath);
	}
	
	/**
	 * level is the reference depth from the current root: the root gets 0 and each hop adds 1.
	 * Names with no matching project folder are skipped.
	 */
	private void findReferencedLevel(final TalendProject project, final Map<String, TalendProject> projectMap, int level) {
		// Math.max keeps the deepest level when a project is reached along several paths;
		// reference names missing from projectMap are dropped by the filter.
		project.setLevel(Math.max(project.getLevel(), level));
		project.getReferences().stream().filter((p) -> {
			return projectMap.containsKey(p);
		}).forEach((p) -> {
			findReferencedLevel(projectMap.get(p), projectMap, level + 1);
		});
	}
	
	private void executeByServerCommandline() throws MojoExecutionException, MojoFailureException {
		if (this.talendProjectList.isEmpty()) {
			return;
		}
		
		CommandLineJavaClient client = new CommandLineJavaClient(this.commandlineHost, this.commandlinePort);
		try {
			client.connect();
		} catch (Exception e) {
			throw new MojoFailureException("Can't connect to Commandline server : " + client.getHostname() + " with port: " + client.getPort(), e);
		}
		
		// The workspace is initialized before any project is created on the server.
		addCommandAndCheck(client, new InitLocalCommand());
		this.getLog().info("");
		this.getLog().info("Creating the detected projects for Commandline workspace.");
		// Creating projects on the server can overwrite each project's project file. The backup
		// taken here is restored once the create loop finishes or fails.
		Map<File, File> backupFilesMap = backupProjectFile();
		try {
			for (TalendProject project : talendProjectList) {		
				// Projects are created in the sorted order, each based on its existing folder of
				// the same name.
				addCommandAndCheck(client, new CreateProjectCommand(project.getName(), "from CI Builder", "java", this.commandlineUser));
				this.getLog().info("  Created project (base on existing folder): " + project.getName());
			}
			addCommandAndCheck(client, new LogoffProjectCommand());
		} finally {
			restoreProjectFile(backupFilesMap);
		}

		this.getLog().info("");
		this.getLog().info("*****************************************************");
		this.getLog().info("Starting to detectCVE");
		
		// Each project runs log on, detect and log off, and every run writes to the same
		// cveReportFilePath.
		for (TalendProject project : talendProjectList) {
			this.getLog().info(" Logon project");
			addCommandAndCheck(client, new LogonProjectCommand(project.getName(), this.commandlineUser, null, true));
			this.getLog().info("detectCVE...");

			DetectCVECommand cmd = new DetectCVECommand(this.cveIndexFilePath, this.cveReportFilePath, this.fromVersion, this.versionTo, this.includeNotFixed);
			addCommandAndCheck(client, cmd);
			this.getLog().info("cmd" + cmd + " finished successfully");

			this.getLog().info("Logoff project");
			addCommandAndCheck(client, new LogoffProjectCommand());
		}

		this.getLog().info("");
		this.getLog().info("Finished to run detectCVE");
		this.getLog().info("*****************************************************");
		
		// Reached only when no earlier step threw; a failed disconnect is only logged.
		try {
			client.disconnect();
		} catch (IOException e) {
			this.getLog().error(e);
		}
	}

	private void executeByLocalCommandline() throws MojoExecutionException, MojoFailureException {
		if (this.talendProjectList.isEmpty()) {
			return;
		}
		
		// Runs before the command list is built and handed to generateScriptAndRun.
		prepareLocalExcution();
		
		List<IJavaCommand> commands = new ArrayList<>();
		this.getLog().info("");
		this.getLog().info("*****************************************************");
		this.getLog().info("Starting to detectCVE");
		this.getLog().info("Generating commandline script...");
		// Same sequence as the server path except project creation; the whole list runs as one
		// script in generateScriptAndRun.
		commands.add(new InitLocalCommand());
		for (TalendProject project : talendProjectList) {
			commands.add(new LogonProjectCommand(project.getName(), this.commandlineUser, null, true));
			DetectCVECommand cmd = new DetectCVECommand(this.cveIndexFilePath, this.cveReportFilePath, this.fromVersion, this.versionTo, this.includeNotFixed);
			commands.add(cmd);
			commands.add(new LogoffProjectCommand());
			this.getLog().info("added command: " + cmd);
		}
		this.getLog().info("Commandline script generated");

		this.getLog().info("Executing script...");
		generateScriptAndRun(commands);
		
		this.getLog().info("Script execution finished.");
		this.getLog().info("Successfully detectCVE");
		this.getLog().info("*****************************************************");
	}

}
