package com.ixrorix.txdw.glide;

import android.content.Context;
import android.graphics.Bitmap;

import c.a.a.e_2;
import c.a.a.j;
import c.a.a.l;
import c.a.a.m;

import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;

import java.io.File;

/**
 * Follows the same pattern as TxdRequestOptions. Each override narrows the return type so chains
 * keep TxdRequestBuilder, and delegates unchanged to l.
 */
public class TxdRequestBuilder<TranscodeType> extends l<TranscodeType> implements Cloneable {
    /**
     * The constructor is package-private. TxdRequestManager.a(Class) creates these builders, so
     * the builders it hands out have this type.
     */
    TxdRequestBuilder(e_2 glide, m requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(float sizeMultiplier) {
        return (TxdRequestBuilder) super.a(sizeMultiplier);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(int width, int height) {
        return (TxdRequestBuilder) super.a(width, height);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(j priority) {
        return (TxdRequestBuilder) super.a(priority);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(c.a.a.t.a_2<?> requestOptions) {
        return (TxdRequestBuilder) super.a(requestOptions);
    }

    /**
     * The listener, File and Object overloads return this after the super call, not the super
     * result. Chaining relies on those calls configuring this same instance.
     */
    @Override
    public TxdRequestBuilder<TranscodeType> a(c.a.a.t.e_2<TranscodeType> requestListener) {
        super.a(requestListener);
        return (TxdRequestBuilder) this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(g key) {
        return (TxdRequestBuilder) super.a(key);
    }

    @Override
    public <Y> TxdRequestBuilder<TranscodeType> a(h<Y> option, Y value) {
        return (TxdRequestBuilder) super.a(option, value);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (TxdRequestBuilder) super.a(transformation);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(com.bumptech.glide.load.n.j strategy) {
        return (TxdRequestBuilder) super.a(strategy);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(com.bumptech.glide.load.p.c.j strategy) {
        return (TxdRequestBuilder) super.a(strategy);
    }

    /**
     * Returns this, as the listener overload does.
     */
    @Override
    public TxdRequestBuilder<TranscodeType> a(File file) {
        super.a(file);
        return (TxdRequestBuilder) this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(Class<?> decodeClass) {
        return (TxdRequestBuilder) super.a(decodeClass);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(Integer id) {
        return (TxdRequestBuilder) super.a(id);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(Object object) {
        super.a(object);
        return (TxdRequestBuilder) this;
    }

    @Override
    public TxdRequestBuilder<TranscodeType> a(boolean isEnabled) {
        return (TxdRequestBuilder) super.a(isEnabled);
    }

    @Override
    public TxdRequestBuilder<TranscodeType> b(boolean value) {
        return (TxdRequestBuilder) super.b(value);
    }

    /**
     * Wraps super.c() under a readable name and casts its result to this builder type.
     */
    public TxdRequestBuilder<TranscodeType> withoutTransition() {
        return (TxdRequestBuilder) super.c();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> G() {
        return (TxdRequestBuilder) super.G();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> H() {
        return (TxdRequestBuilder) super.H();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> I() {
        return (TxdRequestBuilder) super.I();
    }

    @Override
    public TxdRequestBuilder<TranscodeType> clone() {
        // The cast holds only while super.clone() keeps this runtime class.
        return (TxdRequestBuilder) super.clone();
    }
}
