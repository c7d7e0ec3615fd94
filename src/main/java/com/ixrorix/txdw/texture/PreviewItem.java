package com.ixrorix.txdw.texture;

import android.graphics.Bitmap;

/**
 * One texture of a TXD as its list shows it: name, 200x200 thumbnail, width (index) and height
 * (count), compression (type), raster format (description), whether it has alpha (selected) and
 * its texture's index in the TXD, which the list's position is not when unreadable ones are left out.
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
    private final int textureIndex;

    public PreviewItem(String name, Bitmap thumbnail, int index, int count, String type,
                       String description, boolean selected, int textureIndex) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.index = index;
        this.count = count;
        this.type = type;
        this.description = description;
        this.selected = selected;
        this.textureIndex = textureIndex;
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

    public int getTextureIndex() {
        return textureIndex;
    }
}
