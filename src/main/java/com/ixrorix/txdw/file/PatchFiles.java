/*
 * Groups the base, backup, temp and result files of one patch operation. The base and temp names
 * are read once in the constructor, so both of those files must be non-null, and the stored names
 * do not change if the files are replaced later.
 */
package com.ixrorix.txdw.file;

import java.io.File;

public class PatchFiles {
    private File base = null;
    private File backup = null;
    private File temp = null;
    private File result = null;
    private String baseName = "";
    private String tempName = "";

    public PatchFiles(File base, File backup, File temp, File result) {
        this.base = base;
        this.backup = backup;
        this.temp = temp;
        this.result = result;

        tempName = temp.getName();
        baseName = base.getName();
    }

    public File getBase() {
        return base;
    }

    public String getBaseName() {
        return baseName;
    }

    public File getBackup() {
        return backup;
    }

    public File getResult() {
        return result;
    }

    public File getTemp() {
        return temp;
    }

    public String getTempName() {
        return tempName;
    }
}
