package com.ixrorix.txdw.file;

import java.util.List;

/**
 * The real entries of a .toc file: each texture's offset in the .dat and its length.
 */
public class TableOfContents {
    private final List<Integer> offsets;
    private final List<Integer> sizes;

    public TableOfContents(List<Integer> offsets, List<Integer> sizes) {
        this.offsets = offsets;
        this.sizes = sizes;
    }

    public List<Integer> getOffsets() {
        return offsets;
    }

    public List<Integer> getSizes() {
        return sizes;
    }
}
