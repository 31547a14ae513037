// Stand-in for the host program Fendanex: its path helper. isLocalFile says whether a name is a file on
// this machine that exists (the import screen previews it at once; a URL or a name not yet complete waits).
package com.fendanex;

import java.io.File;

public class PathUtility {

    public static boolean isLocalFile(String name) {
        if (name == null || name.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) return false;
        return new File(name).isFile();
    }
}
