/*
 * Checks that the installer goal, run with no settings at all, fails with a MojoFailureException
 * that names talend.studio.p2.update as required.
 */
package org.talend.jobbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.Test;

public class CmdlineInstallerTest {

	@Test
	public void installNeedsAnUpdateSite() {
		// Calling exec directly skips the credential and proxy setup that execute does first.
		MojoFailureException e = assertThrows(MojoFailureException.class, new CmdlineInstaller()::exec);
		assertEquals("talend.studio.p2.update is required.", e.getMessage());
	}
}
