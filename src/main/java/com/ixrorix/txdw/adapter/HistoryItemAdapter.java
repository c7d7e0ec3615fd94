/*
 * Shows archive history entries, each with its path, an icon for the operation type and an icon
 * for the outcome. A tap passes the ArchiveEntry itself to a HistoryItemClickListener. The adapter
 * keeps its own list, which starts empty, and replaceItems copies each new set of entries into it.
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
import com.ixrorix.txdw.texture.ArchiveEntry;

import java.util.ArrayList;
import java.util.List;

public class HistoryItemAdapter extends RecyclerView.Adapter<HistoryItemAdapter.HistoryItemViewHolder> {

    private List<ArchiveEntry> items;
    private Context context;
    private HistoryItemClickListener listener;

    public interface HistoryItemClickListener {
        void onItemClicked(ArchiveEntry archiveEntry);
    }

    public class HistoryItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView statusView;
        private ImageView typeView;
        private TextView pathView;
        private View containerView;

        public HistoryItemViewHolder(View itemView) {
            super(itemView);
            // The clickable container is looked up with the Material library's R.id.container
            // rather than the app's own ids, so the row layout must use that id.
            containerView = itemView.findViewById(com.google.android.material.R.id.container);
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is taken from the current adapter position at tap time, not
                    // captured at bind, so a row that has moved still reports its own entry.
                    listener.onItemClicked(items.get(getAdapterPosition()));
                }
            });
            statusView = itemView.findViewById(R.id.status);
            typeView = itemView.findViewById(R.id.type);
            pathView = itemView.findViewById(R.id.path);
        }
    }

    public HistoryItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the root layout parameters from the XML, so full
        // width and wrapped height are set explicitly on the next line.
        View layout = LayoutInflater.from(context).inflate(R.layout.historyitem_layout, null);
        layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new HistoryItemViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(HistoryItemViewHolder holder, int position) {
        final ArchiveEntry item = items.get(position);
        holder.pathView.setText(item.getPath());
        final int type = item.getType();
        // 0: deletion, 1: import/export
        switch (type) {
            case 0:
                holder.typeView.setImageResource(R.drawable.ic_delete_sweep_gray_24dp);
                break;
            case 1:
                holder.typeView.setImageResource(R.drawable.ic_import_export_gray_24dp);
        }
        final int status = item.getStatus();
        // 0: succeeded, 1: finished with warnings
        switch (status) {
            case 0:
                holder.statusView.setImageResource(R.drawable.ic_check_circle_green_24dp);
                break;
            case 1:
                holder.statusView.setImageResource(R.drawable.ic_warning_orange_24dp);
        }

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(HistoryItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * leak in; notifyDataSetChanged then rebinds every row, and an empty list clears the display.
     */
    public void replaceItems(List<ArchiveEntry> archiveEntries) {
        items.clear();
        items.addAll(archiveEntries);
        notifyDataSetChanged();
    }
}
