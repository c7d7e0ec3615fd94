package com.ixrorix.txdw.glide;

import c.a.a.e_2;

public final class FragmentGlide {
    /**
     * The cast throws ClassCastException unless e_2.a returns a TxdRequestManager for this
     * fragment.
     */
    public static TxdRequestManager withFragment(androidx.fragment.app.d_2 fragment) {
        return (TxdRequestManager) e_2.a(fragment);
    }
}
