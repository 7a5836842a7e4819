/*
 * Runs the generateAllPoms goal: it collects the project folders of a workspace, has the
 * commandline regenerate every project's pom files, and then may build and install shared
 * projects. exec drives the steps in order: project discovery and filtering fill projectMap and
 * talendProjectList, the commandline is configured and installed, and pom regeneration goes
 * through either a remote commandline server or a generated local script. Unless profile mode is
 * on, installCommonProject then finds projects referenced more than once, has the commandline
 * build their item sources, and runs an embedded Maven clean install on each, most deeply
 * referenced first.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.cli.MavenCli;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.classworlds.ClassWorld;
import org.talend.ci.util.Utils;
import org.talend.ci.util.VersionUtils;
import org.talend.commandline.client.CommandLineJavaClient;
import org.talend.commandline.client.command.CreateProjectCommand;
import org.talend.commandline.client.command.IJavaCommand;
import org.talend.commandline.client.command.InitLocalCommand;
import org.talend.commandline.client.command.LogoffProjectCommand;
import org.talend.commandline.client.command.LogonProjectCommand;
import org.talend.commandline.client.command.extension.BuildItemSourcesCommand;
import org.talend.commandline.client.command.extension.RegenerateAllPomsCommand;
import org.talend.jobbuilder.model.ItemInfo;
import org.talend.jobbuilder.model.TalendProject;
import org.talend.utils.json.JSONArray;
import org.talend.utils.json.JSONObject;

@Mojo(name = "generateAllPoms", requiresProject = false)
public class PomGenerator extends JobBuilder {

	/**
	 * Optional item filter passed to each regenerate-all-poms command; exec turns an empty value
	 * into null, and only a non-null filter lets includeDependencies be copied onto projects.
	 */
	@Parameter(required = false, property = "itemFilter")
	protected String itemFilter;

	/**
	 * Optional regular expression choosing projects by name; exec upper-cases it before compiling,
	 * matching stays case-sensitive, and the whole project name must match. Projects referenced by
	 * a matching project are added even if they do not match.
	 */
	@Parameter(required = false, property = "projectFilter")
	protected String projectFilter;

	/**
	 * Only copied onto projects when itemFilter is set.
	 */
	@Parameter(required = false, property = "filter.include.dependencies")
	protected boolean includeDependencies;

	/**
	 * Directory holding the project folders; it defaults to the current working directory and
	 * becomes commandlineWorkspace.
	 */
	@Parameter(required = false, property = "workspace")
	protected String workSpace;

	/**
	 * User property that switches profile mode; when it is absent, the project preferences decide
	 * whether common projects are installed.
	 */
	private static final String PROFILE_MODE_PROPERTY = "talend.profile.module";

	private static final String MAVEN_SETTING_PARAM = "-s";

	/**
	 * Compiled projectFilter, left null when no filter is given, in which case
	 * initializeProjectList keeps every project.
	 */
	private Pattern pattern;
    private ClassWorld cw = null;
    /**
     * Embedded Maven runner built in installCommonProject from a class world that uses the
     * session's class loader; installTalendProject needs it set first.
     */
    private MavenCli cli = null;

	/**
	 * Projects found in the workspace, keyed by project name; initializeProjectList filters it,
	 * and the reference and preference lookups read it.
	 */
	protected Map<String, TalendProject> projectMap = new HashMap<>();

	@Override
	protected void exec() throws MojoExecutionException, MojoFailureException {
		// mark that pom files are being generated
		session.getUserProperties().setProperty("talend.ci.generate.pom", Boolean.TRUE.toString());
		// An empty item filter becomes null, which later also keeps includeDependencies from being
		// applied.
		if (StringUtils.isEmpty(itemFilter))
			itemFilter = null;
		if (StringUtils.isNotBlank(projectFilter)) {
			try {
				// An invalid regular expression surfaces as an execution failure carrying the
				// syntax error message.
				this.pattern = Pattern.compile(projectFilter.toUpperCase());
				getLog().info("Project Filter is available: [" + projectFilter + "]");
			} catch (Exception e) {
				throw new MojoExecutionException(e.getMessage());
			}
		}
		if (StringUtils.isEmpty(workSpace)) {
			// With no workspace given, the current directory is used.
			workSpace = new File("").getAbsolutePath();
		}
		commandlineWorkspace = workSpace;
		getLog().info("commandlineWorkspace: " + new File(commandlineWorkspace).getAbsolutePath());
		getLog().info("*****************************************************");
		// Find all projects in the commandline workspace
		initializeProjectList();
		// Compatibility is checked against commandlineWorkspace and productPath only after the
		// project list has been built and found non-empty.
		checkCompatiable();
		try {
			setConfigToCommandline();
		} catch (IOException e) {
			throw new MojoFailureException("Set ci-setting info failed.", e);
		}
		installCommandline();
		// Any generationType other than server or local regenerates no poms but still goes on to
		// the common project step.
		if (generationType.equals("server")) {
			executeByServerCommandline();
		} else if (generationType.equals("local")) {
			executeByLocalCommandline();
		}
     
        // An absent property defers to the project preferences; if a preference enables profile
        // mode, a warning is logged and nothing is installed. Otherwise the property is parsed, so
        // an absent property with no preference, or any value other than true, installs the common
        // projects.
        String profileProp = session.getUserProperties().getProperty(PROFILE_MODE_PROPERTY);
        boolean profilePreference = readProfileModeFromPreference();
        if(profileProp == null && profilePreference){
            getLog().warn("Profile mode is enabled in project preference: org.talend.designer.maven.prefs. You can disable profile mode by specifying -D"+PROFILE_MODE_PROPERTY + "=false");        	
        } else {
        	boolean profileMode = Boolean.parseBoolean(profileProp);
        	getLog().info("profileMode: " + profileMode);
        	if (!profileMode) {
        		try {
        			installCommonProject();
        		} catch (Exception e) {
        			throw new MojoFailureException("installing common projects failed", e);
        		}
        	}
        }
	}

    protected void installCommonProject() throws Exception{
        getLog().info("<---------------------Begin installing common projects----------------------->");
        // The class world reuses the class loader of the running session's classes; cli must exist
        // before installTalendProject runs.
        cw = new ClassWorld("", session.getClass().getClassLoader());
        cli = new MavenCli(cw);
        
		// Maps each project key to the reference counters recorded after walking from that
		// project.
		Map<String, List<ReferenceCount>> ret = new HashMap<>();
		Set<Entry<String, TalendProject>> entries = projectMap.entrySet();
		
		// For every project P, a fresh visited set and counter are used while the walk starts from
		// each project in turn; the visited set is shared across those walks, so each project's
		// references are followed at most once per P.
		for (Entry<String, TalendProject> entry : entries) {
			Set<String> visitedProjects = new HashSet<>();
			ReferenceCount rc = new ReferenceCount(entry.getValue());
			for (Entry<String, TalendProject> entryInner : entries) {
				findReferenceCount(visitedProjects, projectMap, entryInner.getValue(), rc, 0);
				// Once P has been referenced more than once, the same counter object is added
				// under the current key and again under every later key of the inner loop.
				// Example: A references B and C, and B references C; walking from A reaches C
				// through B at level 1 and directly at level 0, so C's count becomes 2 and its
				// level stays 1.
				if (rc.getReferenceCount() > 1) {
					List<ReferenceCount> refs = ret.get(entryInner.getKey());
					if (refs == null) {
						refs = new ArrayList<ReferenceCount>();
						ret.put(entryInner.getKey(), refs);
					}
					refs.add(rc);
				}
			}
		}
		getLog().info("size of ret: " + ret.size());
		
		Set<Entry<String, List<ReferenceCount>>> refEntries = ret.entrySet();
		Set<String> generatedProjects = new HashSet<>();
		for (Entry<String, List<ReferenceCount>> entry : refEntries) {
			getLog().info("k, size of v: " + entry.getKey() + ", " + entry.getValue().size());
			
			List<ReferenceCount> refCounts = entry.getValue();
			// Projects installed under an earlier key are dropped, so each project is built and
			// installed at most once even though its counter may sit in several lists.
			refCounts = refCounts.stream().filter(ref -> !generatedProjects.contains(ref.getTalendProject().getName())).collect(Collectors.toList());
			// Sorted by descending reference level, so projects found deeper in the reference
			// chains are installed first.
			refCounts.sort(new Comparator<ReferenceCount>() {
				@Override
				public int compare(ReferenceCount o1, ReferenceCount o2) {
					return o2.getReferenceLevel() - o1.getReferenceLevel();
				}
			});
			getLog().info("Ordered common projects: " + refCounts.toString());
			
			// Sources for the whole group are generated in one commandline script before any of
			// its projects is installed.
			if (!refCounts.isEmpty()) {
				// generate item sources based on projects
				generateSources(refCounts);
				Properties buildProperties = Utils.getBuildProperties(commandlineWorkspace);
				// Signer session info is only set when the workspace build properties carry both a
				// session id and a license path.
				if (buildProperties.getProperty("session.id") != null 
						&& buildProperties.getProperty("license.path") != null) {
					// set signer session info when the build properties provide it
					setSignerSessionInfo();
				}
				
				// Projects are installed in sorted order; a failing Maven run throws, stops the
				// loop, and exec reports it as a MojoFailureException.
				for (ReferenceCount rc : refCounts) {
					TalendProject prj = rc.getTalendProject();
					// install talend project sources
					installTalendProject(prj);
					generatedProjects.add(prj.getName());
				}
			}
		}
		getLog().info("<---------------------End installing common projects----------------------->");
    }
    
	/**
	 * generate source
	 * 
	 * @throws MojoFailureException
	 */
	private void generateSources(List<ReferenceCount> orderedRefCounts) throws MojoExecutionException, MojoFailureException {

		List<IJavaCommand> commands = new ArrayList<>();

		getLog().info("");
		getLog().info("*****************************************************");
		getLog().info("Starting to generate sources");

		// The script always starts by initialising the local workspace, then logs on to, builds
		// and logs off each project in the given order.
		commands.add(new InitLocalCommand());

		// generate all the commands for generating the items
		prepareBuildItemSourcesCommands(commands, orderedRefCounts);

		getLog().info("Executing script...");
		generateScriptAndRun(commands);
		getLog().info("Script execution finished.");
		getLog().info("Successfully generated sources");
		getLog().info("");
		getLog().info("Finished to generate the code");
		getLog().info("*****************************************************");
	}

	private void prepareBuildItemSourcesCommands(List<IJavaCommand> commands, List<ReferenceCount> orderedRefCounts) {
		// Sources are always generated with mainJobOnly set to false.
		boolean mainJobOnly = false;
		for (ReferenceCount rc : orderedRefCounts) {
			
			PomFinder pomFinder = new PomFinder(getLog());
			Path jobPomDir = Paths.get(commandlineWorkspace, rc.getTalendProject().getName(), "poms");
			try {
				// PomFinder walks the project's poms folder; an unreadable folder is only logged,
				// and the project then still gets a logon and logoff with whatever poms were
				// found.
				Files.walkFileTree(jobPomDir, pomFinder);
			} catch (IOException e) {
				getLog().error(e);				
			}

			getLog().info("Generating commandline script for project: " + rc.getTalendProject().getName());
			// Each project's build commands are wrapped in its own logon and logoff.
			commands.add(new LogonProjectCommand(rc.getTalendProject().getName(), commandlineUser, null, true));
			List<MavenProject> sortedProjects = pomFinder.getSortedProjects();
			getLog().info("size of sortedProjects: " + sortedProjects.size());
			
			for (MavenProject mp : sortedProjects) {

				// Aggregator poms have no item to build and are skipped.
				if (mp.getPackaging().equals("pom")) {
					continue;
				}
				
				String prjName = mp.getProperties().getProperty("talend.project.name");
				String jobName = mp.getProperties().getProperty("talend.job.name");
				String jobId = mp.getProperties().getProperty("talend.job.id");
				String jobVersion = mp.getProperties().getProperty("talend.job.version");
				
				// An item needs a project name, id and version; the job name is not checked
				// because the command uses only the id and version.
				if (!StringUtils.isEmpty(prjName) && !StringUtils.isEmpty(jobId) && !StringUtils.isEmpty(jobVersion)) {
					ItemInfo info = new ItemInfo(jobId, jobVersion, jobName);
					getLog().info("Prepare command to generating code for :" + info.getName());
					BuildItemSourcesCommand buildItem = new BuildItemSourcesCommand(info.getId(), info.getVersion(), String.valueOf(mainJobOnly));
					commands.add(buildItem);
					
					getLog().info("command: " + buildItem.writeToString());
				}
			}
			commands.add(new LogoffProjectCommand());
		}
	}
	
	
	private void installTalendProject(TalendProject prj) throws Exception {
		getLog().info("installing " + prj.getProjectFolder().getAbsolutePath());
		// Builds the argument list for an embedded Maven clean install of the project's
		// poms/pom.xml, skipping the CI builder and tests.
		List<String> cmds = new ArrayList<>();
		cmds.add("clean");
		cmds.add("install");
		cmds.add("-f");
		cmds.add(Paths.get(prj.getProjectFolder().getAbsolutePath(), "poms", "pom.xml").toFile().getAbsolutePath());
		cmds.add("-Dci.builder.skip=true");
		cmds.add("-Dmaven.test.skip=true");
		// The license path is productPath/license, made absolute.
		File licenseFile = new File(productPath).toPath().resolve("license").toFile();
		cmds.add("-Dlicense.path=" + licenseFile.getAbsolutePath());
		// Every session user property is forwarded, including talend.ci.generate.pom set in exec.
		session.getUserProperties().forEach((k, v) -> {
			cmds.add("-D" + k.toString() + "=" + v.toString());
		});
		// The session id comes from the system properties and is only added when non-empty.
		String sid =session.getSystemProperties().getProperty("session.id");
		if (!StringUtils.isEmpty(sid)) {
			cmds.add("-Dsession.id=" + sid);
		}
		
		File globalSettingFile = session.getRequest().getGlobalSettingsFile();
		// Maven home is the grandparent of the global settings file, e.g.
		// /opt/maven/conf/settings.xml gives /opt/maven; m2.conf is then looked up in its bin
		// folder.
		String mvnHome = globalSettingFile.getParentFile().getParentFile().getAbsolutePath();
		getLog().info("mvnHome from global settings file: " + mvnHome + ", settings file: " + globalSettingFile);
		
		Path m2Conf = Paths.get(mvnHome, "bin", "m2.conf");
		cmds.add("-Dclassworlds.conf=" + m2Conf.toFile().getAbsolutePath());
		cmds.add("-Dmaven.home=" + new File(mvnHome).getAbsolutePath());
		
		// Only selected flags from the outer Maven command line are forwarded: debug, update
		// snapshots, the three failure modes and offline go alone, while -P and -l are copied
		// together with the argument that follows them.
		Object cmdArgs = session.getSystemProperties().get("env.MAVEN_CMD_LINE_ARGS");
		if (cmdArgs != null) {
			getLog().info("mvnarg: " + cmdArgs.toString());
			String[] cmdArray = Utils.getCommandLineArgs(cmdArgs.toString());
			getLog().info("cmdArray: " + Arrays.toString(cmdArray));
			for (int i = 0; i < cmdArray.length; i++) {
				if (StringUtils.equals(cmdArray[i], "-X") ||
						StringUtils.equals(cmdArray[i], "-U") || 
						StringUtils.equals(cmdArray[i], "-fae") ||
						StringUtils.equals(cmdArray[i], "-fn") ||
						StringUtils.equals(cmdArray[i], "-ff") ||
						StringUtils.equals(cmdArray[i], "-o")) {
					cmds.add(cmdArray[i]);
				} else if (StringUtils.equals(cmdArray[i], "-P") || StringUtils.equals(cmdArray[i], "-l")) {
					cmds.add(cmdArray[i]);
					cmds.add(cmdArray[i + 1]);
				}
			}
		} 
		
		// A user settings file, when found, is passed with -s as an absolute path.
		String userSettings = Utils.getMavenSettingsFile(session);
		if (StringUtils.isNotBlank(userSettings)) {
			cmds.add(MAVEN_SETTING_PARAM);
			cmds.add(new File(userSettings).getAbsolutePath());
		}
		// hide the session id in logged commands
		String loggedCmds = cmds.stream().map(c -> c.startsWith("-Dsession.id=") ? "-Dsession.id=****" : c)
				.collect(Collectors.toList()).toString();
		getLog().info("cmd: " + loggedCmds);
		
		try {
			// Runs Maven in-process with commandlineWorkspace as the working directory; any
			// non-zero exit code raises an exception carrying the masked command.
			int result = cli.doMain(cmds.toArray(new String[0]), commandlineWorkspace, null, null);
			if (result != 0) {
				throw new Exception("cmd failed, cmd: " + loggedCmds);
			}
		} catch (IOException e) {
			getLog().error(e);
		} catch (InterruptedException e) {
			getLog().error(e);
		}
	}

	protected void findReferenceCount(Set<String> visitedProjects, Map<String, TalendProject> projectMap, TalendProject projectTree, ReferenceCount rc, int level) {
		// A project already visited in this walk, or one with no references, ends the branch,
		// which also stops reference cycles from recursing forever.
		if (visitedProjects.contains(projectTree.getName()) || projectTree == null || projectTree.getReferences().isEmpty())
			return;

		visitedProjects.add(projectTree.getName());

		for (String refPrj : projectTree.getReferences()) {
			// Every reference edge to the counted project adds one, and the level kept is the
			// deepest seen, where level 0 means a direct reference from the starting project.
			if (StringUtils.equals(refPrj, rc.getTalendProject().getName())) {
				rc.increaseReferenceCount();
				rc.setReferenceLevel(level);
			}
			TalendProject project = projectMap.get(refPrj);
			// A reference to a project not in projectMap aborts the whole walk with an exception
			// after logging it.
			if (project == null) {
				RuntimeException e = new RuntimeException("referenced project missing: " + refPrj);
				getLog().error(e);
				throw e;
			}
			// A referenced project is walked one level deeper than the project that references it.
			findReferenceCount(visitedProjects, projectMap, project, rc, level + 1);
		}
	}
	
	
	boolean readProfileModeFromPreference(){
		Set<Entry<String, TalendProject>> entries =projectMap.entrySet();
		for (Entry<String, TalendProject> entry : entries) {
			Path prefPath = Paths.get(entry.getValue().getProjectFolder().getAbsolutePath(), ".settings", "org.talend.designer.maven.prefs");
			Properties p = new Properties();
			// A project without a readable preferences file is logged and treated as having
			// profile mode off.
			try (InputStream is = new FileInputStream(prefPath.toFile())) {
				p.load(is);
			} catch (IOException e) {
				getLog().warn("can not read org.talend.designer.maven.prefs for project: " + entry.getKey(), e);
			} 
			
			String pMode = p.getProperty("USE_PROFILE_MODULE");
			// The first project whose preference is true decides; projects are checked in HashMap
			// order, which is not fixed.
			if (!StringUtils.isEmpty(pMode) && Boolean.parseBoolean(pMode)) {
				getLog().info("Profile mode is enabled in " + prefPath);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counter for one project: how many reference edges to it were seen, and the deepest level at
	 * which one was seen.
	 */
	static class ReferenceCount {

		private TalendProject talendProject;
		private int referenceCount;
		private int referenceLevel;
		
		public void setReferenceLevel(int referenceLevel) {
			// Only raises the level, so the stored value is the maximum of all levels passed in;
			// it starts at 0.
			if (this.referenceLevel < referenceLevel)
				this.referenceLevel = referenceLevel;
		}
		
		public int getReferenceLevel() {
			return referenceLevel;
		}
		
		public void increaseReferenceLevel() {
			referenceLevel++;
		}

		public TalendProject getTalendProject() {
			return talendProject;
		}

		public int getReferenceCount() {
			return referenceCount;
		}

		public void increaseReferenceCount() {
			referenceCount++;
		}

		public ReferenceCount(TalendProject project) {
			talendProject = project;
		}
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("name: ");
			sb.append(talendProject.getName());
			sb.append(",");
			sb.append("referenceLevel: ");
			sb.append(referenceLevel);
			sb.append(",");
			sb.append("referenceCount: ");
			sb.append(referenceCount);
			return sb.toString();
		}
	}

	@Override
	protected void initializeProjectList() throws MojoExecutionException {
		//Extract existing folder projects in the commandline workspace
		getLog().info("List projects from:" + commandlineWorkspace);

		File workspace = new File(commandlineWorkspace);
		if (workspace != null && workspace.isDirectory()) {
			// Each direct subfolder of the workspace counts as a project only if it holds a
			// talend.project file; other folders are logged and ignored.
			Stream.of(workspace.listFiles(File::isDirectory)).forEach(file -> {
				//Get existing projects
				File talendProjectFile = new File(file, "talend.project");
				String projectName = file.getName();
				if (talendProjectFile.isFile() && talendProjectFile.exists() ) {	
					TalendProject project = new TalendProject(file, talendProjectFile.getParent());
					// Projects are keyed by TalendProject's name, which the filter and reference
					// lookups use.
					projectMap.put(project.getName(), project);
					
					// References come from .settings/reference_projects.settings, a JSON object
					// whose reference_projects array holds objects with a project name; an empty
					// file adds none, and a read or parse error is only logged, leaving the
					// references read so far.
					File refSettingsFile = file.toPath().resolve(".settings").resolve("reference_projects.settings").toFile();
					if (refSettingsFile.exists()) {
						try {
							String jsonStr = new String(Files.readAllBytes(refSettingsFile.toPath()));
							if (!jsonStr.isEmpty()) {
								JSONObject obj = new JSONObject(jsonStr);
								
								JSONArray refProjects = obj.getJSONArray("reference_projects");
								for(int i=0; i<refProjects.length(); i++) {
									project.getReferences().add(refProjects.getJSONObject(i).getString("project"));
								}
							}
						} catch (Exception e) {
							getLog().error("Failed to read " + refSettingsFile.getAbsolutePath());
						}
					}
					
					getLog().info("  Found project:" + VersionUtils.create(getLog()).buildMessage(file));
				} else {
					getLog().info("  Not valid folder (no talend project) in:" + projectName);
				}
			});
			
			// With a filter, only matching projects get the item filter settings; the peek runs
			// before referenced projects are added, so projects pulled in only as references are
			// not given it.
			if (this.pattern != null) {
				// use pattern to choose the talend project list
				Map<String, TalendProject> selectedProjects = projectMap.entrySet().stream()
						.filter(en -> pattern.matcher(en.getKey()).matches())
						.peek(en -> {
							en.getValue().setItemFilter(this.itemFilter);
							if (this.itemFilter != null)
								en.getValue().setIncludeDependencies(this.includeDependencies);
						})
						.collect(Collectors.toMap(en -> en.getKey(), en -> en.getValue()));
				
				// add reference projects into selectedProjects
				Set<TalendProject> refProjects = new HashSet<>();
				Set<String> missingProjects = new HashSet<>();
				// All projects reachable through references are collected; names absent from the
				// workspace only cause a warning here, though installCommonProject later throws on
				// them.
				selectedProjects.values().forEach(p -> findAllReferenceProjects(p, refProjects, missingProjects));
				if (!missingProjects.isEmpty()) {
					StringBuilder builder = new StringBuilder();
					builder.append("Some projects are not found: ");
					missingProjects.forEach(p -> builder.append(p).append(","));
					String msg = StringUtils.removeEnd(builder.toString(), ",");
					getLog().warn(msg);					
				}
				// add into selectedProjects
				refProjects.stream()
						.filter(p -> !selectedProjects.containsKey(p.getName()))
						.forEach(p -> selectedProjects.put(p.getName(), p));
				
				// projectMap is replaced in place so that it holds only the selected projects and
				// their references.
				projectMap.clear();
				projectMap.putAll(selectedProjects);
			} else {
				projectMap.values().forEach(project -> {
					project.setItemFilter(this.itemFilter);
					if (this.itemFilter != null)
						project.setIncludeDependencies(this.includeDependencies);
				});
			}
			
			//order projects
			projectMap.values().forEach(project -> findReferencedLevel(project, projectMap, 0));
			this.talendProjectList = projectMap.values().stream().sorted((p1, p2) -> p2.getLevel() - p1.getLevel()).collect(Collectors.toList());
			
			// An empty workspace, or a filter matching nothing, stops the build here.
			if (talendProjectList.isEmpty()) {
				throw new MojoExecutionException("No valid talend projects");
			}
			
			getLog().info("");
			getLog().info("Generate Order:");
			getLog().info("");
			talendProjectList.forEach(p-> getLog().info("  |--" + p.getName()));
		} else {
			throw new MojoExecutionException("Invalid or non-existing workspace directory");
		}
	}

	@Override
	protected void checkCompatiable() throws MojoFailureException, MojoExecutionException {
	    VersionUtils.create(getLog()).checkCompatiable(this, this.commandlineWorkspace, this.productPath);
	}

	
	private void findAllReferenceProjects(TalendProject project, Set<TalendProject> refProjects, Set<String> missingProjects) {
		// Adds every project reachable from this one; references missing from projectMap are
		// collected by name instead and not followed.
		List<String> references = project.getReferences();
		references.forEach(r -> {
			TalendProject refProject = this.projectMap.get(r);
			if (refProject == null) {
				missingProjects.add(r);
			} else {
				refProjects.add(refProject);
				findAllReferenceProjects(refProject, refProjects, missingProjects);
			}
		});
	}

	private void findReferencedLevel(TalendProject project, Map<String, TalendProject> projectMap, int level) {
		// Levels only grow, so a project reached along several paths keeps its deepest position;
		// references outside the map are skipped.
		project.setLevel(Math.max(project.getLevel(), level));
		project.getReferences().stream().filter(p -> projectMap.containsKey(p))
		.forEach(p -> findReferencedLevel(projectMap.get(p), projectMap, level + 1));
	}

	private void executeByServerCommandline() throws MojoExecutionException, MojoFailureException {
		// Connect to commandline server, then execute commands
		CommandLineJavaClient client = new CommandLineJavaClient(commandlineHost, commandlinePort);
		try {
			client.connect();
		} catch (Exception e) {
			throw new MojoFailureException("Can't connect to Commandline server : " + client.getHostname() + " with port: "
					+ client.getPort(), e);
		}

		// Init the commandline workspace
		addCommandAndCheck(client, new InitLocalCommand());

		// Create projects
		getLog().info("");
		getLog().info("Creating the detected projects for Commandline workspace.");
		
		// Project files are backed up around CreateProjectCommand and restored after logoff, or
		// after a failed command, so the existing project definitions stay as they were.
		Map<File, File> backupFilesMap = backupProjectFile();
		try {
			for (TalendProject project : talendProjectList) {
				// Each project is created over its existing folder, in talendProjectList order.
				addCommandAndCheck(client, new CreateProjectCommand(project.getName(), "from CI Builder", "java", commandlineUser));
				getLog().info("  Created project (base on existing folder): " + project.getName());
			}
			addCommandAndCheck(client, new LogoffProjectCommand());
		} finally {
			restoreProjectFile(backupFilesMap);
		}

		// Generate poms
		getLog().info("");
		getLog().info("*****************************************************");
		getLog().info("Starting to regenerateAllPoms");

		// Poms are regenerated per project with its own item filter, each run wrapped in a logon
		// and logoff.
		for (TalendProject project : talendProjectList) {
	        // Logon the project;
	        getLog().info(" Logon project");
	        addCommandAndCheck(client, new LogonProjectCommand(project.getName(), commandlineUser, null, true));

	        // 'Regenerate all pom files' operation.
	        getLog().info("regenerateAllPoms...");
	        RegenerateAllPomsCommand cmd = new RegenerateAllPomsCommand(project.getItemFilter(), project.isIncludeDependencies());
	        addCommandAndCheck(client, cmd);
	        getLog().info("cmd" + cmd + " finished successfully");

	        // Logoff project
	        getLog().info("Logoff project");
	        addCommandAndCheck(client, new LogoffProjectCommand());
		}
		
		getLog().info("");
		getLog().info("Finished to generate all of poms");
		getLog().info("*****************************************************");
		
		try {
			// A failed disconnect is only logged, since the poms have already been generated by
			// then.
			client.disconnect();
		} catch (IOException e) {
		    getLog().error(e);		
		}
	}

	private void executeByLocalCommandline() throws MojoExecutionException, MojoFailureException {
		prepareLocalExcution();
		
		// prepare TalendProject basics
		List<IJavaCommand> commands = new ArrayList<>();
		getLog().info("");
		getLog().info("*****************************************************");
		getLog().info("Starting to regenerateAllPoms");
		getLog().info("Generating commandline script...");

		// Local preparation has already run; all projects go into one script of init plus a logon,
		// regenerate and logoff per project, in talendProjectList order.
		commands.add(new InitLocalCommand());
		for (TalendProject project : this.talendProjectList) {
	        //Logon the project;
	        commands.add(new LogonProjectCommand(project.getName(), commandlineUser, null, true));
	        
	        RegenerateAllPomsCommand cmd = new RegenerateAllPomsCommand(project.getItemFilter(), project.isIncludeDependencies());
	        commands.add(cmd);
	        
	        //Logoff project
	        commands.add(new LogoffProjectCommand());
			getLog().info("added command: " + cmd);
		}

		getLog().info("Commandline script generated");
		getLog().info("Executing script...");
		generateScriptAndRun(commands);
		getLog().info("Script execution finished.");
		getLog().info("Successfully regenerateAllPoms");
		getLog().info("*****************************************************");
	}
}
