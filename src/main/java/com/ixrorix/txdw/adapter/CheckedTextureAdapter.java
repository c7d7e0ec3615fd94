/*
 * Lists DffCheckItem results in a RecyclerView, one row per item with its name and a found column.
 * onBindViewHolder picks the found text and color from the item's status: 1 shows the found path
 * in green, 2 shows the found path in orange, and 0 shows the not-found string in red. Both text
 * views are selectable so their text can be copied.
 */
package com.ixrorix.txdw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.DffCheckItem;

import java.util.List;

public class CheckedTextureAdapter extends RecyclerView.Adapter<CheckedTextureAdapter.CheckedTextureViewHolder> {

    /**
     * Held by reference, not copied; changes to the caller's list show only after the adapter is
     * notified.
     */
    private List<DffCheckItem> items;
    private LayoutInflater inflater;
    private Context context;

    public class CheckedTextureViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView foundView;

        CheckedTextureViewHolder(View container) {
            super(container);
            nameView = container.findViewById(R.id.dffname);
            foundView = container.findViewById(R.id.found);
            foundView.setTextIsSelectable(true);
            nameView.setTextIsSelectable(true);
        }

    }

    public CheckedTextureAdapter(Context context, List<DffCheckItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CheckedTextureViewHolder holder, int position) {
        DffCheckItem item = items.get(position);
        holder.nameView.setText(item.getName());
        int status = item.getStatus();

        // A status outside 0, 1 and 2 matches no case, so a recycled row keeps the text and color
        // of whichever item it showed last.
        switch (status) {
            case 1:
                holder.foundView.setText(item.getFoundPath());
                holder.foundView.setTextColor(context.getResources().getColor(R.color.Green));
                break;
            case 2:
                holder.foundView.setText(item.getFoundPath());
                holder.foundView.setTextColor(context.getResources().getColor(R.color.Orange));
                break;
            case 0:
                holder.foundView.setText(context.getString(R.string.dffnotfound));
                holder.foundView.setTextColor(context.getResources().getColor(R.color.Red));
        }
    }

    @Override
    public CheckedTextureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.checkedtexture_list, parent, false);
        return new CheckedTextureViewHolder(view);
    }

}
