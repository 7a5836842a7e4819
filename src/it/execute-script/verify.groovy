assert new File(basedir, 'build.log').text.contains('Failed to execute [unknownCommand]')

def user = '-ul ci@example.com -gt true'
assert new File(basedir, 'ws/status.log').readLines() == [
        '0:RUN initLocal',
        "1:RUN logonProject -pn A $user", '2:RUN regenerateAllPoms', '3:RUN buildItemSources -ii _id1 -iv 0.1', '4:RUN logoffProject',
        "5:RUN logonProject -pn B $user", '6:RUN regenerateAllPoms', '7:RUN buildItemSources -ii _id1 -iv 0.1', '8:RUN logoffProject']*.toString()

for (project in ['A', 'B']) {
    assert new File(basedir, "ws/$project/talend.project").text.contains('productVersion="Studio-8.0.1.20211109_1610"')
}
