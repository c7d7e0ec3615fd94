package com.ixrorix.txdw.file;

/**
 * One texture of a .dat file as its .toc places it: its name id (header bytes 0-1), its offset and
 * its length from the .toc.
 */
public class TextureEntry {
    private final int id;
    private final int game;
    private final int uid;
    private final int mipmaps;
    private final int levelSize;
    private final int offset;
    private final int size;
    private final int format;
    private final boolean resized;
    private final boolean hasExtra;
    private final byte extra;

    public TextureEntry(int id, int game, int uid, int mipmaps, int levelSize, int offset, int size,
                        int format, boolean resized, boolean hasExtra, byte extra) {
        this.id = id;
        this.game = game;
        this.uid = uid;
        this.mipmaps = mipmaps;
        this.levelSize = levelSize;
        this.offset = offset;
        this.size = size;
        this.format = format;
        this.resized = resized;
        this.hasExtra = hasExtra;
        this.extra = extra;
    }

    /** The name id; the listing's sort key of the same texture. */
    public int getId() {
        return id;
    }

    public int getSortKey() {
        return id;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
