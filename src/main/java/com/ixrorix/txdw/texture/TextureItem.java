package com.ixrorix.txdw.texture;

import java.util.ArrayList;
import java.util.List;

/**
 * One texture name of a DFF. size is the name's length in bytes as the file stores it, and
 * offsets are the places in the file where the name is written.
 */
public class TextureItem {
    private String name;
    private final int size;
    final List<Integer> offsets = new ArrayList<>();

    TextureItem(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }
}
