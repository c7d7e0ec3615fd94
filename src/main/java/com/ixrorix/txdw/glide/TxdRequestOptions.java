/*
 * Glide RequestOptions subclass that TxdRequestManager stores as its default options, copying any
 * other RequestOptions into a new instance through apply. Most overrides cast what super returns,
 * and lock returns this. The class is final, so a copy made through Object.clone always has
 * exactly this class.
 */
package com.ixrorix.txdw.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override only narrows the return type to TxdRequestOptions, so chained calls keep this
 * type. Each one delegates unchanged to RequestOptions.
 */
public final class TxdRequestOptions extends RequestOptions implements Cloneable {
    @Override
    public TxdRequestOptions optionalCenterCrop() {
        // The cast holds because super returns this instance or, once auto-clone is on, a clone of
        // it, and a clone keeps this class.
        return (TxdRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public TxdRequestOptions optionalCenterInside() {
        return (TxdRequestOptions) super.optionalCenterInside();
    }

    @Override
    public TxdRequestOptions optionalFitCenter() {
        return (TxdRequestOptions) super.optionalFitCenter();
    }

    @Override
    public TxdRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (TxdRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public TxdRequestOptions override(int width, int height) {
        // Width and height go to Glide unchanged, and no range is checked here.
        return (TxdRequestOptions) super.override(width, height);
    }

    @Override
    public TxdRequestOptions priority(Priority priority) {
        return (TxdRequestOptions) super.priority(priority);
    }

    /**
     * Merging another option set still returns this type. The other set may be any
     * BaseRequestOptions subclass.
     */
    @Override
    public TxdRequestOptions apply(BaseRequestOptions<?> other) {
        // TxdRequestManager.setRequestOptions calls this on a fresh instance, so the values of a
        // plain RequestOptions carry over into this type.
        return (TxdRequestOptions) super.apply(other);
    }

    @Override
    public TxdRequestOptions signature(Key signature) {
        return (TxdRequestOptions) super.signature(signature);
    }

    @Override
    public <Y> TxdRequestOptions set(Option<Y> option, Y value) {
        return (TxdRequestOptions) super.set(option, value);
    }

    @Override
    public TxdRequestOptions transform(Transformation<Bitmap> transformation) {
        return (TxdRequestOptions) super.transform(transformation);
    }

    @Override
    public TxdRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (TxdRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public TxdRequestOptions downsample(DownsampleStrategy strategy) {
        return (TxdRequestOptions) super.downsample(strategy);
    }

    @Override
    public TxdRequestOptions decode(Class<?> resourceClass) {
        return (TxdRequestOptions) super.decode(resourceClass);
    }

    @Override
    public TxdRequestOptions skipMemoryCache(boolean isEnabled) {
        return (TxdRequestOptions) super.skipMemoryCache(isEnabled);
    }

    @Override
    public TxdRequestOptions autoClone() {
        // After this call Glide's modifiers change a clone instead of this instance. The casts in
        // the other overrides still hold, since the clone has this class.
        return (TxdRequestOptions) super.autoClone();
    }

    @Override
    public TxdRequestOptions onlyRetrieveFromCache(boolean value) {
        return (TxdRequestOptions) super.onlyRetrieveFromCache(value);
    }

    /**
     * Calls super.lock() for its effect and returns this, not the super result. The chain therefore
     * stays on this instance.
     */
    @Override
    public TxdRequestOptions lock() {
        super.lock();
        return this;
    }

    @Override
    public TxdRequestOptions clone() {
        // Object.clone keeps the runtime class, so the copy is a TxdRequestOptions.
        return (TxdRequestOptions) super.clone();
    }
}
