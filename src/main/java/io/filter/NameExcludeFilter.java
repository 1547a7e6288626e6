/*
 * File filter that accepts each file whose name does not start with the prefix. The test is
 * case-sensitive, and an empty prefix rejects every file.
 */
package io.filter;

import java.io.File;
import java.io.FileFilter;

public class NameExcludeFilter implements FileFilter {
    public final String prefix;

    public NameExcludeFilter(String prefix){
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File f) {
        return !f.getName().startsWith(prefix);
    }
}
