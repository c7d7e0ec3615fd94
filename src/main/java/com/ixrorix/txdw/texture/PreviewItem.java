package com.ixrorix.txdw.texture;

import android.graphics.Bitmap;

/**
 * One texture of a TXD as its list shows it: name, 200x200 thumbnail, width (index) and height
 * (count), compression (type), raster format (description) and whether it has alpha (selected).
 */
public class PreviewItem {
    private final String name;
    private final Bitmap thumbnail;
    private final int index;
    private final int count;
    private final String type;
    private final String description;
    private final boolean selected;
    private boolean hidden;

    public PreviewItem(String name, Bitmap thumbnail, int index, int count, String type,
                       String description, boolean selected) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.index = index;
        this.count = count;
        this.type = type;
        this.description = description;
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }
}
