package com.ixrorix.txdw.file;

/**
 * One texture of a .dat file as its .toc places it: its name id (header bytes 0-1), its offset and
 * its length from the .toc.
 */
public class TextureEntry {
    private final int id;
    private final int game;
    private final int uid;
    private final int width;
    private final int height;
    private final int offset;
    private final int size;
    private final int format;
    private final boolean hasMipmaps;
    private final boolean rleCompressed;
    private final byte rleMarker;

    public TextureEntry(int id, int game, int uid, int width, int height, int offset, int size,
                        int format, boolean hasMipmaps, boolean rleCompressed, byte rleMarker) {
        this.id = id;
        this.game = game;
        this.uid = uid;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.size = size;
        this.format = format;
        this.hasMipmaps = hasMipmaps;
        this.rleCompressed = rleCompressed;
        this.rleMarker = rleMarker;
    }

    /** The name id; the listing's name hash of the same texture. */
    public int getId() {
        return id;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }
}
