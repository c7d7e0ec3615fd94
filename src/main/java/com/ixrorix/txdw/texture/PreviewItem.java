package com.ixrorix.txdw.texture;

import android.graphics.Bitmap;

/**
 * One texture of a TXD as its list shows it: name, 200x200 thumbnail, width and height,
 * compression, raster format, whether it has alpha and its texture's index in the TXD, which the
 * list's position is not when unreadable ones are left out.
 */
public class PreviewItem {
    private final String name;
    private final Bitmap thumbnail;
    private final int width;
    private final int height;
    private final String compression;
    private final String rasterFormat;
    private final boolean hasAlpha;
    private boolean hidden;
    private final int textureIndex;

    public PreviewItem(String name, Bitmap thumbnail, int width, int height, String compression,
                       String rasterFormat, boolean hasAlpha, int textureIndex) {
        this.name = name;
        this.thumbnail = thumbnail;
        this.width = width;
        this.height = height;
        this.compression = compression;
        this.rasterFormat = rasterFormat;
        this.hasAlpha = hasAlpha;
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

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCompression() {
        return compression;
    }

    public String getRasterFormat() {
        return rasterFormat;
    }

    public boolean hasAlpha() {
        return hasAlpha;
    }

    public int getTextureIndex() {
        return textureIndex;
    }
}
