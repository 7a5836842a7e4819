/*
 * Builds and runs a child JVM that starts an Eclipse Equinox application for a Maven plugin goal,
 * copies its output into the Maven log and a workspace log file, and ends the build when known
 * error lines appear. Subclasses supply the work in doRun, the application id and the errors to
 * watch for; run wraps doRun and closes logWriter afterwards. getExecutionCommand builds the java
 * command line from the mojo's fields, session user properties and proxy system properties.
 * RuntimeExecutor takes that command and the error list when constructed, and exec starts the
 * process with two reader threads. initLogFile must run before exec for output to reach the file,
 * since the readers skip the file while logWriter is null.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.ERuntimeError;

abstract class Run {

	enum Result {
		SUCCESS, SKIPPED;
	}

	JobBuilder mojo;

	/**
	 * Opened by initLogFile, written and flushed by both stream reader threads, and closed by run.
	 */
	FileWriter logWriter;

	volatile boolean commandExit = false;

	Log logger;

	Run(JobBuilder mojo) {
		this.mojo = mojo;
		this.logger = mojo.getLog();
	}

	/**
	 * The finally block closes logWriter even when doRun throws; a close failure is only logged,
	 * so it never hides doRun's own exception.
	 */
	Result run() throws MojoFailureException, MojoExecutionException {
		try {
			return doRun();
		} finally {
			try {
				if (logWriter != null) {
					logWriter.close();
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	abstract Result doRun() throws MojoFailureException, MojoExecutionException;

	abstract List<ERuntimeError> getErrorsToCheck();

	abstract String getApplication();

	/**
	 * Default working directory of the child process; subclasses may override it.
	 */
	File getExecDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	List<String> getExecutionCommand() throws MojoFailureException {
		// The launcher jar found here is stored on the mojo, so later calls skip the scan.
		// listFiles gives no fixed order, and returns null when the plugins folder is missing,
		// which leads to the failure below.
		if (mojo.launcherPath == null) {
			// find runtime launcher
			File pluginsFolder = new File(mojo.productPath, "plugins");
			Pattern pattern = Pattern.compile("org.eclipse.equinox.launcher_.+\\.jar");
			File[] plugins = pluginsFolder.listFiles();
			if (plugins != null) {
				for (File plugin : plugins) {
					if (pattern.matcher(plugin.getName()).matches()) {
						mojo.launcherPath = plugin.getAbsolutePath();
						break;
					}
				}
			}
			if (mojo.launcherPath == null) {
				throw new MojoFailureException("Can not find equinox launcher!");
			}
		}
		// JVM options must come before -classpath and the main class; everything after the main
		// class is passed to the Eclipse launcher.
		List<String> commandList = new ArrayList<String>();
		commandList.add("java");

		initProxyParams(commandList);

		addAdditionalProperties(mojo.jvmArguments, commandList);
		String basedir = mojo.session.getLocalRepository().getBasedir();
		commandList.add("-Dmaven.local.repository=" + basedir);
		commandList.add("-Dtalend.component.manager.m2.repository=" + basedir);
		commandList.add("-Dci.mode=true");
		commandList.add("-Dorg.eclipse.ecf.provider.filetransfer.excludeContributors=org.eclipse.ecf.provider.filetransfer.httpclientjava");
		// install.* and studio.* user properties are passed with the prefix removed, for example
		// studio.foo=bar becomes -Dfoo=bar, while talend.* keys keep their full name.
		addArrangedProperties("install", true, commandList);
		addArrangedProperties("studio", true, commandList);
		addArrangedProperties("talend", false, commandList);

		// A blank value adds -DforceMavenOnline=true plus the settings file; "true" adds only the
		// settings file; any other value adds neither.
		String forceOnline = mojo.session.getUserProperties().getProperty("studio.forceMavenOnline");
		if (StringUtils.isBlank(forceOnline)) {
			commandList.add("-DforceMavenOnline=true");
		}
		if (StringUtils.isBlank(forceOnline) || Boolean.valueOf(forceOnline)) {
			String mavenSettingFile = Utils.getMavenSettingsFile(mojo.session);
			if (mavenSettingFile != null) {
				commandList.add("-Dmaven.settings=" + mavenSettingFile);
			}
		}
		// With debug on, the child JVM waits until a debugger attaches on port 9195.
		if (mojo.debug) {
			commandList.add("-Xdebug");
			commandList.add("-Djava.compiler=NONE");
			commandList.add("-agentlib:jdwp=server=y,transport=dt_socket,suspend=y,address=*:9195");
		}

		mojo.appendLiteP2Patch(commandList);
		mojo.appendMavenRepo(commandList);

		commandList.add("-classpath");
		commandList.add(mojo.launcherPath);
		commandList.add("org.eclipse.core.launcher.Main");
		commandList.add("-application");
		commandList.add(getApplication());
		commandList.add("-consolelog");

		if (!StringUtils.isEmpty(mojo.keyRingPath)) {
			commandList.add("-eclipse.keyring");
			commandList.add(mojo.keyRingPath);
		}

		if (!StringUtils.isEmpty(mojo.masterKeyPath)) {
			commandList.add("-eclipse.password");
			commandList.add(mojo.masterKeyPath);
		}

		if (!StringUtils.isEmpty(mojo.eclipseDebug)) {
			commandList.add("-debug");
			commandList.add(mojo.eclipseDebug);
		}

		commandList.add("-data");
		// Made absolute because the child runs in getExecDir, where a relative workspace path
		// would resolve differently.
		commandList.add(new File(mojo.commandlineWorkspace).getAbsolutePath());

		return commandList;
	}

	/**
	 * Splits MAVEN_CMD_LINE_ARGS on whitespace and takes the value after -s or --settings, or
	 * after "=" in the joined form; for example "-B -s /x/settings.xml" gives "/x/settings.xml".
	 * It falls back to the environment property only when no such flag is found.
	 */
	private String getMavenSettingsFile() {
		String args = mojo.session.getSystemProperties().getProperty("env.MAVEN_CMD_LINE_ARGS");
		if (StringUtils.isNotBlank(args)) {
			List<String> argLines = Arrays.asList(args.split("\\s+"));
			for (int i = 0; i < argLines.size(); i++) {
				String arg = argLines.get(i);
				if (arg.equals("-s") || arg.equals("--settings")) {
					return argLines.get(i + 1);
				} else if (arg.startsWith("-s=") || arg.startsWith("--settings=")) {
					return StringUtils.substringAfter(arg, "=");
				}
			}
		}

		String envSettings = mojo.session.getSystemProperties().getProperty("env.MAVEN_SETTINS");
		if (envSettings != null) {
			return envSettings;
		}

		return null;
	}

	/**
	 * The enable-by-default flag is always added. The rest runs only when useProxyFromMvnCmd is
	 * set: each protocol is forwarded only when both host and port are non-blank, a password only
	 * together with a user, and applySystemProps=true is appended last.
	 */
	protected void initProxyParams(List<String> commandList) {
		commandList.add("-Dtalend.studio.proxy.enableSystemProxyByDefault="
				+ Boolean.valueOf(mojo.defaultEnableSystemProxy).toString());

		if (!mojo.useProxyFromMvnCmd) {
			return;
		}

		String httpProxyHost = System.getProperty("http.proxyHost");
		String httpProxyPort = System.getProperty("http.proxyPort");
		if (StringUtils.isNotBlank(httpProxyHost) && StringUtils.isNotBlank(httpProxyPort)) {
			String httpUser = System.getProperty("http.proxyUser");
			String httpPassword = System.getProperty("http.proxyPassword");
			String httpNonProxyHosts = System.getProperty("http.nonProxyHosts");
			commandList.add("-Dhttp.proxyHost=" + httpProxyHost);
			commandList.add("-Dhttp.proxyPort=" + httpProxyPort);
			if (StringUtils.isNotBlank(httpUser)) {
				commandList.add("-Dhttp.proxyUser=" + httpUser);
				if (StringUtils.isNotBlank(httpPassword)) {
					commandList.add("-Dhttp.proxyPassword=" + httpPassword);
				}
			}
			if (StringUtils.isNotBlank(httpNonProxyHosts)) {
				commandList.add("-Dhttp.nonProxyHosts=" + httpNonProxyHosts);
			}
		}

		String httpsProxyHost = System.getProperty("https.proxyHost");
		String httpsProxyPort = System.getProperty("https.proxyPort");
		if (StringUtils.isNotBlank(httpsProxyHost) && StringUtils.isNotBlank(httpsProxyPort)) {
			String httpsUser = System.getProperty("https.proxyUser");
			String httpsPassword = System.getProperty("https.proxyPassword");
			String httpsNonProxyHosts = System.getProperty("https.nonProxyHosts");
			commandList.add("-Dhttps.proxyHost=" + httpsProxyHost);
			commandList.add("-Dhttps.proxyPort=" + httpsProxyPort);
			if (StringUtils.isNotBlank(httpsUser)) {
				commandList.add("-Dhttps.proxyUser=" + httpsUser);
				if (StringUtils.isNotBlank(httpsPassword)) {
					commandList.add("-Dhttps.proxyPassword=" + httpsPassword);
				}
			}
			if (StringUtils.isNotBlank(httpsNonProxyHosts)) {
				commandList.add("-Dhttps.nonProxyHosts=" + httpsNonProxyHosts);
			}
		}

		String socksProxyHost = System.getProperty("socksProxyHost");
		String socksProxyPort = System.getProperty("socksProxyPort");
		if (StringUtils.isNotBlank(socksProxyHost) && StringUtils.isNotBlank(socksProxyPort)) {
			// The SOCKS user and password fall back to the java.net.socks.* names only when the
			// primary property is absent (null), not when it is blank.
			String socksProxyUser = System.getProperty("socksProxyUser");
			if (socksProxyUser == null) {
				socksProxyUser = System.getProperty("java.net.socks.username");
			}

			String socksProxyPassword = System.getProperty("socksProxyPassword");
			if (socksProxyPassword == null) {
				socksProxyPassword = System.getProperty("java.net.socks.password");
			}
			commandList.add("-DsocksProxyHost=" + socksProxyHost);
			commandList.add("-DsocksProxyPort=" + socksProxyPort);
			if (StringUtils.isNotBlank(socksProxyUser)) {
				commandList.add("-DsocksProxyUser=" + socksProxyUser);
				if (StringUtils.isNotBlank(socksProxyPassword)) {
					commandList.add("-DsocksProxyPassword=" + socksProxyPassword);
				}
			}
		}
		commandList.add("-Dtalend.studio.proxy.applySystemProps=true");
	}

	/**
	 * Reads the plugin version from the Maven plugin context; nothing is added when the descriptor
	 * or its version is missing.
	 */
	private void addCiBuilderVersion(List<String> commandList) {
		PluginDescriptor desc = (PluginDescriptor) mojo.getPluginContext().get("pluginDescriptor");
		if (desc != null && desc.getVersion() != null) {
			commandList.add("-Dci.builder.version=" + desc.getVersion());
		}
	}

	protected boolean needJavaInternalAccess() {
		return true;
	}

	void addAdditionalProperties(String propertyGroup, List<String> commandList) {
		if (propertyGroup != null && propertyGroup.length() > 0) {
			// Each token is either an unquoted run of non-space characters or a double-quoted
			// string, with its quotes kept; for example `-Xmx2g "-Dx=a b"` yields `-Xmx2g` and
			// `"-Dx=a b"`. The Java 17 arguments and the builder version are added only when the
			// group is non-empty.
			Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(propertyGroup);
			while (m.find()) {
				commandList.add(m.group(1));
			}
			if (needJavaInternalAccess()) {
				Constants.JAVA17_ARGS.forEach((java17Arg) -> commandList.add(java17Arg));
			}
			addCiBuilderVersion(commandList);
		}
	}

	/**
	 * Reads Maven session user properties, skipping any key listed in
	 * JobBuilder.EXCLUDE_PROPERTIES.
	 */
	void addArrangedProperties(String prefix, boolean removePrefix, List<String> commandList) {
		final String prefixField = prefix + ".";
		mojo.session.getUserProperties().entrySet().stream().filter(e -> e.getKey().toString().startsWith(prefixField))
				.filter(e -> !JobBuilder.EXCLUDE_PROPERTIES.contains(e.getKey().toString()))
				.forEach(e -> commandList.add("-D"
						+ (removePrefix ? StringUtils.substringAfter(e.getKey().toString(), prefixField)
								: e.getKey().toString())
						+ "=" + e.getValue()));
	}

	/**
	 * The log lives at <workspace>/ci-builder.log and is opened in append mode; once it exceeds
	 * 10485760 bytes (10 MB) it is recreated empty first.
	 */
	void initLogFile() throws MojoFailureException {
		try {
			File logFile = new File(mojo.commandlineWorkspace + "/ci-builder.log");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// limit 10MB
			if (logFile.length() > 1024 * 1024 * 10) {
				logFile.delete();
				logFile.createNewFile();
			}

			logWriter = new FileWriter(logFile, true);
		} catch (IOException e) {
			throw new MojoFailureException("Failed to init log file.", e);
		}
	}

	/**
	 * runtime executor
	 */
	class RuntimeExecutor {

		private static final String LOG_ERROR = "ERROR";

		private static final String LOG_OUTPUT = "OUTPUT";

		private static final int EXIT_OK = 0;

		/**
		 * Exit codes 0 and 191 count as non-fatal; any other exit code ends the Maven JVM.
		 */
		private static final int EXIT_CI_RESTART = 191;

		private Process process;

		private List<String> command;

		private Map<String, ERuntimeError> errorsToCheck;

		/**
		 * The command is built at once, so a missing launcher fails here. Collectors.toMap throws
		 * IllegalStateException if two errors share the same original text.
		 */
		RuntimeExecutor(Run runner) throws MojoFailureException {
			this.command = runner.getExecutionCommand();
			errorsToCheck = runner.getErrorsToCheck().stream()
					.collect(Collectors.toMap(ERuntimeError::getOriginalError, Function.identity()));
		}

		/**
		 * Returns the child's exit code, or -1 when the command is empty or starting or waiting
		 * fails.
		 */
		int exec() {
			if (command == null || command.isEmpty()) {
				return -1;
			}
			try {
				logger.info("");
				// Only this logged copy is masked: everything after the first "=" of a password
				// argument becomes ***, for example -Dhttp.proxyPassword=x logs as
				// -Dhttp.proxyPassword=***.
				List<String> logCmd = new ArrayList<>(command);
				try {
					for (int i = 0; i < logCmd.size(); i++) {
						String cmd = logCmd.get(i);
						if (cmd.contains("-Dhttp.proxyPassword=") || cmd.contains("-Dhttps.proxyPassword=")
								|| cmd.contains("-DsocksProxyPassword=") || cmd.contains("-Djava.net.socks.password=")) {
							logCmd.set(i, cmd.split("=")[0] + "=***");
						}
					}
				} catch (Throwable e) {
					logger.error(e);
				}
				logger.info("Exec " + String.join(" ", logCmd));
				// A null environment makes the child inherit this JVM's environment.
				process = Runtime.getRuntime().exec(command.toArray(new String[0]), null, getExecDir());
				// stderr and stdout are drained on separate threads so the child cannot block on a
				// full pipe. They are not joined, so late lines may still be logged after waitFor
				// returns.
				new Thread(
						() -> {
							run(process.getErrorStream(), LOG_ERROR);
						})
								.start();

				new Thread(
						() -> {
							run(process.getInputStream(), LOG_OUTPUT);
						})
								.start();

				int returnValue = process.waitFor();
				if (returnValue != EXIT_OK && returnValue != EXIT_CI_RESTART) {
					// Clearing process first means exit skips destroy for a child that has already
					// ended.
					process = null;
					exit();
				}
				return returnValue;
			} catch (Exception e) {
				logger.error(e);
				return -1;
			}
		}

		/**
		 * Each line is matched against the watched errors, logged with its level tag removed, and
		 * then appended to the file with a type prefix and flushed. Each stream keeps its own
		 * tick.
		 */
		private void run(final InputStream in, final String type) {
			try {
				Long tick = null;
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String line = null;
				while ((line = br.readLine()) != null) {
					tick = checkErrors(line, tick);
					switch (type) {
					case LOG_OUTPUT:
						logger.info(line.replace("[INFO]", ""));
						break;
					case LOG_ERROR:
						logger.error(line.replace("[ERROR]", ""));
						break;
					}
					if (logWriter != null) {
						logWriter.write(type + ">" + line + Constants.LINE);
						logWriter.flush();
					}
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}

		/**
		 * Matching is on the exact whole line. A non-delayed error logs its friendly text, or the
		 * original when none is set, and exits at once. A delayed error starts a watcher thread
		 * that exits after 2000 ms, letting the child keep printing. The returned tick stops
		 * further matching on that stream.
		 */
		private Long checkErrors(String line, Long tick) {
			if (errorsToCheck == null || errorsToCheck.isEmpty()) {
				return null;
			}
			// only check while no delayed exit has been scheduled
			if (tick == null) {
				ERuntimeError error = errorsToCheck.get(line);
				if (error != null) {
					if (!error.isDelay()) {
						logger.error(error.getFriendlyError() != null ? error.getFriendlyError()
								: error.getOriginalError());
						exit();
					}
					tick = System.currentTimeMillis();
					final Long start = tick;
					new Thread(() -> {
						while (true) {
							if (System.currentTimeMillis() - start > 2000) {
								exit();
							}
						}
					}).start();
					return tick;
				}
			}
			return tick;
		}

		List<String> getCommand() {
			return command;
		}

		/**
		 * System.exit(1) ends the whole Maven JVM, so no caller continues after this method; the
		 * child is destroyed first if it is still alive.
		 */
		private void exit() {
			// destroy sub process
			if (process != null && process.isAlive()) {
				logger.info("Terminating sub process...");
				process.destroy();
			}
			logger.info("A fatal error has occured, exiting...");
			System.exit(1);
		}
	}
}
