/*
 * Maven install goal that installs the command-line product for a workspace and then optionally
 * copies an encryption key file into the product's configuration folder. The workspace defaults to
 * the current directory, and a blank p2Update stops the goal before anything is installed.
 */
package org.talend.jobbuilder;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.talend.utils.io.FilesUtils;

@Mojo(name = "install", requiresProject = false)
public class CmdlineInstaller extends JobBuilder {
	
	@Parameter(required = false, property = "workspace")
	protected String workSpace;
	
	@Override
	protected void exec() throws MojoExecutionException, MojoFailureException {
		// Same default as the detectCVE goal: a null or empty value becomes the JVM working
		// directory.
		if (StringUtils.isEmpty(this.workSpace)) {
			this.workSpace = new File("").getAbsolutePath();
		}
		this.commandlineWorkspace = this.workSpace;
		
		getLog().info("commandlineWorkspace: " + new File(this.commandlineWorkspace).getAbsolutePath());
		getLog().info("");
		getLog().info("*****************************************************");
		
		// p2Update is inherited; it is checked before installation starts.
		if (StringUtils.isBlank(p2Update)) {
			throw new MojoFailureException("talend.studio.p2.update is required.");
		}
		
		// Forced to true on every run of this goal, just before installCommandline.
		this.installerClean = true;
		this.installCommandline();
		
		//Resolve key file
		String userKeyPath = session.getUserProperties().getProperty("studio.encryption.keys.file");
		if(StringUtils.isNotBlank(userKeyPath)) {
			getLog().info("Resolve encryption key file...");
			File source = new File(userKeyPath);
			// A missing source file is only logged, and the goal still completes.
			if(!source.exists()){
				getLog().error("File doesn't exist: " + userKeyPath);
			}else{
				// stripEnd removes every trailing slash: productPath "/opt/studio//" gives
				// "/opt/studio/configuration/studio.keys".
				File target = new File(StringUtils.stripEnd(this.productPath, "/") + "/configuration/studio.keys");
				// Any existing key file is deleted before the copy, and the result of delete is
				// ignored.
				if(target.exists()) {
					target.delete();
				}
				try {
					getLog().debug("Transfer from: " + source + " to: " + target.getAbsolutePath());
					FilesUtils.copyFile(source, target );
				} catch (IOException e) {
					throw new MojoExecutionException("Failed to copy " + source + " to " + target.getAbsolutePath(), e);
				}
			}
		}
		getLog().info("*****************************************************");
	}

}
