/*
 * Holds a source file and its backup; the name is read from the source once at construction, so
 * the source must not be null.
 */
package com.ixrorix.txdw.file;

import java.io.File;

public class FilePair {
    private File source = null;
    private File backup = null;
    private String name = "";

    public FilePair(File source, File backup) {
        this.source = source;
        this.backup = backup;
        name = source.getName();
    }

    public File getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public File getBackup() {
        return backup;
    }
}
