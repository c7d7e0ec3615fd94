/*
 * Forwards each dismissal of a row's popup menu to the adapter's TextureActionListener, reached
 * through the click listener that opened it.
 */
package com.ixrorix.txdw.adapter;

import androidx.appcompat.widget.PopupMenu;

class TextureMenuDismissListener implements PopupMenu.OnDismissListener {
    final TextureMenuClickListener clickListener;

    TextureMenuDismissListener(TextureMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }
    @Override
    public void onDismiss(PopupMenu popupMenu) {
        clickListener.adapter.listener.onMenuDismissed();
    }
}
