/*
 * Shows each TextureItem's name with a rename button; a tap on the button reports the row's
 * position to the DffRenameListener set through setListener. The adapter only reads the list it
 * was given, so the listener must change the item and notify the adapter before a new name
 * appears.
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
import com.ixrorix.txdw.texture.TextureItem;

import java.util.List;

public class DffTextureAdapter extends RecyclerView.Adapter<DffTextureAdapter.DffTextureViewHolder> {

    private List<TextureItem> items;
    private LayoutInflater inflater;
    private DffRenameListener listener;

    public class DffTextureViewHolder extends RecyclerView.ViewHolder {

        private ImageView renameButton;
        private TextView nameView;

        DffTextureViewHolder(View container) {
            super(container);
            renameButton = container.findViewById(R.id.dfftexturerename);
            nameView = container.findViewById(R.id.dfftexturename);
        }

    }

    public DffTextureAdapter(Context context, List<TextureItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Must be called before any rename button can be tapped, because the click handler calls the
     * listener without a null check.
     */
    public void setListener(DffRenameListener listener) {
        this.listener = listener;
    }

    public interface DffRenameListener {
        void onRenameRequested(int position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DffTextureViewHolder holder, final int position) {
        TextureItem item = items.get(position);
        holder.nameView.setText(item.getName());
        // A fresh click listener replaces the one from the holder's previous binding. It captures
        // the position given at bind time, so inserts or removals need a notify call to rebind the
        // rows before positions are right again.
        holder.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRenameRequested(position);
            }
        });
    }

    @Override
    public DffTextureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.dfftexture_list, parent, false);
        return new DffTextureViewHolder(view);
    }

}
