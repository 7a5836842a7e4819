package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.ci.util.Utils;
import org.talend.ci.util.VersionUtils;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.CommandStatus;
import org.talend.commandline.client.command.CommandStatus.CommandStatusLevel;
import org.talend.commandline.client.command.CreateProjectCommand;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.jobbuilder.model.EMavenRepo;
import org.talend.jobbuilder.model.EPlatform;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.io.FilesUtils;

/**
 * The base of the plugin's goals: the settings they share, and the steps that install the
 * Commandline and drive it, by script file or over a socket.
 */
public abstract class JobBuilder extends AbstractMojo {

	/**
	 * The install., studio. and talend. user properties that the builder hands on itself, so that Run
	 * does not pass them on again.
	 */
	static final List<String> EXCLUDE_PROPERTIES = Arrays.asList("talend.studio.p2.update",
			"talend.studio.p2.update.user", "talend.studio.p2.update.password");

	@Parameter(defaultValue = "${session}", readonly = true)
	public MavenSession session;

	/**
	 * The p2 update sites, comma separated, that the Commandline is installed or upgraded from.
	 */
	@Parameter(property = "talend.studio.p2.update")
	public String p2Update;

	/**
	 * The user and password for an http(s) p2 update site.
	 */
	@Parameter(property = "talend.studio.p2.update.user")
	protected String p2UpdateUser;

	@Parameter(property = "talend.studio.p2.update.password")
	protected String p2UpdatePassword;

	@Parameter(property = "product.path", defaultValue = "${user.home}/commandline")
	protected String productPath;

	@Parameter(property = "installerClean", defaultValue = "false")
	protected boolean installerClean;

	/**
	 * JVM options of the Commandline, separated by white space; double-quoted groups stay whole.
	 */
	@Parameter(property = "jvmArguments")
	protected String jvmArguments;

	/**
	 * Starts the Commandline suspended, waiting for a debugger on port 9195.
	 */
	@Parameter(property = "debug", defaultValue = "false")
	protected boolean debug;

	@Parameter(property = "keyRingPath")
	protected String keyRingPath;

	@Parameter(property = "masterKeyPath")
	protected String masterKeyPath;

	@Parameter(property = "eclipseDebug")
	protected String eclipseDebug;

	@Parameter(property = "defaultEnableSystemProxy", defaultValue = "false")
	protected boolean defaultEnableSystemProxy;

	@Parameter(property = "useProxyFromMvnCmd", defaultValue = "false")
	protected boolean useProxyFromMvnCmd;

	/**
	 * "local" runs a Commandline by script file, "server" sends the commands to a Commandline server.
	 */
	@Parameter(property = "generation.type", defaultValue = "local")
	protected String generationType;

	@Parameter(property = "commandline.host", defaultValue = "localhost")
	protected String commandlineHost;

	@Parameter(property = "commandline.port", defaultValue = "8002")
	protected int commandlinePort;

	@Parameter(property = "commandline.user")
	protected String commandlineUser;

	/**
	 * The Maven repository the Commandline uses: local or global.
	 */
	@Parameter(property = "maven.repository")
	protected String mavenRepository;

	protected String commandlineWorkspace;

	/**
	 * The launcher jar found in the product, kept once found.
	 */
	protected String launcherPath;

	protected List<TalendProject> talendProjectList = new ArrayList<>();

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		if (StringUtils.isNotBlank(p2UpdateUser) && StringUtils.isNotBlank(p2UpdatePassword)) {
			Utils.setupCredential(p2UpdateUser, p2UpdatePassword);
		}
		if (useProxyFromMvnCmd) {
			Authenticator.setDefault(Utils.createProxyAuthenticator(Utils.getDefaultAuthenticator(getLog()), getLog()));
		}
		exec();
	}

	protected abstract void exec() throws MojoExecutionException, MojoFailureException;

	/**
	 * The folders of the workspace that hold a talend.project file, by name.
	 */
	protected void initializeProjectList() throws MojoExecutionException {
		getLog().info("List projects from:" + commandlineWorkspace);
		File[] folders = new File(commandlineWorkspace).listFiles(File::isDirectory);
		if (folders == null) {
			throw new MojoExecutionException("Invalid or non-existing workspace directory");
		}
		talendProjectList = Stream.of(folders).filter(folder -> new File(folder, "talend.project").isFile()).sorted()
				.map(folder -> new TalendProject(folder, folder.getPath())).collect(Collectors.toList());
		talendProjectList.forEach(p -> getLog().info("  Found project:" + p.getName()));
	}

	protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
		VersionUtils.create(getLog()).checkCompatiable(this, commandlineWorkspace, productPath);
	}

	/**
	 * Stores the settings that the Commandline and the later steps read in the workspace's
	 * build.properties.
	 */
	protected void setConfigToCommandline() throws IOException, MojoFailureException {
		Properties properties = Utils.getBuildProperties(commandlineWorkspace);
		properties.setProperty("license.path", new File(productPath, "license").getAbsolutePath());
		Utils.storeBuildProperties(commandlineWorkspace, properties);
	}

	/**
	 * Copies the installer out of the plugin's jar when asked to or when the product has no launcher
	 * yet, then upgrades it from the p2 update sites, if any.
	 */
	protected void installCommandline() throws MojoExecutionException, MojoFailureException {
		String[] launchers = new File(productPath, "plugins")
				.list((dir, name) -> name.matches("org.eclipse.equinox.launcher_.+\\.jar"));
		if (installerClean || launchers == null || launchers.length == 0) {
			getLog().info("Installing Commandline into: " + productPath);
			try {
				Utils.copyFromJar("/p2installer", Paths.get(productPath));
			} catch (Exception e) {
				throw new MojoExecutionException("Failed to install Commandline into " + productPath, e);
			}
		}
		if (StringUtils.isNotBlank(p2Update)) {
			new RunUpgrade(this).run();
		}
	}

	/**
	 * The local twin of creating the detected projects on a Commandline server: one script that
	 * creates them, with their project files kept as they are.
	 */
	protected void prepareLocalExcution() throws MojoExecutionException, MojoFailureException {
		getLog().info("");
		getLog().info("Creating the detected projects for Commandline workspace.");
		Map<File, File> backupFilesMap = backupProjectFile();
		List<IJavaCommand> commands = new ArrayList<>();
		commands.add(new InitLocalCommand());
		for (TalendProject project : talendProjectList) {
			commands.add(new CreateProjectCommand(project.getName(), "from CI Builder", "java", commandlineUser));
		}
		commands.add(new LogoffProjectCommand());
		try {
			generateScriptAndRun(commands);
		} finally {
			restoreProjectFile(backupFilesMap);
		}
	}

	protected void generateScriptAndRun(List<IJavaCommand> commands) throws MojoExecutionException, MojoFailureException {
		new RunScript(commands.stream().map(IJavaCommand::writeToString).collect(Collectors.toList()), this).run();
	}

	/**
	 * Sends the command to the Commandline server; a failed status ends the build.
	 */
	protected void addCommandAndCheck(CommandLineJavaClient client, IJavaCommand command) throws MojoExecutionException {
		String line = command.writeToString();
		getLog().info("Executing command: " + line);
		CommandStatus status;
		try {
			status = client.executeCommand(command);
		} catch (IOException e) {
			throw new MojoExecutionException("Failed to execute [" + line + "]", e);
		}
		if (status.getLevel() == CommandStatusLevel.FAILED) {
			throw new MojoExecutionException("Failed to execute [" + line + "]: " + status.getMessage());
		}
	}

	/**
	 * Copies each project's talend.project aside; the map gives each file its copy.
	 */
	protected Map<File, File> backupProjectFile() throws MojoExecutionException {
		Map<File, File> backupFilesMap = new HashMap<>();
		for (TalendProject project : talendProjectList) {
			File projectFile = new File(project.getProjectFolder(), "talend.project");
			try {
				File backupFile = File.createTempFile("talend.project_", ".bak");
				FilesUtils.copyFile(projectFile, backupFile);
				backupFilesMap.put(projectFile, backupFile);
			} catch (IOException e) {
				throw new MojoExecutionException("Failed to back up " + projectFile, e);
			}
		}
		return backupFilesMap;
	}

	protected void restoreProjectFile(Map<File, File> backupFilesMap) throws MojoExecutionException {
		for (Entry<File, File> entry : backupFilesMap.entrySet()) {
			try {
				FilesUtils.copyFile(entry.getValue(), entry.getKey());
				Files.delete(entry.getValue().toPath());
			} catch (IOException e) {
				throw new MojoExecutionException("Failed to restore " + entry.getKey(), e);
			}
		}
	}

	/**
	 * Hands the signer's session.id of the workspace's build.properties to the nested builds.
	 */
	protected void setSignerSessionInfo() throws MojoFailureException {
		String sessionId = Utils.getBuildProperties(commandlineWorkspace).getProperty("session.id");
		session.getSystemProperties().setProperty("session.id", sessionId);
	}

	/**
	 * The {user, password} of an http(s) p2 update site, or null.
	 */
	public String[] getP2UserAndPwd(String uri) {
		if (uri.startsWith("http") && StringUtils.isNotBlank(p2UpdateUser) && StringUtils.isNotBlank(p2UpdatePassword)) {
			return new String[] { p2UpdateUser, p2UpdatePassword };
		}
		return null;
	}

	/**
	 * The p2 update sites as URIs, and the platform that p2 installs for.
	 */
	protected void appendLiteP2Patch(List<String> commandList) throws MojoFailureException {
		if (StringUtils.isNotBlank(p2Update)) {
			List<String> uris = new ArrayList<>();
			try {
				for (String location : p2Update.split(",")) {
					uris.add(Utils.formatUriStr(location.trim()));
				}
			} catch (URISyntaxException e) {
				throw new MojoFailureException("Invalid talend.studio.p2.update: " + p2Update, e);
			}
			commandList.add("-Dtalend.studio.p2.update=" + String.join(",", uris));
		}
		EPlatform platform = EPlatform.getPlatformInfo(null);
		commandList.add("-Dosgi.os=" + platform.getOs());
		commandList.add("-Dosgi.ws=" + platform.getWs());
		commandList.add("-Dosgi.arch=" + platform.getArch());
	}

	protected void appendMavenRepo(List<String> commandList) {
		if (StringUtils.isNotBlank(mavenRepository) && !EMavenRepo.isValidRepo(mavenRepository)) {
			getLog().warn("Unknown maven.repository: " + mavenRepository + ", " + EMavenRepo.Global.getName() + " is used");
		}
		commandList.add("-Dmaven.repository=" + EMavenRepo.getByName(mavenRepository).getName());
	}
}
