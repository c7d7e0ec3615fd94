package com.ixrorix.txdw.texture;

/**
 * A row of the multiple file picker. Its callers use the fields this way: path is the label
 * shown, name the absolute path, offset the icon resource and size the type code (1 file,
 * 2 folder, 3 up).
 */
public class TextureInfo {
    private final String path;
    private final String name;
    private final int offset;
    private final int size;
    private boolean selected;

    public TextureInfo(String path, String name, int offset, int size) {
        this.path = path;
        this.name = name;
        this.offset = offset;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
