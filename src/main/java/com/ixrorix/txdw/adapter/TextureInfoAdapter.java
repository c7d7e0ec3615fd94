/*
 * Shows a texture list in one of three modes: the full items list, the rows of one category, or
 * the hits of a name search, which takes precedence over the category. getItemCount,
 * onBindViewHolder and the click handlers all pick the same backing list from selectedCategory and
 * query. Rows in the narrowed modes are not at their full-list positions, so refreshFilteredItems
 * and filter store that position on each descriptor for clicks and menu actions to report.
 * setSelectedCategory must come before filter, since a search inside a category reads
 * filteredItems.
 */
package com.ixrorix.txdw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.TextureDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists textures and aliases, optionally narrowed to one category and then by a name query.
 * Listener callbacks receive the index in the full items list, carried in each item's list index.
 */
public class TextureInfoAdapter extends RecyclerView.Adapter<TextureInfoAdapter.TextureViewHolder> {
    private List<TextureDescriptor> items = new ArrayList<>();
    TextureActionListener listener;
    /**
     * Rows for the active category, rebuilt by refreshFilteredItems; empty while selectedCategory
     * is -1.
     */
    List<TextureDescriptor> filteredItems = new ArrayList<>();
    /**
     * Hits of the last filter call; read only while query is non-empty and rebuilt only by filter.
     */
    private List<TextureDescriptor> searchResults = new ArrayList<>();
    /**
     * -1 means no category; any other value is compared with each texture's getCat().
     */
    int selectedCategory = -1;
    private boolean showMoreIcons = true;
    Context context;
    private int selectedColor = -1;
    private int defaultColor = 0;

    private LayoutInflater inflater;
    /**
     * Lower-cased by filter; the empty string means no search is active.
     */
    String query = "";

    public TextureInfoAdapter(Context context, List<TextureDescriptor> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Reports whether some item named altname belongs to the selected category, scanning all of
     * items on each call. For example, an alias whose affiliate is "brick" is kept when any item
     * named "brick" has getCat() equal to selectedCategory. The scan does not check that item's
     * type.
     */
    private boolean matchesSelection(String altname) {
        for (TextureDescriptor texture : items){
            if (texture.getName().equals(altname)) {
                if (texture.getCat() == selectedCategory) {
                    return true;
                }
            }
        }
        return false;
    }
    // Collects textures of the selected category and aliases pointing at them,
    // remembering each item's index in the full list.
    private void refreshFilteredItems(){
        filteredItems.clear();
        // With no category the list is left empty, and getItemCount and onBindViewHolder fall back
        // to items.
        if (selectedCategory != -1) {
            // Counts every item, kept or not, so the list index is the index in items. For example,
            // a match at items[7] gets list index 7.
            int itemIndex =0;
            for (TextureDescriptor texture : items){
                if (texture.getType().equals("Texture")) {
                    if (texture.getCat() == selectedCategory) {
                        texture.setListIndex(itemIndex);
                        filteredItems.add(texture);
                    }
                }else {
                    if (matchesSelection(texture.getAffiliate())) {
                        texture.setListIndex(itemIndex);
                        filteredItems.add(texture);
                    }
                }
                itemIndex++;
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, category 3 with query "" counts filteredItems; any non-empty query counts
        // searchResults whatever the category; category -1 with query "" counts items.
        if (selectedCategory != -1 || !query.equals("")) {
            return (query.equals("")) ? filteredItems.size() : searchResults.size();
        }
        return items.size();
    }


    /**
     * Returns the row position of the first item named texName: within filteredItems while a
     * category is active, otherwise its index in items. An active search is not considered, and a
     * name that is not found gives 0, the same as the first row.
     */
    public int findPositionOf(String texName) {
        int pos=0;
        if (selectedCategory != -1) {
            for (TextureDescriptor texture : filteredItems){
                if (texture.getName().equals(texName)) {
                    return pos;
                }
                pos++;
            }
        }else {
            for (TextureDescriptor texture : items){
                if (texture.getName().equals(texName)) {
                    return pos;
                }
                pos++;
            }
        }
        return 0;
    }
    public void setListener(TextureActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final TextureViewHolder holder, final int position) {
        // Starts from items, then takes the category row when no search is active and the search
        // hit when one is, the same choice getItemCount makes, so position indexes the list whose
        // size was reported.
        TextureDescriptor texture = items.get(position);
        if (selectedCategory != -1 && query.equals("")) {
            texture = filteredItems.get(position);
        }
        if (!query.equals("")) {
            texture = searchResults.get(position);
        }
        if (texture.getType().equals("Texture")) {
            holder.iconView.setImageResource(R.drawable.ic_image_black_24dp);
            String width = String.valueOf(texture.getWidth());
            String height = String.valueOf(texture.getHeight());
            holder.sizeView.setText(width + "x" + height);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_black_24dp);
            holder.sizeView.setText("Alias");
        }
        holder.nameView.setText(texture.getName());
        if (showMoreIcons) {
            holder.moreIcon.setVisibility(View.VISIBLE);
        } else {
            holder.moreIcon.setVisibility(View.GONE);
        }
        // Setting the background in both branches clears the colour a recycled row had for its
        // previous item.
        if (texture.isModified()) {
            holder.rootView.setBackgroundColor(selectedColor);
        } else {
            holder.rootView.setBackgroundColor(defaultColor);
        }
        // A fresh menu listener per bind captures this row's descriptor and position, so the popup
        // acts on the item now shown rather than one the holder showed before recycling.
        holder.moreIcon.setOnClickListener(new TextureMenuClickListener(this,holder,texture,position));
    }

    @Override
    public TextureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.textureinfo_list, parent, false);
        return new TextureViewHolder(view);
    }

    public class TextureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView iconView;
        final ImageView moreIcon;
        final TextView nameView;
        final TextView sizeView;
        final View rootView;

        TextureViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.textureicon);
            moreIcon = itemView.findViewById(R.id.moreicon);
            nameView = itemView.findViewById(R.id.texturename);
            sizeView = itemView.findViewById(R.id.texturesize);
            rootView = itemView.findViewById(R.id.textureroot);
            rootView.setOnClickListener(this);
            rootView.setOnLongClickListener(this);
        }


        // Reports the item's index in the full list, not its position in a filtered view.
        @Override
        public void onClick(View view) {
            int itemPosition = getAdapterPosition();
            itemPosition = (selectedCategory != -1 && query.equals("")) ? filteredItems.get(getAdapterPosition()).getListIndex() : itemPosition;
            // Search hits take precedence. Their list index was set by filter, or by
            // refreshFilteredItems when a category is active.
            itemPosition = (!query.equals("")) ? searchResults.get(getAdapterPosition()).getListIndex() : itemPosition;
            listener.onItemClick(itemPosition);

        }

        @Override
        public boolean onLongClick(View view) {
            // Maps the position the same way as onClick. Returning true consumes the long press,
            // so no click is delivered after it.
            int itemPosition = getAdapterPosition();
            itemPosition = (selectedCategory != -1 && query.equals("")) ? filteredItems.get(getAdapterPosition()).getListIndex() : itemPosition;
            itemPosition = (!query.equals("")) ? searchResults.get(getAdapterPosition()).getListIndex() : itemPosition;
            listener.onItemLongClick(itemPosition);
            return true;
        }
    }


    /**
     * Lower-cases the query and matches names by substring. Within a category it searches
     * filteredItems and keeps the list indexes already set there. Otherwise each hit gets its index
     * in items as its list index.
     */
    public void filter(String query) {
        query = query.toLowerCase();
        // An empty query matches every name, but getItemCount then ignores searchResults, so
        // filter("") ends the search and shows the category rows or the full list again.
        this.query = query;
        searchResults.clear();
        int index =0;
        if (selectedCategory != -1) {
            for (TextureDescriptor texture : filteredItems) {
                if (texture.getName().toLowerCase().contains(query)) {
                    searchResults.add(texture);
                }
            }
        } else {
            for (TextureDescriptor texture : items) {
                if (texture.getName().toLowerCase().contains(query)) {
                    texture.setListIndex(index);
                    searchResults.add(texture);
                }
                index++;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds filteredItems but neither notifies the view nor reruns the search, so callers
     * should follow with reloadItems or filter; -1 returns to the full list.
     */
    public void setSelectedCategory(int category) {
        selectedCategory = category;
        refreshFilteredItems();
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * hideMoreIcons and showMoreIcons only change the flag; rows already on screen update when
     * they are next bound.
     */
    public void hideMoreIcons() {
        this.showMoreIcons = false;
    }

    /**
     * Call after items changes so list indexes and filtered rows match the list again.
     */
    public void reloadItems() {
        refreshFilteredItems();
        notifyDataSetChanged();
    }

    public void showMoreIcons() {
        this.showMoreIcons = true;
    }

    /**
     * Every position passed here is an index in the full items list, mapped from category or
     * search rows where needed. renameItem receives mode 0, 1 or 2 depending on the menu entry
     * chosen.
     */
    public interface TextureActionListener {
        void saveAsTexture(int position);
        void goToItem(int position);
        void openSibling(int position);
        void exportItem(int position);
        void renameItem(int position,int mode);
        void deleteTexture(int position);
        void deleteAlias(int position);
        void exportAliasPpt(int position);
        void exportTexturePpt(int position);
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onMenuDismissed();
    }
}
