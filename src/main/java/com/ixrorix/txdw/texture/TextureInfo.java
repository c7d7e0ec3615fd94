package com.ixrorix.txdw.texture;

/**
 * A row of the multiple file picker: the label shown, the absolute path, the icon resource and the
 * type code (1 file, 2 folder, 3 up).
 */
public class TextureInfo {
    private final String label;
    private final String path;
    private final int iconResource;
    private final int type;
    private boolean selected;

    public TextureInfo(String label, String path, int iconResource, int type) {
        this.label = label;
        this.path = path;
        this.iconResource = iconResource;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
