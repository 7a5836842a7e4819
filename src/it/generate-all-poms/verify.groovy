def log = new File(basedir, 'build.log').text
// the goal's first run (and the nested build it starts), then its second run
def runs = log.split('Scanning for projects')
def statuses = { run -> run.readLines().findAll { it ==~ /\[INFO\] \d+:(RUN|FAILED) .*/ }*.substring(7) }

// C, which A and B reference, comes first; each project: logon, regenerateAllPoms, logoff
def regenerate = statuses(runs[1]).drop(5).take(10)
def project = { name -> "logonProject -pn $name -gt true" }
assert regenerate[0..3] == ['0:RUN initLocal', "1:RUN ${project('C')}", '2:RUN regenerateAllPoms -if (type=process) -id true', '3:RUN logoffProject']*.toString()
assert regenerate[4..9]*.replaceAll(/^\d+:RUN /, '').sort() == [project('A'), project('B'), 'regenerateAllPoms -if (type=process) -id true', 'regenerateAllPoms -if (type=process) -id true', 'logoffProject', 'logoffProject']*.toString().sort()

// C, referenced twice, gets the sources of its jobs built, the job it depends on first, then is installed
assert statuses(runs[1]).drop(15) == ['0:RUN initLocal', "1:RUN ${project('C')}", '2:RUN buildItemSources -ii _id2 -iv 0.1 -mo false',
        '3:RUN buildItemSources -ii _id1 -iv 0.1 -mo false', '4:RUN logoffProject']*.toString()
assert runs[1].contains('-Dsession.id=****')
assert !log.contains('s3cr3t-session')
for (job in ['first', 'second']) {
    assert new File(basedir, "C/poms/jobs/$job/target/$job-0.1.0.jar").isFile()
}
for (name in ['A', 'B', 'C']) {
    assert new File(basedir, "$name/talend.project").text.contains('productVersion="Studio-8.0.1.20211109_1610"')
}

assert runs[runs.length - 1].contains('profileMode: true')
assert !runs[runs.length - 1].contains('Begin installing common projects')
true
