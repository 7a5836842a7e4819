/*
 * Plain stand-in for the Commandline program, which can't be had here. The plugin launches it as it
 * launches the real one (java -classpath <launcher jar> org.eclipse.core.launcher.Main -application
 * <app> ... -data <workspace>), and it does just enough for the plugin's goals to run: the upgrade
 * application installs the version of a p2 update site, and the script and server modes run the
 * commands that the plugin sends. JDK only, so that it runs from its jar alone.
 */
package org.eclipse.core.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main {

    static final String UPGRADE_APPLICATION = "org.talend.studiolite.p2.featmanage.UpgradeCommandlineApplication";

    static final String COMMANDLINE_APPLICATION = "org.talend.commandline.CommandLine";

    // The two lines below are printed exactly as the plugin's ERuntimeError entries hold them.
    static final String NO_UPDATE_SITE = "!ERROR No readable p2 update site in talend.studio.p2.update";

    static final String WORKSPACE_LOCKED = "!ERROR The workspace is locked by another Commandline";

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final File workspace;

    /**
     * Report files written by this run: the first detectCVE on a path starts it anew, later ones add to it.
     */
    private final Set<String> reports = new HashSet<>();

    private String loggedOnProject;

    private int index;

    Main(File workspace) {
        this.workspace = workspace;
    }

    public static void main(String[] args) {
        List<String> arguments = Arrays.asList(args);
        String application = value(arguments, "-application");
        int code = 1;
        try {
            if (UPGRADE_APPLICATION.equals(application)) {
                code = upgrade();
            } else if (COMMANDLINE_APPLICATION.equals(application)) {
                code = new Main(new File(value(arguments, "-data"))).commandline(arguments);
            } else {
                System.out.println("Unknown application: " + application);
            }
            if (code != 0) {
                // As the Commandline, which goes on after such an error, it leaves the build that
                // launched it the time to read the error line and end it.
                Thread.sleep(2000);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(code);
    }

    private static String value(List<String> words, String name) {
        int i = words.indexOf(name);
        return i < 0 || i + 1 >= words.size() ? null : words.get(i + 1);
    }

    /**
     * Installs the product version of the first readable update site (a folder, a .zip or an http(s)
     * URL): the product's .eclipseproduct and the p2 preferences that name the site.
     */
    private static int upgrade() throws IOException {
        File product;
        try {
            File launcher = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            product = launcher.getParentFile().getParentFile();
        } catch (Exception e) {
            throw new IOException("Can not find the product folder", e);
        }
        String sites = System.getProperty("talend.studio.p2.update", "");
        for (String site : sites.split(",")) {
            boolean http = site.startsWith("http");
            File location = http ? null : site.startsWith("file:") ? new File(URI.create(site)) : new File(site);
            Properties patch = http ? readPatch(site) : readPatch(location);
            String version = patch.getProperty("product.version");
            if (version != null) {
                store(new File(product, ".eclipseproduct"), "version", version);
                store(new File(product, "configuration/.settings/org.talend.studiolite.p2.core.prefs"),
                        "talendUpdateSite", http ? site : location.toURI().toString());
                System.out.println("Commandline upgraded to " + version + " from " + site);
                return 0;
            }
        }
        System.out.println(NO_UPDATE_SITE);
        System.out.println("  talend.studio.p2.update: " + sites);
        return 1;
    }

    /**
     * Reads the patch.properties of an http(s) update site, with no credentials.
     */
    private static Properties readPatch(String site) {
        Properties patch = new Properties();
        try (InputStream in = URI.create(site.replaceAll("/$", "") + "/patch.properties").toURL().openStream()) {
            patch.load(in);
        } catch (IOException | IllegalArgumentException e) {
            System.out.println("Can not read " + site + ": " + e);
        }
        return patch;
    }

    private static Properties readPatch(File location) {
        Properties patch = new Properties();
        try {
            if (location.isDirectory()) {
                try (InputStream in = new FileInputStream(new File(location, "patch.properties"))) {
                    patch.load(in);
                }
            } else if (location.isFile() && location.getName().endsWith(".zip")) {
                try (ZipFile zip = new ZipFile(location)) {
                    ZipEntry entry = zip.getEntry("patch.properties");
                    if (entry != null) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            patch.load(in);
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Can not read " + location + ": " + e.getMessage());
        }
        return patch;
    }

    private static void store(File file, String key, String value) throws IOException {
        file.getParentFile().mkdirs();
        Properties properties = new Properties();
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }

    /**
     * Holds the workspace lock while it runs the script file, or serves commands with -startServer.
     */
    private int commandline(List<String> arguments) throws IOException {
        File lockFile = new File(workspace, ".metadata/.lock");
        lockFile.getParentFile().mkdirs();
        try (FileChannel channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.WRITE); FileLock lock = channel.tryLock()) {
            if (lock == null) {
                System.out.println(WORKSPACE_LOCKED);
                return 1;
            }
            if (arguments.contains("-startServer")) {
                serve(Integer.parseInt(value(arguments, "-p")));
            } else {
                runScript(new File(value(arguments, "scriptFile")));
            }
        }
        return 0;
    }

    /**
     * Runs each line of the script and adds its status line to status.log as soon as it is known.
     */
    private void runScript(File script) throws IOException {
        File statusFile = new File(workspace, "status.log");
        for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                String status = execute(line.trim()) + System.lineSeparator();
                Files.write(statusFile.toPath(), status.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
        }
    }

    /**
     * Answers each command line of a client with its status line, one client after the other.
     */
    private void serve(int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Commandline server listening on port " + port);
            while (true) {
                try (Socket socket = server.accept();
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        PrintWriter out = new PrintWriter(
                                new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.println(execute(line.trim()));
                    }
                } catch (IOException e) {
                    System.out.println("Client connection lost: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs one command line and gives its status line: "index:RUN line" or "index:FAILED name why".
     */
    String execute(String line) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        String name = words.isEmpty() ? "" : words.get(0);
        String failure;
        try {
            failure = run(name, words);
        } catch (IOException | RuntimeException e) {
            failure = e.toString();
        }
        String status = index++ + ":" + (failure == null ? "RUN " + line : "FAILED " + name + " " + failure);
        System.out.println(status);
        return status;
    }

    private String run(String name, List<String> words) throws IOException {
        switch (name) {
        case "initLocal":
        case "logoffProject":
            loggedOnProject = null;
            return null;
        case "createProject":
            File folder = new File(workspace, value(words, "-pn"));
            folder.mkdirs();
            String project = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<TalendProperties:Project xmlns:TalendProperties=\"urn:commandline:properties\" label=\""
                    + folder.getName() + "\" language=\"" + value(words, "-pl") + "\"/>\n";
            Files.write(new File(folder, "talend.project").toPath(), project.getBytes(StandardCharsets.UTF_8));
            return null;
        case "logonProject":
            String projectName = value(words, "-pn");
            if (!new File(workspace, projectName + "/talend.project").isFile()) {
                return "no project " + projectName + " in " + workspace;
            }
            loggedOnProject = projectName;
            return null;
        case "regenerateAllPoms":
        case "buildItemSources":
        case "detectCVE":
            if (loggedOnProject == null) {
                return "no project is logged on";
            }
            return "detectCVE".equals(name) ? writeReport(words) : null;
        default:
            return "unknown command";
        }
    }

    private String writeReport(List<String> words) throws IOException {
        String path = value(words, "-rp");
        if (path == null) {
            return "no report path";
        }
        File report = new File(path).getAbsoluteFile();
        StringBuilder rows = new StringBuilder();
        if (reports.add(report.getPath())) {
            report.getParentFile().mkdirs();
            Files.deleteIfExists(report.toPath());
            rows.append("project,fromVersion,toVersion,includeNotFixed\n");
        }
        rows.append(loggedOnProject).append(',').append(text(value(words, "-fv"))).append(',')
                .append(text(value(words, "-tv"))).append(',').append(text(value(words, "-inf"))).append('\n');
        Files.write(report.toPath(), rows.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        return null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
