package com.ixrorix.txdw.glide;

import android.graphics.Bitmap;

import c.a.a.j;
import c.a.a.t.f;

import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;

/**
 * Each override only narrows the return type to TxdRequestOptions, so chained calls keep this
 * type. Each one delegates unchanged to f.
 */
public final class TxdRequestOptions extends f implements Cloneable {
    @Override
    public TxdRequestOptions G() {
        return (TxdRequestOptions) super.G();
    }

    @Override
    public TxdRequestOptions H() {
        return (TxdRequestOptions) super.H();
    }

    @Override
    public TxdRequestOptions I() {
        return (TxdRequestOptions) super.I();
    }

    @Override
    public TxdRequestOptions a(float sizeMultiplier) {
        return (TxdRequestOptions) super.a(sizeMultiplier);
    }

    @Override
    public TxdRequestOptions a(int width, int height) {
        return (TxdRequestOptions) super.a(width, height);
    }

    @Override
    public TxdRequestOptions a(j priority) {
        return (TxdRequestOptions) super.a(priority);
    }

    /**
     * Merging another option set still returns this type. The other set may be any a_2 subclass.
     */
    @Override
    public TxdRequestOptions a(c.a.a.t.a_2<?> other) {
        return (TxdRequestOptions) super.a(other);
    }

    @Override
    public TxdRequestOptions a(g signature) {
        return (TxdRequestOptions) super.a(signature);
    }

    @Override
    public <Y> TxdRequestOptions a(h<Y> option, Y value) {
        return (TxdRequestOptions) super.a(option, value);
    }

    @Override
    public TxdRequestOptions a(l<Bitmap> transformation) {
        return (TxdRequestOptions) super.a(transformation);
    }

    @Override
    public TxdRequestOptions a(com.bumptech.glide.load.n.j diskCacheStrategy) {
        return (TxdRequestOptions) super.a(diskCacheStrategy);
    }

    @Override
    public TxdRequestOptions a(com.bumptech.glide.load.p.c.j strategy) {
        return (TxdRequestOptions) super.a(strategy);
    }

    @Override
    public TxdRequestOptions a(Class<?> resourceClass) {
        return (TxdRequestOptions) super.a(resourceClass);
    }

    @Override
    public TxdRequestOptions a(boolean isEnabled) {
        return (TxdRequestOptions) super.a(isEnabled);
    }

    @Override
    public TxdRequestOptions b() {
        return (TxdRequestOptions) super.b();
    }

    @Override
    public TxdRequestOptions b(boolean value) {
        return (TxdRequestOptions) super.b(value);
    }

    /**
     * Calls super.F() for its effect and returns this, not the super result. The chain therefore
     * stays on this instance.
     */
    @Override
    public TxdRequestOptions F() {
        super.F();
        return (TxdRequestOptions) this;
    }

    /**
     * The cast holds only while super.clone() returns an object of this runtime class.
     */
    @Override
    public TxdRequestOptions clone() {
        return (TxdRequestOptions) super.clone();
    }
}
