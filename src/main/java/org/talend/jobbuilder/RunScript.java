/*
 * Runs a list of commandline commands as one script and waits until every command has reported a
 * status or one has failed. doRun empties status.log, writes the commands to a temp script file
 * and starts the commandline with that file's name. A background task polls status.log and
 * compares it with the script lines, while the main thread polls build properties to restart the
 * commandline on request. The two threads share the inherited commandExit flag: the checker sets
 * it, and the restart loop stops when it sees it.
 */
package org.talend.jobbuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.ci.util.Utils;
import org.talend.jobbuilder.model.CommandStatus;
import org.talend.jobbuilder.model.Constants;
import org.talend.jobbuilder.model.ERuntimeError;

class RunScript extends Run {

    /**
     * Temp file holding the generated script; created once and reused on later writes.
     */
    private File scriptFile;

    /**
     * status.log in the commandline workspace; it gets one line per command status.
     */
    private File statusFile;

    private List<String> scriptCommands;

    RunScript(List<String> scriptCommands, JobBuilder mojo) {
        super(mojo);
        this.scriptCommands = scriptCommands;
    }

    /**
     * Order matters: status.log must be emptied before the script runs, so that old statuses are
     * not counted against the new script's commands.
     */
    @Override
    Result doRun() throws MojoFailureException, MojoExecutionException {
        initLogFile();
        resetStatusFile();

        generateScriptFile(scriptCommands);
        waitForRun();
        return Result.SUCCESS;
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return ERuntimeError.getErrorsForScriptRun();
    }

    @Override
    String getApplication() {
        return "org.talend.commandline.CommandLine";
    }

    /**
     * Relies on scriptFile already being set, which doRun does through generateScriptFile before
     * waitForRun builds the executor; only the file name, not its path, is added.
     */
    @Override
    List<String> getExecutionCommand() throws MojoFailureException {
        List<String> commandList = super.getExecutionCommand();
        commandList.add("scriptFile");
        commandList.add(scriptFile.getName());
        return commandList;
    }

    /**
     * Runs the commandline, restarting it when requested, until the check thread reports the end of the script.
     *
     * @throws MojoFailureException
     */
    private void waitForRun() throws MojoFailureException {
        // checkExecution runs on its own thread so that this thread is free to watch for restart
        // requests. Any exception it hits is returned rather than thrown, so that it can be
        // rethrown here after the loop.
        RuntimeExecutor executor = new RuntimeExecutor(this);
        FutureTask<Exception> futureTask = new FutureTask<Exception>(new Callable<Exception>() {

            @Override
            public Exception call() {
                try {
                    checkExecution();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }
        });

        new Thread(futureTask).start();
        executor.exec();

        while (!commandExit) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                logger.error(e);
            }
            // The build properties are re-read on every 100 ms poll. The doclean and talendCleanM2
            // flags are reset to false and stored as soon as they are seen. So they only affect
            // the command when restart is also true in that same poll.
            Properties properties = Utils.getBuildProperties(mojo.commandlineWorkspace);
            boolean doclean = false;
            if (Boolean.valueOf(properties.getProperty("doclean", Boolean.FALSE + ""))) {
                doclean = true;
                properties.setProperty("doclean", Boolean.FALSE + "");
                Utils.storeBuildProperties(mojo.commandlineWorkspace, properties);
            }
            boolean talendCleanM2 = false;
            if (Boolean.valueOf(properties.getProperty("talendCleanM2", Boolean.FALSE + ""))) {
                talendCleanM2 = true;
                properties.setProperty("talendCleanM2", Boolean.FALSE + "");
                Utils.storeBuildProperties(mojo.commandlineWorkspace, properties);
            }

            if (Boolean.valueOf(properties.getProperty("restart", Boolean.FALSE + ""))) {
                properties.setProperty("restart", Boolean.FALSE + "");
                Utils.storeBuildProperties(mojo.commandlineWorkspace, properties);
                logger.info("Restarting commandline..." + (doclean ? " with -clean " : ""));
                // The contains checks keep repeated restarts from adding the same option twice to
                // the reused command list.
                if (doclean && !executor.getCommand().contains("-clean")) {
                    executor.getCommand().add("-clean");
                }
                if (talendCleanM2 && !executor.getCommand().contains("-talendCleanM2")) {
                    executor.getCommand().add("-talendCleanM2");
                    executor.getCommand().add("true");
                }
                executor.exec();
            }
        }
        // Both paths end in a MojoFailureException with the message of the checker's failure: the
        // one thrown when the returned exception is non-null is itself caught and wrapped again.
        try {
            Exception e = futureTask.get();
            if (e != null) {
                throw new MojoFailureException(e.fillInStackTrace().getMessage());
            }
        } catch (Exception ex) {
            throw new MojoFailureException(ex.getMessage());
        }
    }

    /**
     * Every 300 ms, reloads status.log and ends when the number of statuses equals the number of
     * script lines. It fails first if any status is FAILED, or if the i-th status's command name
     * does not contain the first word of the i-th script line. Example: the script line
     * "logonProject -pn P" gives "logonProject"; a status line "1:RUN logonProject ..." passes,
     * ignoring case. With an empty script, zero statuses equals zero lines, so the first poll ends
     * the run.
     */
    private void checkExecution() throws MojoFailureException, MojoExecutionException {
        List<String> cmds = loadScript();
        commandExit = false;
        while (true) {
            List<CommandStatus> statusList = loadStatusFromFile();
            for (CommandStatus status : statusList) {
                if (status != null
                        && org.talend.commandline.client.command.CommandStatus.CommandStatusLevel.FAILED.name()
                                .equals(status.getLevel())) {
                    MojoExecutionException e = new MojoExecutionException("Failed to execute ["
                            + status.getCommandName() + "], check ci-builder.log for more details");
                    logger.error(e);
                    // Setting the flag before throwing is what stops the waiting loop in
                    // waitForRun, which would otherwise poll forever.
                    commandExit = true;
                    throw e;
                }
            }
            if (statusList.size() == cmds.size()) {
                commandExit = true;
            } else {
                for (int i = 0; i < cmds.size(); i++) {
                    if (statusList.size() > i) {
                        String cmdName = statusList.get(i).getCommandName();
                        String cmd = cmds.get(i).split(" ")[0].trim();
                        if (!StringUtils.containsIgnoreCase(cmdName, cmd)) {
                            MojoExecutionException e = new MojoExecutionException("Failed to execute ["
                                    + cmds.get(i) + "], check ci-builder.log for more details");
                            logger.error(e);
                            commandExit = true;
                            throw e;
                        }
                    }
                }
            }
            if (commandExit) {
                break;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
    }

    /**
     * With an empty command list nothing is written, so the temp file stays empty and loadScript
     * later reads zero commands.
     */
    private void generateScriptFile(List<String> commands) throws MojoFailureException {
        try {
            if (scriptFile == null) {
                scriptFile = File.createTempFile("script_command_", ".txt");
            }

            StringBuilder commandsBuilder = new StringBuilder();
            commands.forEach(command -> commandsBuilder.append(command).append(Constants.LINE));
            if (commandsBuilder.length() > 0) {
                try (FileWriter writer = new FileWriter(scriptFile)) {
                    writer.write(commandsBuilder.toString());
                }
            }

            if (mojo instanceof ScriptExecutor) {
                logger.info("generateScriptFile, generated new script file: " + scriptFile);
                logger.info("generateScriptFile, commands: " + Constants.LINE + commandsBuilder.toString());
            }
        } catch (IOException e) {
            throw new MojoFailureException("Failed to generate script command file.", e);
        }
    }

    /**
     * Reads the script back the way checkExecution counts it: trimmed lines, with blank lines
     * dropped.
     */
    private List<String> loadScript() throws MojoFailureException {
        List<String> cmds = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new FileReader(scriptFile))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    cmds.add(line);
                }
            }
            logger.info("loadScript, loaded temp command script file: " + scriptFile);
        } catch (IOException e) {
            throw new MojoFailureException("Failed to load user command script file", e);
        }
        return cmds;
    }

    /**
     * The file is deleted and created again, so it exists and is empty when polling starts.
     */
    private void resetStatusFile() throws MojoFailureException {
        try {
            statusFile = new File(mojo.commandlineWorkspace + "/status.log");
            if (statusFile.exists()) {
                statusFile.delete();
            }
            statusFile.createNewFile();
        } catch (IOException e) {
            throw new MojoFailureException("Failed to reset status file.", e);
        }
    }

    /**
     * Every line, blank or not, becomes one CommandStatus, so the list size is compared directly
     * with the script line count.
     */
    private List<CommandStatus> loadStatusFromFile() throws MojoFailureException {
        List<CommandStatus> statusList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statusFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                statusList.add(parseStatus(line));
            }

        } catch (IOException e) {
            throw new MojoFailureException("Failed to load status from file.", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return statusList;

    }

    /**
     * The line is split on every colon, so only the text between the first and second colon is
     * used. For the sample, parts[1] is "RUN install [name"; the level is "RUN" and the command
     * name is "install". A line without a colon gives a status with no id, level or name.
     */
    private CommandStatus parseStatus(String line) {
        CommandStatus status = new CommandStatus();
        // 0:RUN install [name: job,id: 1,path: /,type: STANDARD,type: JOB,svn: v0.1, status: , version: 0.1]
        String[] parts = line.split(":");
        if (parts != null && parts.length > 1) {
            status.setId(Integer.valueOf(parts[0]));
            String[] fields = parts[1].split(" ");
            if (fields != null && fields.length > 1) {
                status.setLevel(fields[0]);
                status.setCommandName(fields[1]);
            }
        }
        return status;
    }

}
