// Starts the Commandline stand-in as a server on this workspace; verify.groovy stops it.
def log = new File(basedir, 'server.log')
def server = new ProcessBuilder('java', '-cp', launcherJar, 'org.eclipse.core.launcher.Main', '-application',
        'org.talend.commandline.CommandLine', '-startServer', '-p', serverPort, '-data', basedir.path)
        .redirectErrorStream(true).redirectOutput(log).start()
new File(basedir, 'server.pid').text = server.pid()
for (int i = 0; i < 100 && !log.text.contains('listening'); i++) {
    sleep 100
}
assert server.alive
