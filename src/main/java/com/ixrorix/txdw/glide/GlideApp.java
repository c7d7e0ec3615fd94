package com.ixrorix.txdw.glide;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * The entry point of the app's Glide API: GeneratedAppGlideModuleImpl makes Glide build
 * TxdRequestManager, so the cast holds.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * The cast throws ClassCastException unless Glide.with returns a TxdRequestManager for this
     * activity.
     */
    public static TxdRequestManager with(FragmentActivity activity) {
        return (TxdRequestManager) Glide.with(activity);
    }
}
