/*
 * Upgrades the commandline by running its upgrade application, and runs it again for as long as
 * the process exits with one of two restart codes. When installerClean is set, it first empties
 * the workspace's .metadata directory.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoFailureException;
import org.talend.jobbuilder.model.ERuntimeError;

class RunUpgrade extends Run {

    /**
     * Exit codes that mean the upgrade asked to be run again.
     */
    private static final Integer EXIT_CI_RESTART = 191;
    private static final Integer EXIT_STUDIO_RESTART = 24;

    RunUpgrade(JobBuilder mojo) {
        super(mojo);
    }

    @Override
    Result doRun() throws MojoFailureException {
        // cleanDirectory empties .metadata but keeps the directory itself. A failure is only
        // logged, and the upgrade goes on.
        if (mojo.installerClean) {
            File metadata = new File(mojo.commandlineWorkspace, ".metadata");
            if (metadata.exists() && metadata.isDirectory()) {
                try {
                    logger.info("");
                    logger.info("Cleaning up existing .metadata...");
                    FileUtils.cleanDirectory(metadata);
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        logger.info("");
        logger.info("-----------------------------------------------------");
        logger.info("Start to upgrade Commandline...");
        initLogFile();
        RuntimeExecutor executor = new RuntimeExecutor(this);
        int returnValue = executor.exec();
        // run again as long as the upgrade exits with a restart code
        while (returnValue == EXIT_CI_RESTART || returnValue == EXIT_STUDIO_RESTART) {
            logger.info("Restarting for Commandline upgrade...");
            returnValue = executor.exec();
        }
        logger.info("Commandline upgrade finished.");
        logger.info("-----------------------------------------------------");
        return Result.SUCCESS;
    }

    @Override
    List<ERuntimeError> getErrorsToCheck() {
        return ERuntimeError.getErrorsForUpgradeCmdline();
    }

    @Override
    protected boolean needJavaInternalAccess() {
        return true;
    }

    @Override
    String getApplication() {
        return "org.talend.studiolite.p2.featmanage.UpgradeCommandlineApplication";
    }
}
