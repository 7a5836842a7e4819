/*
 * Checks that the Talend projects in a workspace are not newer than the installed product, or than
 * the patch sites it can update from, and builds short version summaries of projects. The
 * workspace overload reads each project's productVersion from talend.project and splits it into
 * branding and version. It then reads the product version from .eclipseproduct, a p2 update
 * location or an 8.9.0 default. Each project newer than that is checked against the highest
 * product.version found in patch.properties files, and any project still newer fails the build.
 * Instances come from create, which sets the logger that the reading methods report errors to.
 */
package org.talend.ci.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.StringUtils;
import org.talend.jobbuilder.JobBuilder;
import org.talend.jobbuilder.model.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VersionUtils {
	
	/**
	 * Splits a talend.patch* property value into fields; getProductVersion takes field index 1 as
	 * the brand.
	 */
	private static final String RECORD_SEPERATOR = ",";
	
	/**
	 * Key prefix of the .eclipseproduct entries scanned for the brand.
	 */
	private static final String PRE_TALEND_PATCH = "talend.patch";
	
	/**
	 * Frames the incompatibility error message with star lines.
	 */
	private static final String enclosure ="\n*****************************************************\n";
	
	private Log logger;
	
	/**
	 * Builds an instance bound to the given logger; there is no other field to set.
	 */
	public static VersionUtils create(Log logger) {
		VersionUtils versionUtils = new VersionUtils();
		versionUtils.logger = logger;
		return versionUtils;		
	}
	
	/**
	 * Only direct subdirectories of the workspace that contain a talend.project file are treated
	 * as projects, keyed by directory name.
	 */
	public void checkCompatiable(JobBuilder mojo,String cmdlineWorkspace,String productPath) throws MojoExecutionException {
		
		File workspace = new File(cmdlineWorkspace);
		Map<String,String[]> proj2Versions = Collections.synchronizedMap(new HashMap<>());
		Stream.of(workspace.listFiles(File::isDirectory)).forEach(file -> {
			File talendProjectFile = new File(file,"talend.project");
			if(talendProjectFile.isFile()&&talendProjectFile.exists()) {
				try {
					String[] bv = getProjectVersion(file);
					proj2Versions.put(file.getName(), bv);					
				}catch(Exception e) {
					logger.error(e.getMessage());					
				}
			}
		});
		checkCompatiable(mojo,proj2Versions,productPath);		
	}
	
	/**
	 * Returns {branding, version}; both are empty strings when talend.project or its
	 * productVersion attribute is missing.
	 */
	public String[] getProjectVersion(File file) {
		return splitProductVersionAndBranding(getProjectVersionWithBranding(file));
	}
	
	/**
	 * Fails with MojoExecutionException when a project's version (index 1 of its array) is above
	 * both the product version and the highest patch version available.
	 */
	public void checkCompatiable(JobBuilder mojo,Map<String,String[]> proj2Versions,String productPath) throws MojoExecutionException {
		
		MavenSession s = mojo.session;
		//product version
		//[0]:branding
		//[1]:version
		String[] productVersion = null;
		
		logger.info("user props: " + s.getUserProperties().toString() + ", sys props: " + s.getSystemProperties().toString() + ", proj2Versions: " + proj2Versions.toString() + ", productPath: " + productPath);
		
		String prop_productPath = productPath;
		// The product.path user property overrides the productPath argument.
		if(s.getUserProperties().containsKey("product.path")) {
			prop_productPath = s.getUserProperties().getProperty("product.path");
		}
		String ppath = Paths.get(prop_productPath, ".eclipseproduct").toAbsolutePath().toString();
		if(new File(ppath).exists()) {
			try {
				productVersion = getProductVersion(ppath,mojo);
			} catch (IOException e) {
				throw new MojoExecutionException(e.getMessage(), e);
			}
		}else {
			// Without a local .eclipseproduct, the version defaults to 8.9.0 and branding stays
			// null unless the p2Update location supplies an .eclipseproduct.
			productVersion = new String[2];
			//default version when no .eclipseproduct is available
			productVersion[1] = "8.9.0";
			String originP2 = mojo.p2Update;
            if (StringUtils.isNotBlank(originP2)) {
               if (originP2.startsWith("http")) {
           			// The trailing slash makes resolve append .eclipseproduct to the site path
           			// instead of replacing its last segment.
           			if(!originP2.endsWith("/")) {
           				originP2 = originP2 + "/";
           			}
           			try(InputStream openStream = new URL(originP2).toURI().resolve(".eclipseproduct").toURL().openStream()){
           				Properties prop = new Properties();
           				prop.load(openStream);
           				String productFileVersion = prop.getProperty("version");
           				if (productFileVersion != null && !"".equals(productFileVersion)) {
           					productVersion[1] = productFileVersion;
           				}
           			}catch(IOException|URISyntaxException ioe) {
           				logger.error(ioe.getMessage());
           			}
               }else {
               	if(new File(originP2).isDirectory()) {
               		if(new File(originP2,".eclipseproduct").exists()) {
               			try {
							// This replaces the whole array, so brand and version both come from
							// the directory's .eclipseproduct.
							productVersion = getProductVersion(new File(originP2,".eclipseproduct").getAbsolutePath(),mojo);
						} catch (IOException e) {
							throw new MojoExecutionException(e.getMessage(), e);
						}
               		}
               	}
               }
            }
		}
		// productVersion[1] stays null when a found .eclipseproduct has no version.
		Version prodVersion = new Version(productVersion[1]);
		// Collects projects whose version is strictly greater than the product version.
		Map<String,Version> greaterThanStudioMap = new HashMap<>();
		for(String proj:proj2Versions.keySet()) {
			Version projVersion = new Version(proj2Versions.get(proj)[1]);
			if(projVersion.compareTo(prodVersion)>0) {
				greaterThanStudioMap.put(proj, projVersion);
			}
		}
		if(greaterThanStudioMap.size()>0) {
			// Precedence: user talend.studio.p2.update, then user patch.path, then the same two
			// system properties. A user key present with an empty value still falls through to the
			// system properties.
			String prop_p2update =  s.getUserProperties().getProperty("patch.path");
    		if(s.getUserProperties().containsKey("talend.studio.p2.update")) {
    			prop_p2update =s.getUserProperties().getProperty("talend.studio.p2.update");
    		}
    		if(StringUtils.isEmpty(prop_p2update)) {
    			prop_p2update =  s.getSystemProperties().getProperty("patch.path");
        		if(s.getSystemProperties().containsKey("talend.studio.p2.update")) {
        			prop_p2update =s.getSystemProperties().getProperty("talend.studio.p2.update");
        		}
    		}
    		if(StringUtils.isEmpty(prop_p2update)) {
    			logger.error("prop_p2update is empty!");
    		}
    		// Holds the patch.name that goes with the highest product.version seen.
    		String higestMonthly = "";
    		if(StringUtils.isNotBlank(prop_p2update)) {
    			Map<String,String> p2updateVersions = getP2updateVersions(prop_p2update.split(","),mojo);
    			logger.info("size of p2updateVersions: " + p2updateVersions.size());
    			Version higestInUpdate = null;
    			for(String p2updateVersion:p2updateVersions.keySet()) {
    				// A patch.properties without product.version yields a null key, which is
    				// skipped.
    				if(p2updateVersion != null) {
    					Version updateVersion = new Version(p2updateVersion);
    					if(higestInUpdate == null || updateVersion.compareTo(higestInUpdate)>0) {
    						higestInUpdate = updateVersion;
    						higestMonthly = p2updateVersions.get(p2updateVersion);
    					}
    				}
    			}
    			// Projects at or below the highest patch version are covered by an update and
    			// dropped. For example, product 8.0.1, project 8.0.2 and highest patch 8.0.3 give
    			// no error.
    			if(higestInUpdate != null) {
    				for(Iterator<String> iterator = greaterThanStudioMap.keySet().iterator();iterator.hasNext();) {
        				Version version = greaterThanStudioMap.get(iterator.next());
        				if(version.compareTo(higestInUpdate)<=0) {
        					iterator.remove();
        				}
        			}
    			}
    		}
    		
    		if(greaterThanStudioMap.size()>0) {
    			String talendcmdVersion =  productVersion[1];
    			// With no product version, the message names the highest patch instead.
    			if(StringUtils.isEmpty(talendcmdVersion)) {
    				talendcmdVersion = higestMonthly;
    			}
    			throw new MojoExecutionException(enclosure + "The Talend Commandline version "+ talendcmdVersion + 
    					" is older than project version. Use -Dtalend.studio.p2.update to change the update URL to match or supersede the project version and try again." + enclosure);
			}
		}
	}
	
	/**
	 * Maps product.version to patch.name for each comma-separated location: an http site, a
	 * directory or a file whose name ends in "zip". Later locations overwrite earlier ones with
	 * the same product.version. Locations of any other kind are ignored, and read failures are
	 * only logged.
	 */
	private Map<String, String> getP2updateVersions(String[] p2Uris,JobBuilder mojo) throws MojoExecutionException {
		Map<String,String> p2updateVersions = new HashMap<>();
		
		for(String p2uri:p2Uris) {
			if(p2uri.startsWith("http")) {
	 			if(!p2uri.endsWith("/")) {
	 				// Same trailing-slash need as for .eclipseproduct, so patch.properties
	 				// resolves inside the site.
	 				p2uri = p2uri + "/";
				}
	 			try {
	 				URLConnection conn = new URL(p2uri).toURI().resolve("patch.properties").toURL().openConnection();
	 				// Basic authorization is added only when Utils returns non-empty credentials
	 				// for this site.
	 				String credentials = Utils.getBasicAuthCredentials(p2uri, mojo.getP2UserAndPwd(p2uri), mojo.getLog());
	 				if (!StringUtils.isEmpty(credentials)) {
	 					conn.addRequestProperty("Authorization", "Basic " + credentials);
	 				}
	 				try(InputStream openStream = conn.getInputStream()){
	 					Properties prop = new Properties();
	 					prop.load(openStream);
	 					p2updateVersions.put(prop.getProperty("product.version"),prop.getProperty("patch.name"));
	 				}
				}catch(IOException|URISyntaxException ioe) {
					logger.error(ioe.getMessage());
				}
			}else {
				File updatefile = new File(p2uri);
				if(updatefile.isDirectory()) {
					// The directory's patch.properties is read as UTF-8.
					File patchProps = updatefile.toPath().resolve("patch.properties").toFile();
					try(BufferedReader reader = Files.newBufferedReader(patchProps.toPath(), StandardCharsets.UTF_8)){
						Properties prop = new Properties();
						prop.load(reader);
						p2updateVersions.put(prop.getProperty("product.version"),prop.getProperty("patch.name"));
					}catch(IOException ioe) {
						logger.error(ioe.getMessage());
					}
				}else if(updatefile.isFile()&&p2uri.endsWith("zip")) {
					try(ZipFile zipfile = new ZipFile(updatefile);){
						// A zip without a top-level patch.properties entry is logged and skipped
						// along with the other errors.
						ZipEntry patchProps = zipfile.getEntry("patch.properties");
						if(patchProps == null) {
							throw new FileNotFoundException("patch.properties not found in " + p2uri);
						}
						try(InputStream openStream = zipfile.getInputStream(patchProps);){
							Properties prop = new Properties();
							prop.load(openStream);
							p2updateVersions.put(prop.getProperty("product.version"),prop.getProperty("patch.name"));							
						}
					}catch(IOException e) {
						logger.error(e.getMessage());
					}
				}
			}
		}	
		return p2updateVersions;
		
	}
	
	/**
	 * Returns the project summary "name (branding | monthly | version)" built from the project's
	 * prefs file and talend.project.
	 */
	public String buildMessage(File projectFile) {
		
		String monthly = "";
		String branding = "";
		String version="";
		//monthly
		monthly = getMonthlyVersion(projectFile);
		String brandingVersion = getProjectVersionWithBranding(projectFile);
		String[] bv = splitProductVersionAndBranding(brandingVersion);
		branding = bv[0];
		version = bv[1];
		return buildPatternMsg(projectFile.getName(),branding,monthly,version);
		
	}
	
	
	/**
	 * Reads last.patch from .settings/org.talend.core.tis.prefs. The result is "" when the file is
	 * absent or fails to load, and null when the file lacks the key.
	 */
	public String getMonthlyVersion(File projFile) {
		
		String monthlyPatch = "";
		File preffile = projFile.toPath().resolve(".settings").resolve("org.talend.core.tis.prefs").toFile();
		if(preffile.exists()) {
			try(BufferedReader reader = Files.newBufferedReader(preffile.toPath(), StandardCharsets.UTF_8)){
				Properties prop = new Properties();
				prop.load(reader);
				monthlyPatch = prop.getProperty("last.patch");
			}catch(Exception e) {
				logger.error(e);
			}
		}
		return monthlyPatch;
	}
	
	/**
	 * Returns the productVersion attribute of the first TalendProperties:Project element, or ""
	 * when the file is missing, fails to parse, or has no such element or attribute.
	 */
	public String getProjectVersionWithBranding(File projFile) {
		String fullProductVersion = "";
		File talendProjectFile = new File(projFile,"talend.project");
		Document document = null;
        if (talendProjectFile.exists()) {
        	try {
        		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        		// External entities are turned off before parsing the project file.
        		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        		factory.setExpandEntityReferences(false);
        		DocumentBuilder builder = factory.newDocumentBuilder();
        		document = builder.parse(talendProjectFile);
        	}catch(Exception e) {
        		logger.error("Failed to parse " + talendProjectFile , e);        		
        	}
		}
		if(document != null) {
			NodeList children = document.getElementsByTagName("TalendProperties:Project") ;
			if(children.getLength()>0) {
            	Element projItem=(Element)children.item(0);
                fullProductVersion = projItem.getAttribute("productVersion");               
			}
		}
		return fullProductVersion;
	}
	
	/**
	 * Splits on "-" and starts the version at the first piece that contains digit.digit.digit; all
	 * later pieces are appended. For example, "Studio-7.3.1-R1" gives version "7.3.1-R1" and
	 * branding "Studio" once the trailing dash is cut. With no match, the version is "" and the
	 * branding is the whole string; null gives {"", ""}.
	 */
	public String[] splitProductVersionAndBranding(String fullProductVersion) {
		StringBuffer versionStr =  new StringBuffer();
		if(fullProductVersion!=null) {
			String[] splitStr = fullProductVersion.split("-");
			Pattern pattern = Pattern.compile("((\\d+\\.){2}\\d.*)");
			boolean find = false;
			for(String str:splitStr) {
				if(find) {
					versionStr.append("-").append(str);
				}else {
					Matcher matcher = pattern.matcher(str);
		            if (matcher.find()) {
		            	find = true;
		            	versionStr.append(str);
		            }
				}
			}
		}		
		String branding = fullProductVersion == null ? "" : fullProductVersion.replace(versionStr.toString(), "");
		if(branding.endsWith("-")) {
			branding = branding.substring(0, branding.length()-1);
		}		
		return new String[] {branding,versionStr.toString()};
	}
	 
	/**
	 * Returns {brand, version} from a .eclipseproduct file; entries stay null when they cannot be
	 * found.
	 */
	public String[] getProductVersion(String eclipseProduct,JobBuilder mojo) throws IOException, MojoExecutionException {
		String[] productVersion = new String[2];
		File eclipseProductFile = new File(eclipseProduct);
		if(eclipseProduct != null  &&  eclipseProductFile.exists()) { 
			try(FileInputStream in = new FileInputStream(eclipseProductFile)){
				Properties prop = new Properties();
				prop.load(in);
				String productFileVersion = prop.getProperty("version");
				if (productFileVersion != null && !"".equals(productFileVersion)) {
					productVersion[1] = productFileVersion;
				}
				Set<Object> keySet = prop.keySet();
				for (Object key : keySet) {
					String patchKey = key.toString();
					// The brand comes from a talend.patch* value that contains the product
					// version. When several match, the last one iterated wins, and Properties
					// gives no fixed order.
					if (patchKey.startsWith(PRE_TALEND_PATCH)) {
						String property = prop.getProperty(patchKey);
						if (productFileVersion != null && property.contains(productFileVersion)) {
							String[] values = property.split(RECORD_SEPERATOR);
							productVersion[0] = values[1];//brand
						}
					}
				}
			}
			
			// Brand fallback: the studiolite p2 prefs beside .eclipseproduct name an update site,
			// and the brand becomes that site's patch.name for this exact version.
			if(productVersion[0]==null) {
				File cmdInstallPathFile = new File(eclipseProduct).getParentFile();
				File file = cmdInstallPathFile.toPath().resolve("configuration").resolve(".settings").resolve("org.talend.studiolite.p2.core.prefs").toFile();
				if(file.exists()) {
					try(FileInputStream in = new FileInputStream(file)){
						Properties prop = new Properties();
						prop.load(in);
						String talendUpdateSite = prop.getProperty("talendUpdateSite");
						if(StringUtils.isNotBlank(talendUpdateSite)) {
							// getFile keeps only the URL's path and query, which
							// getP2updateVersions then treats as a local location because it lacks
							// an http prefix.
							String updateSitePath = new URL(talendUpdateSite).getFile();
							Map<String, String> p2updateVersions = getP2updateVersions(new String[] {updateSitePath},mojo);
							productVersion[0] = p2updateVersions.get(productVersion[1]);
						}
					}
				}
			}
		}
		return productVersion;
	}
	public static String buildPatternMsg(String projectName,String branding,String monthly,String version) {
		return new StringBuilder().append(projectName).append(" (").append(branding).append(" | ").append(monthly).append(" | ").append(version).append(")").toString();
	}
}
