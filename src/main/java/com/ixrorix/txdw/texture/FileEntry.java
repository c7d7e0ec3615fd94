package com.ixrorix.txdw.texture;

/**
 * One row of a file picker: its label, the absolute path it stands for, its icon and its type
 * code, which each picker defines (for example 1 file, 2 folder, 3 up).
 */
public class FileEntry {
    private final String name;
    private final String path;
    private final int iconResource;
    private final int type;

    public FileEntry(String name, String path, int iconResource, int type) {
        this.name = name;
        this.path = path;
        this.iconResource = iconResource;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getType() {
        return type;
    }
}
