package com.ixrorix.txdw.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.a.a.e_2;
import c.a.a.m;
import c.a.a.q.h;
import c.a.a.t.f;

import java.io.File;

public class TxdRequestManager extends m {
    public TxdRequestManager(e_2 glide, h lifecycle, c.a.a.q.m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public TxdRequestBuilder<Bitmap> e() {
        return (TxdRequestBuilder) super.e();
    }

    @Override
    public TxdRequestBuilder<Drawable> f() {
        return (TxdRequestBuilder) super.f();
    }

    public TxdRequestBuilder<Drawable> loadFile(File file) {
        return (TxdRequestBuilder) super.a(file);
    }

    @Override
    public <ResourceType> TxdRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        // Builds a TxdRequestBuilder directly instead of calling super. The casts in e(), f(),
        // loadFile and loadResourceId rely on the super methods going through this method.
        return new TxdRequestBuilder<>(d, this, resourceClass, e);
    }

    public TxdRequestBuilder<Drawable> loadResourceId(Integer id) {
        return (TxdRequestBuilder) super.a(id);
    }

    @Override
    protected void a(f requestOptions) {
        // Options of any other type are first merged into a fresh TxdRequestOptions. The options
        // passed on to super are therefore always TxdRequestOptions.
        if (requestOptions instanceof TxdRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new TxdRequestOptions().a(requestOptions));
        }
    }
}
