/*
 * Keeps the filename given to its constructor and returns it from getName, alongside a two-value
 * location enum.
 */
package com.ixrorix.txdw.texture;

public class TextureSource {
    private String name;
    public enum SourceLocation {
        Internal,
        External
    }

    public TextureSource (SourceLocation loc, String filename) {
        name = filename;
    }

    public String getName() {
        return name;
    }

}
