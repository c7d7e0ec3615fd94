/*
 * Glide RequestBuilder subclass whose overrides each call the RequestBuilder method of the same
 * name and hand back the result typed as TxdRequestBuilder, so option, cache, transform and load
 * calls can be chained without losing the type. Most overrides cast what super returns, while
 * listener, load(File) and load(Object) call super for its effect and return this. A cast holds
 * only while super returns this builder or a copy of it, because a copy made through clone keeps
 * the runtime class.
 */
package com.ixrorix.txdw.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * Follows the same pattern as TxdRequestOptions. Each override narrows the return type so chains
 * keep TxdRequestBuilder, and delegates unchanged to RequestBuilder.
 */
public class TxdRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * The constructor is package-private. TxdRequestManager.as(Class) creates these builders, so
     * the builders it hands out have this type.
     */
    TxdRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // The raw cast is checked at run time and throws ClassCastException only if super hands
        // back a builder of another class.
        return (TxdRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> override(int width, int height) {
        return (TxdRequestBuilder) super.override(width, height);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> priority(Priority priority) {
        return (TxdRequestBuilder) super.priority(priority);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (TxdRequestBuilder) super.apply(requestOptions);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // The builder that super returns is dropped and this instance is returned, so the chain
        // goes on with the builder this call was made on.
        super.listener(requestListener);
        return this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> signature(Key key) {
        return (TxdRequestBuilder) super.signature(key);
    }

    @Override
    public <Y> TxdRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (TxdRequestBuilder) super.set(option, value);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (TxdRequestBuilder) super.transform(transformation);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (TxdRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (TxdRequestBuilder) super.downsample(strategy);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> load(File file) {
        // As in listener, the super call is made only for its effect on this builder, and its
        // result is not used.
        super.load(file);
        return this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
        return (TxdRequestBuilder) super.decode(decodeClass);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> load(Integer id) {
        // Unlike load(File) and load(Object), this overload casts the super result instead of
        // returning this.
        return (TxdRequestBuilder) super.load(id);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> load(Object object) {
        // Any model type reaches super through this overload, and the value returned is always
        // this builder.
        super.load(object);
        return this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> skipMemoryCache(boolean isEnabled) {
        return (TxdRequestBuilder) super.skipMemoryCache(isEnabled);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean value) {
        return (TxdRequestBuilder) super.onlyRetrieveFromCache(value);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> dontAnimate() {
        return (TxdRequestBuilder) super.dontAnimate();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (TxdRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> optionalCenterInside() {
        return (TxdRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> optionalFitCenter() {
        return (TxdRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the copy is a TxdRequestBuilder and the cast
        // holds.
        return (TxdRequestBuilder) super.clone();
    }
}
