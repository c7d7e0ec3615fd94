package com.ixrorix.txdw.texture;

import java.io.File;

/**
 * A file and the temp copy written to replace it. Only a selection made from both files is
 * paired; commitTemp gives the target the source's name.
 */
public class FileSelection {
    private File source;
    private File target;
    private boolean paired;

    public FileSelection(File source, File target) {
        this.source = source;
        this.target = target;
        paired = true;
    }

    public FileSelection(boolean paired) {
        this.paired = paired;
    }

    public FileSelection() {
        this(false);
    }

    public File getSource() {
        return source;
    }

    public File getTarget() {
        return target;
    }

    public String getName() {
        return source.getName();
    }

    public boolean isPaired() {
        return paired;
    }
}
