ProcessHandle.of(new File(basedir, 'server.pid').text as long).ifPresent { it.destroy() }

def logon = { name -> "logonProject -pn $name -ul ci@example.com -gt true" }
def create = { name -> "createProject -pn $name -pd \"from CI Builder\" -pl java -pa ci@example.com" }
def report = new File(basedir, 'cve.csv').absolutePath
def commands = new File(basedir, 'server.log').readLines().findAll { it ==~ /\d+:.*/ }
// C, which A and B reference, comes first
assert commands == ['initLocal', create('C'), create('A'), create('B'), 'logoffProject',
        logon('C'), 'regenerateAllPoms -id false', 'logoffProject', logon('A'), 'regenerateAllPoms -id false', 'logoffProject',
        logon('B'), 'regenerateAllPoms -id false', 'logoffProject',
        'initLocal', create('C'), create('A'), create('B'), 'logoffProject',
        logon('C'), "detectCVE -rp $report -inf false", 'logoffProject', logon('A'), "detectCVE -rp $report -inf false", 'logoffProject',
        logon('B'), "detectCVE -rp $report -inf false", 'logoffProject']
        .withIndex().collect { command, i -> "$i:RUN $command".toString() }
assert new File(report).readLines() == ['project,fromVersion,toVersion,includeNotFixed', 'C,,,false', 'A,,,false', 'B,,,false']

// the common project C gets its job sources built by a local Commandline on the goal's workspace, and is installed
assert new File(basedir, 'status.log').readLines() == ['0:RUN initLocal', "1:RUN ${logon('C')}",
        '2:RUN buildItemSources -ii _id9 -iv 0.2 -mo false', '3:RUN logoffProject']*.toString()
assert new File(localRepositoryPath, 'org/example/server/nightly/0.1.0/nightly-0.1.0.jar').isFile()

assert new File(basedir, 'build.log').text.contains("Can't connect to Commandline server : localhost with port: 1")
