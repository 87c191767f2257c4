/*
 * Accepts a file when its lowercased name ends with a dot plus any listed extension, compared
 * case-insensitively; directories skip the name check and follow the constructor flag.
 */
package com.obdetor.common.filter;

import java.io.File;
import java.io.FileFilter;

public class FileExtFilter implements FileFilter {

    private final String[] extensions;
    private final boolean acceptDirectories;

    public FileExtFilter(String[] extensions, boolean acceptDirectories) {
        this.extensions = extensions;
        this.acceptDirectories = acceptDirectories;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return acceptDirectories;
        }
        String name = file.getName().toLowerCase();
        for (String ext : extensions) {
            // The dot is part of the match: with ext "err", "A.ERR" matches, but a file named just
            // "err" does not.
            if (name.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
