/*
 * Opens a row's popup menu, anchored to its more icon, choosing the texture menu for descriptors
 * of type "Texture" and the alias menu for any other type. It passes itself to the item and
 * dismiss listeners, which read the adapter, descriptor and bound position from its fields.
 */
package com.ixrorix.txdw.adapter;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.TextureDescriptor;

class TextureMenuClickListener implements View.OnClickListener {
    final TextureInfoAdapter adapter;
    final TextureInfoAdapter.TextureViewHolder holder;
    final TextureDescriptor descriptor;
    final int position;
    TextureMenuClickListener(TextureInfoAdapter adapter,
                             TextureInfoAdapter.TextureViewHolder holder,
                             TextureDescriptor descriptor,
                             int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.descriptor = descriptor;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        PopupMenu menu = new PopupMenu(adapter.context, holder.moreIcon);
        if (descriptor.getType().equals("Texture")) {
            menu.inflate(R.menu.texture_menu);
        } else {
            menu.inflate(R.menu.alias_menu);
        }
        menu.setOnMenuItemClickListener(new TextureMenuItemListener(this));
        menu.setOnDismissListener(new TextureMenuDismissListener(this));
        menu.show();
    }
}
