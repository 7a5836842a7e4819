/*
 * Tests the compatibility check between the installed Commandline and the workspace's projects.
 * The product is at 8.0.1.20211109_1610, and project NEW carries 8.0.1.20220210_1200, which is
 * later. The tests expect the check to fail unless at least one p2 update site, given as a folder,
 * a zip or an http URL, offers a product.version at least as new. Each test lists its sites
 * through the session's talend.studio.p2.update user property.
 */
package org.talend.ci.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.talend.jobbuilder.TestWorkspace.project;
import static org.talend.jobbuilder.TestWorkspace.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.jobbuilder.ScriptExecutor;
import org.talend.jobbuilder.TestWorkspace;

import com.sun.net.httpserver.HttpServer;

public class VersionUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ScriptExecutor mojo = new ScriptExecutor();

	private File workspace;

	private File product;

	@Before
	public void installedCommandline() throws Exception {
		mojo.session = TestWorkspace.session();
		workspace = tmp.newFolder("ws");
		product = tmp.newFolder("product");
		write(new File(product, ".eclipseproduct"), "version=8.0.1.20211109_1610");
		project(workspace, "OLD", "Studio-8.0.1.20211109_1610");
		project(workspace, "NEW", "Studio-8.0.1.20220210_1200");
	}

	private void checkWithUpdateSites(String sites) throws MojoExecutionException {
		// Sites are read from the session's user properties, not from the mojo's p2Update field,
		// and each call replaces the list set by the call before it.
		mojo.session.getUserProperties().setProperty("talend.studio.p2.update", sites);
		VersionUtils.create(new SystemStreamLog()).checkCompatiable(mojo, workspace.getPath(), product.getPath());
	}

	/**
	 * TemporaryFolder refuses to create a file that already exists, so each test can build only
	 * one zip site with this helper.
	 */
	private File zipSite(String entry, String text) throws IOException {
		File zipSite = tmp.newFile("site.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipSite))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return zipSite;
	}

	@Test
	public void projectNewerThanCommandlineAndEveryUpdateSiteStopsTheBuild() throws Exception {
		File site = tmp.newFolder("site");
		// This folder site only repeats the product's version, so it cannot raise the Commandline
		// above NEW's version.
		write(new File(site, "patch.properties"), "product.version=8.0.1.20211109_1610\npatch.name=Patch_2021");
		// a zip without patch.properties is skipped
		File zipSite = zipSite("plugins/", "");

		// Neither site helps, so the check is expected to fail, and the message names the
		// installed Commandline's version.
		MojoExecutionException e = assertThrows(MojoExecutionException.class,
				() -> checkWithUpdateSites(site.getPath() + "," + zipSite.getPath()));
		assertTrue(e.getMessage(), e.getMessage().contains(
				"The Talend Commandline version 8.0.1.20211109_1610 is older than project version"));
	}

	@Test
	public void anUpdateSiteAsNewAsTheProjectLetsTheBuildGoOn() throws Exception {
		File folderSite = tmp.newFolder("site");
		// The folder site is too old, but the zip site equals NEW's version exactly; one site that
		// is new enough, even the later one in the list, is expected to let the check pass.
		write(new File(folderSite, "patch.properties"), "product.version=8.0.1.20211109_1610");
		File zipSite = zipSite("patch.properties", "product.version=8.0.1.20220210_1200");

		checkWithUpdateSites(folderSite.getPath() + "," + zipSite.getPath());
	}

	@Test
	public void anHttpUpdateSiteIsReadWithTheGivenCredentials() throws Exception {
		// Port 0 on the loopback address gives a free port; the handler sends the body only when
		// the Authorization header is Basic for ci:pwd, and otherwise answers 401 with no body,
		// which is what the length -1 means.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/site/patch.properties", exchange -> {
			String expected = "Basic " + Base64.encodeBase64String("ci:pwd".getBytes(StandardCharsets.UTF_8));
			byte[] body = "product.version=8.0.1.20220210_1200".getBytes(StandardCharsets.UTF_8);
			boolean allowed = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(allowed ? body : new byte[0]);
			}
		});
		server.start();
		try {
			String site = "http://localhost:" + server.getAddress().getPort() + "/site";
			// With no user or password on the mojo, the site answers 401, so no newer version is
			// read and the check fails.
			assertThrows(MojoExecutionException.class, () -> checkWithUpdateSites(site));

			// Once the mojo holds the user and password the handler expects, the same site is read
			// and its version, which equals NEW's, lets the check pass.
			TestWorkspace.set(mojo, "p2UpdateUser", "ci");
			TestWorkspace.set(mojo, "p2UpdatePassword", "pwd");
			checkWithUpdateSites(site);
		} finally {
			// Stopping with a zero delay frees the port at once, and the finally block runs even
			// when an assertion above fails.
			server.stop(0);
		}
	}
}
