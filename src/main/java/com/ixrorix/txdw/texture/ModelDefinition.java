package com.ixrorix.txdw.texture;

/**
 * A "cat..." line of a cache listing (a category), kept as it was read so it is written back
 * unchanged.
 */
public class ModelDefinition {
    private final String line;

    public ModelDefinition(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }
}
