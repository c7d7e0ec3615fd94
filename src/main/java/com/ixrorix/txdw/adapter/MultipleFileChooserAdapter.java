/*
 * Shows TextureInfo entries in a RecyclerView, each row with an icon, a label and a checkbox, and
 * keeps each item's selected flag in step with its checkbox. Ticks are written straight into the
 * TextureInfo objects of the list passed to the constructor. A click anywhere on the row root is
 * reported to a FileSelectListener by adapter position.
 */
package com.ixrorix.txdw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.TextureInfo;

import java.util.List;

/**
 * Rows come from the list reference given to the constructor, read on every bind, so callers that
 * change that list must notify the adapter themselves.
 */
public class MultipleFileChooserAdapter extends RecyclerView.Adapter<MultipleFileChooserAdapter.FileViewHolder> {
    private List<TextureInfo> items;
    private LayoutInflater inflater;
    /**
     * Set through setListener; it must be set before a row root is clicked, because onClick calls
     * it without a check.
     */
    private FileSelectListener listener;
    public interface FileSelectListener{
        void onItemClick(int position);
    }
    public MultipleFileChooserAdapter(Context context, List<TextureInfo> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, final int position) {
        TextureInfo textureInfo = items.get(position);
        // getIconResource() is used here as a drawable resource id.
        holder.iconView.setImageResource(textureInfo.getIconResource());
        holder.nameView.setText(textureInfo.getLabel());
        // Both branches are needed because holders are recycled: a row reused from a selected item
        // would otherwise keep its tick.
        if (textureInfo.isSelected()) {
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }
        // Only a type of 1 shows the checkbox. INVISIBLE keeps its space in the layout, so names
        // stay aligned either way.
        if (textureInfo.getType()==1) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }else{
            holder.checkBox.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.choosemultiple_list,parent, false);
        return new FileViewHolder(view);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;
        private CheckBox checkBox;
        private View rootView;
        FileViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.fileicon);
            nameView = itemView.findViewById(R.id.filename);
            checkBox = itemView.findViewById(R.id.filecheck);
            // Writes the box's new state into the item at the holder's current adapter position,
            // so the selection survives scrolling and rebinding.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.get(FileViewHolder.this.getAdapterPosition()).setSelected(checkBox.isChecked());
                }
            });
            // Clicks on the row root go to the listener, while a tap on the checkbox itself only
            // toggles the item's selection.
            rootView = itemView.findViewById(R.id.fileroot);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(getAdapterPosition());
        }
    }
}
