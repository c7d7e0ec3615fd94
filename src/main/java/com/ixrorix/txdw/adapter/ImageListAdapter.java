/*
 * Shows FileItems as rows in which directories can be opened and image files selected. A tap on a
 * directory sends its path to the ImagePathListener. A tap on a file, or a long press on a
 * directory, flips the selection flag stored in the FileItem itself and redraws the check box and
 * gray overlay. Because selection lives in the items, onBindViewHolder restores it on recycled
 * rows and getItems lets callers read the chosen entries. Thumbnails go through the
 * TxdRequestManager given to the constructor, with a fixed folder image for directories.
 */
package com.ixrorix.txdw.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.glide.TxdRequestManager;
import com.ixrorix.txdw.texture.FileItem;
import com.ixrorix.txdw.texture2.Logger;

import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder> {

    /**
     * The adapter owns this list; replaceItems refills it, and getItems hands it out without
     * copying.
     */
    private List<FileItem> items = new ArrayList<>();
    private ImagePathListener listener;
    private TxdRequestManager imageLoader;

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView thumbView;
        private TextView nameView;
        private CheckBox checkBox;

        ImageViewHolder(View container) {
            super(container);
            thumbView = container.findViewById(R.id.imagetmb);
            nameView = container.findViewById(R.id.imagename);
            checkBox = container.findViewById(R.id.imagecheck);
            View root = container.findViewById(R.id.imagelistroot);
            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // items.get throws when getAdapterPosition is -1 or past the end, for instance during
            // a layout change; the exception is caught and logged instead of ending the app.
            try {
                if (items.get(getAdapterPosition()).isDirectory()) {
                    listener.onPathSelected(items.get(getAdapterPosition()).getPath());
                } else {
                    updateSelection(thumbView, checkBox, toggleSelection(getAdapterPosition()));
                }
            } catch (Exception ex) {
                Logger.log("Wrong image file adapter position");
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press only selects directories; on a file it does nothing, yet returning true
            // consumes the press so no tap follows it.
            if (items.get(getAdapterPosition()).isDirectory()) {
                updateSelection(thumbView, checkBox, toggleSelection(getAdapterPosition()));
            }
            return true;
        }
    }

    private void updateSelection(ImageView image, CheckBox checkBox, boolean selected) {
        if (selected) {
            checkBox.setChecked(true);
            // Selected rows get a nearly opaque (alpha 240 of 255) mid-gray over the thumbnail;
            // deselecting sets a transparent filter color rather than removing the filter.
            image.setColorFilter(Color.argb(240, 127, 127, 127));
        } else {
            checkBox.setChecked(false);
            image.setColorFilter(Color.TRANSPARENT);
        }
    }

    /**
     * Returns the item's new state, true once selected, which updateSelection uses to redraw the
     * row.
     */
    private boolean toggleSelection(int position) {
        if (items.get(position).isSelected()) {
            items.get(position).deselect();
            return false;
        } else {
            items.get(position).select();
            return true;
        }
    }

    public interface ImagePathListener {
        void onPathSelected(String path);
    }

    public ImageListAdapter(TxdRequestManager loader) {
        this.imageLoader = loader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ImagePathListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        FileItem item = items.get(position);
        holder.nameView.setText(item.getName());
        if (item.isDirectory()) {
            imageLoader.load(R.mipmap.file_folder).optionalCenterCrop().into(holder.thumbView);
        } else {
            imageLoader.load(item.getImageSource()).optionalCenterCrop().into(holder.thumbView);
        }
        // The check box and overlay are set from the item on every bind, because a recycled holder
        // still shows the previous row's state.
        updateSelection(holder.thumbView, holder.checkBox, item.isSelected());
    }

    public void replaceItems(List<FileItem> fileItems) {
        items.clear();
        items.addAll(fileItems);
        notifyDataSetChanged();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_list, parent, false);
        return new ImageViewHolder(view);
    }

    public List<FileItem> getItems() {
        return items;
    }

    /**
     * Deselects all items only when every one is selected; otherwise it selects all, and
     * directories are counted too. Example: 3 of 5 selected selects all 5; 5 of 5 clears them all;
     * an empty list counts 0, which equals its size 0, and nothing changes.
     */
    public void toggleSelectAll() {
        int counter = 0;
        for (FileItem item : items) {
            if (item.isSelected()) {
                counter++;
            }
        }
        if (counter == items.size()) {
            for (FileItem item : items) {
                item.deselect();
            }
        } else {
            for (FileItem item : items) {
                item.select();
            }
        }

        notifyDataSetChanged();
    }
}
