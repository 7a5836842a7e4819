def report = new File(basedir, 'cvereport.csv')
assert report.readLines() == ['project,fromVersion,toVersion,includeNotFixed', 'B,7.3,,false', 'A,7.3,,false']

// B, which A references, is scanned first, each project between logon and logoff
def detect = "detectCVE -ip cve-index.json -rp ${new File(basedir, './cvereport.csv').absolutePath} -fv 7.3 -inf false"
assert new File(basedir, 'status.log').readLines() == ['initLocal', 'logonProject -pn B -gt true', detect, 'logoffProject',
        'logonProject -pn A -gt true', detect, 'logoffProject'].withIndex().collect { command, i -> "$i:RUN $command".toString() }
for (project in ['A', 'B']) {
    assert new File(basedir, "$project/talend.project").text.contains('productVersion="Studio-8.0.1.20211109_1610"')
}
true
