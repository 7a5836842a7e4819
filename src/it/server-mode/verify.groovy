ProcessHandle.of(new File(basedir, 'server.pid').text as long).ifPresent { it.destroy() }

def logon = { name -> "logonProject -pn $name -ul ci@example.com -gt true" }
def create = { name -> "createProject -pn $name -pd \"from CI Builder\" -pl java -pa ci@example.com" }
def report = new File(basedir, 'cve.csv').absolutePath
def commands = new File(basedir, 'server.log').readLines().findAll { it ==~ /\d+:.*/ }
assert commands == ['initLocal', create('A'), create('B'), 'logoffProject',
        logon('A'), 'regenerateAllPoms -id false', 'logoffProject', logon('B'), 'regenerateAllPoms -id false', 'logoffProject',
        'initLocal', create('A'), create('B'), 'logoffProject',
        logon('A'), "detectCVE -rp $report -inf false", 'logoffProject', logon('B'), "detectCVE -rp $report -inf false", 'logoffProject']
        .withIndex().collect { command, i -> "$i:RUN $command".toString() }

assert new File(report).readLines() == ['project,fromVersion,toVersion,includeNotFixed', 'A,,,false', 'B,,,false']
for (project in ['A', 'B']) {
    assert new File(basedir, "$project/talend.project").text.contains('productVersion="Studio-8.0.1.20211109_1610"')
}
assert new File(basedir, 'build.log').text.contains("Can't connect to Commandline server : localhost with port: 1")
