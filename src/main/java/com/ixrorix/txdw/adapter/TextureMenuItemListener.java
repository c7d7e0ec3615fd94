/*
 * Turns a chosen popup menu entry into one call on the adapter's TextureActionListener, passing
 * the item's index in the full items list. Texture and alias menus use separate item ids, several
 * of which lead to the same callback. Rename callbacks learn which entry was chosen through a mode
 * number.
 */
package com.ixrorix.txdw.adapter;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.bycrystalizeid.txdindonesia.R;

class TextureMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final TextureMenuClickListener clickListener;

    TextureMenuItemListener(TextureMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // When a category or a search is active, the bound position is a row in filteredItems or
        // searchResults. The bound descriptor's list index gives the index in the full items list.
        int itemPosition = clickListener.position;
        itemPosition = (clickListener.adapter.selectedCategory != -1 || !clickListener.adapter.query.equals(""))
                ? clickListener.descriptor.getListIndex() : itemPosition;
        // Alias and texture ids share one switch since each popup inflates only one of the two
        // menus. Both sibling ids call openSibling and both export ids call exportItem; renameItem
        // gets mode 2 from the alias rename entry, 1 from the texture rename entry and 0 from
        // contextmenutex_cra.
        switch (item.getItemId()) {
            case R.id.contextmenutex_sib:
                clickListener.adapter.listener.openSibling(itemPosition);
                break;
            case R.id.contextmenutex_sa:
                clickListener.adapter.listener.saveAsTexture(itemPosition);
                break;
            case R.id.contextmenual_sib:
                clickListener.adapter.listener.openSibling(itemPosition);
                break;
            case R.id.contextmenual_gto:
                clickListener.adapter.listener.goToItem(itemPosition);
                break;
            case R.id.contextmenual_export:
                clickListener.adapter.listener.exportItem(itemPosition);
                break;
            case R.id.contextmenual_rename:
                clickListener.adapter.listener.renameItem(itemPosition,2);
                break;
            case R.id.contextmenual_delete:
                clickListener.adapter.listener.deleteAlias(itemPosition);
                break;
            case R.id.contextmenual_ppt:
                clickListener.adapter.listener.exportAliasPpt(itemPosition);
                break;
            case R.id.contextmenutex_export:
                clickListener.adapter.listener.exportItem(itemPosition);
                break;
            case R.id.contextmenutex_rename:
                clickListener.adapter.listener.renameItem(itemPosition,1);
                break;
            case R.id.contextmenutex_cra:
                clickListener.adapter.listener.renameItem(itemPosition,0);
                break;
            case R.id.contextmenutex_delete:
                clickListener.adapter.listener.deleteTexture(itemPosition);
                break;
            case R.id.contextmenutex_ppt:
                clickListener.adapter.listener.exportTexturePpt(itemPosition);
                break;
        }
        // Returns false for every entry, including ids that match no case and so make no call.
        return false;
    }
}
