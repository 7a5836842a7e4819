/*
 * Describes three desktop platforms by display name and by os, windowing-system and architecture
 * codes, and picks one either from an os code or from the running JVM's os.name property.
 */
package org.talend.jobbuilder.model;

public enum EPlatform {
    Windows("Windows","win32","win32","x86_64"),
    Linux("Linux","linux","gtk","x86_64"),
    Mac_OS_X("Mac OS X","macosx","cocoa","x86_64")
    ;
    private String desc;
    private String os;
    private String ws;
    private String arch;
    
    private EPlatform(String desc,String os,String ws, String arch){
        this.desc = desc;
        this.os = os;
        this.ws = ws;
        this.arch = arch;
    }
    
    public static EPlatform getPlatformInfo(String os){
        if (os==null){// no os given: detect it from the running JVM
            String rt = System.getProperty("os.name");
            // Matched by prefix, so an os.name such as "Windows 10" maps here; anything matching
            // neither prefix defaults to Linux.
            if(rt.startsWith(EPlatform.Windows.desc)){
                return EPlatform.Windows;
            }else if(rt.startsWith(EPlatform.Mac_OS_X.desc)){
                return EPlatform.Mac_OS_X;
            }else{
                return EPlatform.Linux;
            }
        }
        // Exact, case-sensitive match on the os code; an unknown code returns null rather than a
        // default.
        for (EPlatform ep : EPlatform.values()) {
            if(ep.os.equals(os)){
                return ep;
            }
        }
        return null;
    }

    
    
    public String getDesc() {
        return desc;
    }

    public String getOs() {
        return os;
    }

    public String getWs() {
        return ws;
    }

    public String getArch() {
        return arch;
    }

    
    
}
