/*
 * Resolves repository names, ignoring case, to one of two repository kinds; lookups fall back to
 * Global on null or unmatched input.
 */
package org.talend.jobbuilder.model;

public enum EMavenRepo {
	
	Local("local"),
	Global("global")
	;
	
	private String name;
	
	private EMavenRepo(String name) {
		this.name = name;
	}
	
	public static EMavenRepo getByName(String name){
		if (name==null)return Global;
		for (EMavenRepo emr : EMavenRepo.values()) {
			if(emr.name.equalsIgnoreCase(name)){
				return emr;
			}
		}
		return Global;
	}
	
	/**
	 * Unlike getByName, treats null or unmatched names as invalid instead of defaulting.
	 */
	public static boolean isValidRepo(String name){
		if (name==null)return false;
		boolean result = false;
		for (EMavenRepo emr : EMavenRepo.values()) {
			if(emr.name.equalsIgnoreCase(name)){
				result = true;
				break;
			}
		}
		return result;
	}

	public String getName() {
		return name;
	}

	
	
}
