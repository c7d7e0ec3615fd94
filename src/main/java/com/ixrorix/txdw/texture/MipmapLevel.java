package com.ixrorix.txdw.texture;

/**
 * One level of a cache entry's mip chain: where its bytes start and end in the unpacked pixel
 * data, and its size in pixels.
 */
public class MipmapLevel {
    private final int startOffset;
    private final int endOffset;
    private final int width;
    private final int height;

    public MipmapLevel(int startOffset, int endOffset, int width, int height) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.width = width;
        this.height = height;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
