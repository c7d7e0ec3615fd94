package com.ixrorix.txdw.texture;

import java.io.File;

/**
 * A folder or image file in the image picker, with its mark. isMarked and isSelected read the
 * same flag.
 */
public class FileItem {
    private final File file;
    private boolean selected;

    public FileItem(File file) {
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * A plain file, not a folder or a device.
     */
    public boolean isRegular() {
        return file.isFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public File getImageSource() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isMarked() {
        return selected;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        selected = false;
    }
}
