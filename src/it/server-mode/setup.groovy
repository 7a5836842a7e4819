// Starts the Commandline stand-in as a server, as the README says: from the installed product (here
// the launcher jar put in place as install does), on a workspace folder of its own. verify.groovy
// stops it.
def launcher = new File(basedir, 'product/plugins/' + new File(launcherJar).name)
launcher.parentFile.mkdirs()
launcher.bytes = new File(launcherJar).bytes
def log = new File(basedir, 'server.log')
def server = new ProcessBuilder('java', '-cp', launcher.path, 'org.eclipse.core.launcher.Main', '-application',
        'org.talend.commandline.CommandLine', '-startServer', '-p', serverPort, '-data', new File(basedir, 'server-ws').path)
        .redirectErrorStream(true).redirectOutput(log).start()
new File(basedir, 'server.pid').text = server.pid()
for (int i = 0; i < 100 && !log.text.contains('listening'); i++) {
    sleep 100
}
assert server.alive
