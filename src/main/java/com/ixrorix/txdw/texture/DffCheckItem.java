package com.ixrorix.txdw.texture;

/**
 * A name looked up in a texture list. status is 1 for an exact match, 2 for a match that differs
 * only in case, 0 for none; foundPath is the matching list name, empty when none matched.
 */
public class DffCheckItem {
    private final String name;
    private final String foundPath;
    private final int status;

    public DffCheckItem(String name, String foundPath, int status) {
        this.name = name;
        this.foundPath = foundPath;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getFoundPath() {
        return foundPath;
    }

    public int getStatus() {
        return status;
    }
}
