/*
 * Collects static helpers for a CI build plugin. They read and write a workspace's
 * build.properties, build Basic-auth header values from URLs or user/password pairs, install
 * JVM-wide authenticators, rewrite an Equinox bundles.info list against the newest plugin jars in
 * a folder, copy a resource tree out of the plugin's own jar, split a command-line string into
 * arguments and find the Maven settings file. The class keeps no fields, but the authenticator
 * helpers change the process-wide default Authenticator, which every later connection in the JVM
 * uses. Both build.properties methods work on the same file under the given workspace folder.
 */
package org.talend.ci.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.talend.jobbuilder.model.BundleInfo;
import org.talend.jobbuilder.model.Version;
import org.talend.utils.io.FilesUtils;

public class Utils {

    /**
     * Only values beginning with "http", in any case and so including "https", pass through
     * unchanged. Anything else is taken as a local path and turned into a file URI, e.g.
     * "/tmp/repo" becomes "file:/tmp/repo", with a trailing slash added when that path is an
     * existing directory.
     */
    public static String formatUriStr(String path) throws URISyntaxException {
        if (!path.toLowerCase().startsWith("http")) {
            return new File(path).toURI().toString();
        }
        return path;
    }

    /**
     * A missing build.properties is not an error: the caller gets an empty Properties. Only a read
     * failure on an existing file is turned into a MojoFailureException.
     */
    public static Properties getBuildProperties(String commandlineWorkspace) throws MojoFailureException {
        Properties buildProperties = new Properties();
        File buildPropertiesFile = new File(commandlineWorkspace, "build.properties");
        if (buildPropertiesFile.exists()) {
            try (FileReader reader = new FileReader(buildPropertiesFile);) {
                buildProperties.load(reader);
            } catch (IOException e) {
                throw new MojoFailureException("Loading build.properties failed:", e);
            }
        }

        return buildProperties;
    }

    public static void storeBuildProperties(String commandlineWorkspace, Properties properties) throws MojoFailureException {
        // With null, the current file content is reloaded and written back unchanged, so the call
        // only rewrites the file with a fresh header comment.
        if (properties == null) {
            properties = getBuildProperties(commandlineWorkspace);
        }

        File buildPropertiesFile = new File(commandlineWorkspace, "build.properties");

        // FileWriter truncates the file, so any key not in the given Properties is lost.
        try (FileWriter writer = new FileWriter(buildPropertiesFile);) {
            properties.store(writer, "Update build.properties by CI-builder");
        } catch (IOException e) {
            throw new MojoFailureException("Writing build.properties failed:", e);
        }

    }

    /**
     * Every authentication request in the JVM, proxy or server, gets these same credentials. The
     * password is turned into a char array on each request rather than once here.
     */
    public static void setupCredential(String username, String password) {
        Authenticator.setDefault(new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
    }

    /**
     * Works in three steps. It reads the bundle list from the classpath, points each bundle at the
     * highest-versioned matching jar in a plugins folder, copying that jar to the installer, and
     * then writes a new bundles.info. Bundles with no matching jar are dropped from the output.
     */
    protected static void refreshBundlesInfo() throws Exception {
        Set<BundleInfo> bundleList = new LinkedHashSet<>();
        // The resource URL path is used directly as a file path, so this only works while the
        // resource is a plain file on disk, not an entry inside a jar.
        String path = Utils.class.getClassLoader().getResource("p2installer/bundles.info").getPath();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines starting with '#' are header lines; they are not kept, because fresh ones
                // are written at the end.
                if (line.startsWith("#")) {
                    continue;
                }
                BundleInfo bundleInfo = new BundleInfo(line);
                bundleList.add(bundleInfo);
            }
        }

        String updateSite = "D:\\Build\\Talend_Full_Studio_p2_repository-20190308_1937-V7.2.1SNAPSHOT\\plugins";
        File pluginsFolder = new File(updateSite);
        List<File> plugins = Arrays.asList(pluginsFolder.listFiles());
        Iterator<BundleInfo> iterator = bundleList.iterator();
        while (iterator.hasNext()) {
            BundleInfo bundleInfo = iterator.next();
            File lastestVersion = null;
            for (File plugin : plugins) {
                // The trailing "_" stops one bundle id from matching a longer id that only shares
                // its prefix.
                if (plugin.getName().startsWith(bundleInfo.getBundleId() + "_")) {
                    if (lastestVersion == null) {
                        lastestVersion = plugin;
                    } else {
                        // The newest version is picked by comparing the numbers in the file names,
                        // e.g. "x_1.10.0.jar" is newer than "x_1.9.0.jar".
                        if (new Version(plugin.getName()).compareTo(new Version(lastestVersion.getName())) > 0) {
                            lastestVersion = plugin;
                        }
                    }
                }
            }
            // Removing through the iterator is what keeps the loop over the LinkedHashSet valid
            // while unmatched bundles are dropped.
            if (lastestVersion == null) {
                System.out.println("didn't find bundle:" + bundleInfo.getBundleId());
                iterator.remove();
            } else {
                FilesUtils.copyFile(lastestVersion, new File("E:/installer/plugins/" + lastestVersion.getName()));
                // The version is the file-name part after the last '_', without ".jar", e.g.
                // "org.foo_1.2.3.jar" gives "1.2.3". The location keeps its form, with the old
                // version text replaced by the new one.
                String version = StringUtils.removeEnd(lastestVersion.getName(), ".jar");
                version = StringUtils.substringAfterLast(version, "_");
                String oldVersion = bundleInfo.getBundleVersion();
                bundleInfo.setBundleVersion(version);
                bundleInfo.setBundleLocation(bundleInfo.getBundleLocation().replace(oldVersion, version));
            }
        }

        // The output keeps the input order of bundles, because the set is a LinkedHashSet.
        BufferedWriter writer = new BufferedWriter(new FileWriter("E:/installer/configuration/org.eclipse.equinox.simpleconfigurator/bundles.info"));
        writer.write("#encoding=UTF-8\n");
        writer.write("#version=1\n");

        for (BundleInfo b : bundleList) {
            writer.write(b.toString() + "\n");
        }

        writer.flush();
        writer.close();

    }

    /**
     * @param url URL containing username:password@hostname
     * @return base64 encoding strings for the basic auth header
     */
    public static String getBase64Credentials(String url) {
        String nameAndPwd = null;
        if (url.startsWith("https://")) {
            int index = url.indexOf("@");
            if (index > -1) {
                nameAndPwd = url.substring(8, index);
            }
        } else if (url.startsWith("http://")) {
            int index = url.indexOf("@");
            if (index > -1) {
                nameAndPwd = url.substring(7, index);
            }
        }
        if (StringUtils.isEmpty(nameAndPwd)) {
            return null;
        }
        return Base64.encodeBase64String(nameAndPwd.getBytes());
    }

    /**
     * @param url URL containing username:password@hostname
     * @param userAndPwd, [username, password]
     * @return base64 encoding strings for the basic auth header
     */
    public static String getBasicAuthCredentials(String url, String[] userAndPwd, Log log) {
        // Credentials embedded in the URL win over the separate user and password pair.
        String credentials = getBase64Credentials(url);
        if (!StringUtils.isEmpty(credentials)) {
            return credentials;
        }

        String basicAuthClear = null;
        // The pair is used only when it has exactly two entries and both are non-empty, joined as
        // "user:password" before encoding.
        if (userAndPwd != null && userAndPwd.length == 2 && !StringUtils.isEmpty(userAndPwd[0]) && !StringUtils.isEmpty(userAndPwd[1])) {
            basicAuthClear = userAndPwd[0] + ":" + userAndPwd[1];
        }

        if (basicAuthClear == null) {
            return null;
        }

        return Base64.encodeBase64String(basicAuthClear.getBytes());
    }

    public static Authenticator getDefaultAuthenticator(final Log logger) {
        try {
            try {
                // Reflection lets the code call getDefault on runtimes that have it without
                // needing it at compile time. On runtimes without it, control falls through to the
                // private field.
                Method getDefaultMethod = Authenticator.class.getDeclaredMethod("getDefault");
                return (Authenticator) getDefaultMethod.invoke(null);
            } catch (Throwable e) {
                // fall back to reading the private field
            }
            Field theAuthenticatorField = Authenticator.class.getDeclaredField("theAuthenticator");
            if (theAuthenticatorField != null) {
                theAuthenticatorField.setAccessible(true);
                return (Authenticator) theAuthenticatorField.get(null);
            }
            return null;
        } catch (Throwable e) {
            logger.error(e);
        }
        return null;
    }

    /**
     * The returned authenticator answers a challenge from the configured proxy with the
     * <protocol>.proxyUser and <protocol>.proxyPassword system properties. Any other challenge is
     * passed on to orig.
     */
    public static Authenticator createProxyAuthenticator(final Authenticator orig, final Log logger) {
        return new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String protocol = getRequestingProtocol();
                // Without a protocol, the <protocol>.proxyHost keys cannot be built, so the
                // request goes straight to orig.
                if (StringUtils.isBlank(protocol)) {
                    return getOriginalAuth();
                }
                InetAddress requestingSite = getRequestingSite();
                protocol = protocol.toLowerCase();
                String proxyHost = System.getProperty(protocol + ".proxyHost");
                String proxyPort = System.getProperty(protocol + ".proxyPort");
                logger.debug("Auth requesting addr: " + requestingSite.toString());
                if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
                    if (StringUtils.equals(proxyPort, "" + getRequestingPort())) {
                        // The configured host may be an IP, a canonical name or a plain host name,
                        // so all three forms of the requesting address are compared.
                        if (StringUtils.equals(proxyHost, requestingSite.getHostAddress()) || StringUtils.equals(proxyHost, requestingSite.getCanonicalHostName())
                                || StringUtils.equals(proxyHost, requestingSite.getHostName())) {
                            String proxyUser = System.getProperty(protocol + ".proxyUser");
                            String proxyPassword = System.getProperty(protocol + ".proxyPassword", "");
                            logger.debug("User for auth requesting: " + proxyUser + " addr: " + requestingSite.toString());
                            if (StringUtils.isNotBlank(proxyUser)) {
                                return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                            }
                            // A challenge from the proxy with no proxyUser set gets null and is
                            // not passed on to orig.
                            return null;
                        }
                    }
                }
                return this.getOriginalAuth();
            }

            private PasswordAuthentication getOriginalAuth() {
                if (orig == null) {
                    return null;
                }
                try {
                    // requestPasswordAuthentication always asks the current default authenticator,
                    // so orig is installed for the call. The finally block puts this wrapper back
                    // even if orig throws.
                    Authenticator.setDefault(orig);
                    return Authenticator.requestPasswordAuthentication(getRequestingHost(), getRequestingSite(), getRequestingPort(), getRequestingProtocol(),
                            getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
                } finally {
                    Authenticator.setDefault(this);
                }
            }
        };
    }

    public static void copyFromJar(final String source, final Path target) throws Exception {
        // The URI of this class's package, which must lie inside a jar, opens that jar as a zip
        // file system. Its paths are resolved against the jar root.
        URI resource = Utils.class.getResource("").toURI();
        try (FileSystem fileSystem = FileSystems.newFileSystem(resource, Collections.<String, String> emptyMap());) {
            final Path jarPath = fileSystem.getPath(source);

            Files.walkFileTree(jarPath, new SimpleFileVisitor<Path>() {

                private Path currentTarget;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    // The relative path is converted to a String before resolve, because a Path
                    // from the zip file system cannot be resolved against a default-file-system
                    // target. Each folder in the jar is mirrored under target.
                    currentTarget = target.resolve(jarPath.relativize(dir).toString());
                    Files.createDirectories(currentTarget);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Existing files under target are overwritten.
                    Files.copy(file, target.resolve(jarPath.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * This function will split strings to be Strings array to use as command parameters.
     * 
     * @param arg
     * @return
     */
    public static String[] getCommandLineArgs(String arg) {
        // A null, empty or whitespace-only input gives an empty array.
        if (StringUtils.isBlank(arg)) {
            return new String[0];
        }
        List<String> argList = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // the number of quotes
        int numOfQuote = 0;
        // Quote characters are dropped and only counted. A space or tab outside quotes ends an
        // argument, e.g. a "b c" d gives [a, b c, d].
        for (int i = 0; i < arg.length(); i++) {
            if (arg.charAt(i) == '"') {
                numOfQuote++;
            } else if (arg.charAt(i) != ' ' && arg.charAt(i) != '\t') {
                // keep append while not a quote or a break
                sb.append(arg.charAt(i));
            } else {
                // if meet ' ' or '\t',
                // if no quote or a closed quote, finish the current arg; inside an open quote, keep the break
                if (numOfQuote == 0 || numOfQuote == 2) {
                    if (sb.length() > 0) {
                        argList.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    // The count is reset after a closed pair, so a later quoted part starts again
                    // at zero.
                    numOfQuote = 0;
                } else if (numOfQuote == 1) {
                    sb.append(arg.charAt(i));
                }
            }
        }
        if (sb.length() > 0) {
            argList.add(sb.toString());
        }
        return argList.toArray(new String[0]);
    }

    public static String getMavenSettingsFile(MavenSession session) {
        // get global setting.xml file: 1) env.MAVEN_CMD_LINE_ARGS -s/--settings; 2) env.MAVEN_SETTINS
        String args = session.getSystemProperties().getProperty("env.MAVEN_CMD_LINE_ARGS");
        // The first -s or --settings found wins, either as its own token followed by the path or
        // in the form -s=path. For example, "-B -s /x/settings.xml" gives "/x/settings.xml".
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
        // This system property is read only when the command-line arguments name no settings file.
        // If it is also unset, the result is null.
        String envSettings = session.getSystemProperties().getProperty("env.MAVEN_SETTINS");
        if (envSettings != null) {
            return envSettings;
        }
        return null;
    }
}
