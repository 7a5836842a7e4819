context.httpServer.stop(0)

def product = new File(basedir, 'product')
assert new File(product, 'plugins/org.eclipse.equinox.launcher_1.0.0.jar').isFile()

def load = { file -> def p = new Properties(); file.withInputStream { p.load(it) }; p }
assert load(new File(product, '.eclipseproduct')).version == '8.0.1.20240105_1200'
def site = load(new File(product, 'configuration/.settings/org.talend.studiolite.p2.core.prefs')).talendUpdateSite
assert new File(new URI(site)) == new File(basedir, 'site').canonicalFile
assert new File(product, 'configuration/studio.keys').text == 'key-1\n'

def log = new File(basedir, 'build.log').text
assert log.contains('Could not read patch.properties from any location of talend.studio.p2.update')
assert !new File(basedir, 'product2/.eclipseproduct').exists()

assert load(new File(basedir, 'product3/.eclipseproduct')).version == '8.0.1.20240105_1200'
