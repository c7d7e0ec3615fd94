/*
 * Glide RequestManager whose builder factories return TxdRequestBuilder. as(Class) constructs one
 * bound to this manager, and asBitmap, asDrawable and both load overloads cast what the
 * RequestManager methods return to that type. Request options given to the manager are stored as
 * TxdRequestOptions.
 */
package com.ixrorix.txdw.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class TxdRequestManager extends RequestManager {
    public TxdRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public TxdRequestBuilder<Bitmap> asBitmap() {
        return (TxdRequestBuilder) super.asBitmap();
    }

    @Override
    public TxdRequestBuilder<Drawable> asDrawable() {
        return (TxdRequestBuilder) super.asDrawable();
    }

    @Override
    public TxdRequestBuilder<Drawable> load(File file) {
        return (TxdRequestBuilder) super.load(file);
    }

    @Override
    public <ResourceType> TxdRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builds a TxdRequestBuilder directly instead of calling super. The casts in asBitmap(),
        // asDrawable() and the load overloads rely on the super methods going through this
        // method.
        return new TxdRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public TxdRequestBuilder<Drawable> load(Integer id) {
        return (TxdRequestBuilder) super.load(id);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options already of this type are stored unchanged. Any other RequestOptions are copied
        // onto a new TxdRequestOptions through apply, so the stored options always have this type.
        if (requestOptions instanceof TxdRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new TxdRequestOptions().apply(requestOptions));
        }
    }
}
