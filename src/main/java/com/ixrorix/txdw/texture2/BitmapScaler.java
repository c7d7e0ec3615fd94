package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Resizes bitmaps for the encoders (mip levels, thumbnails, PVRTC squares) with bilinear
 * filtering, so each halving averages the pixels it merges.
 */
public class BitmapScaler {

    public BitmapScaler(Context context) {
    }

    public Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
