package com.ixrorix.txdw.glide;

import com.bumptech.glide.Glide;

public final class FragmentGlide {
    /**
     * The cast throws ClassCastException unless Glide.with returns a TxdRequestManager for this
     * activity.
     */
    public static TxdRequestManager withFragment(androidx.fragment.app.FragmentActivity fragment) {
        return (TxdRequestManager) Glide.with(fragment);
    }
}
