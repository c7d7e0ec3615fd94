package com.ixrorix.txdw.file;

/**
 * One entry of a .tmb thumbnail file: its name id (header bytes 0-1), where it starts and how
 * long it is.
 */
public class TextureHeader {
    private final int id;
    private final int uid;
    private final int offset;
    private final int size;
    private final int format;

    public TextureHeader(int id, int uid, int offset, int size, int format) {
        this.id = id;
        this.uid = uid;
        this.offset = offset;
        this.size = size;
        this.format = format;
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
