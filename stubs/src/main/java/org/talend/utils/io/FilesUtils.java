/*
 * Stand-in for the maker's utility library (org.talend.utils), which can't be had here: only the
 * member that the plugin calls, handing on to commons-io.
 */
package org.talend.utils.io;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FilesUtils {

    /**
     * Copies a file, creating the target's folders.
     */
    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }
}
