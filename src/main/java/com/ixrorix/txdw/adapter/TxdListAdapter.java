/*
 * Binds each PreviewItem to a row, showing an error image instead of the thumbnail for hidden
 * items, and wires the row's more icon to a popup menu. The export entry calls TxdMenuListener
 * with the position captured at bind time, not one read when the entry is chosen. The list passed
 * in is kept by reference and read on every bind.
 */
package com.ixrorix.txdw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.PreviewItem;

import java.util.List;

/**
 * Lists PreviewItem entries with a thumbnail, name, size, compression, format and alpha label. Each
 * row has a popup menu whose only handled action is export.
 */
public class TxdListAdapter extends RecyclerView.Adapter<TxdListAdapter.TxdViewHolder> {
    private List<PreviewItem> items;
    private LayoutInflater inflater;
    /**
     * Set through setListener; it must be set before export is chosen, since the menu handler
     * calls it without a check.
     */
    private TxdMenuListener listener;

    private Context context;

    public TxdListAdapter(Context context, List<PreviewItem> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    public void setListener(TxdMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(final TxdViewHolder holder, final int position) {
        PreviewItem previewItem = items.get(position);
        // Hidden items never have their thumbnail read; they show the error drawable instead.
        if (previewItem.isHidden()) {
            holder.iconView.setImageResource(R.drawable.ic_image_error);
        } else {
            holder.iconView.setImageBitmap(previewItem.getThumbnail());
        }

        holder.nameView.setText(previewItem.getName());
        // Built as width "x" height, e.g. 256 and 128 give "256x128".
        holder.sizeView.setText(previewItem.getWidth() + "x" + previewItem.getHeight());
        holder.compressionView.setText(previewItem.getCompression());
        holder.formatView.setText(previewItem.getRasterFormat());

        // hasAlpha() picks the alpha label for this row.
        if (previewItem.hasAlpha()) {
            holder.alphaView.setText("With alpha");
        } else {
            holder.alphaView.setText("Without alpha");
        }

        // A new click listener is attached on every bind, replacing the one a recycled holder had,
        // so the menu acts on the position bound last.
        holder.moreIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(context, holder.moreIconView);
                menu.inflate(R.menu.txd_item_menu);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only txd_export is handled; any other entry of the menu makes no call,
                        // and false is returned either way.
                        switch (item.getItemId()) {
                            case R.id.txd_export:
                                listener.exportItem(position);
                                break;
                        }
                        return false;
                    }
                });
                menu.show();
            }
        });
    }

    @Override
    public TxdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.txdtexture_list, parent, false);
        return new TxdViewHolder(view);
    }

    /**
     * Looks up the row's seven views once when the holder is created, so binding only sets their
     * content.
     */
    public class TxdViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private ImageView moreIconView;
        private TextView nameView;
        private TextView sizeView;
        private TextView compressionView;
        private TextView formatView;
        private TextView alphaView;

        TxdViewHolder(View rootView) {
            super(rootView);
            iconView = rootView.findViewById(R.id.txdimage);
            moreIconView = rootView.findViewById(R.id.moretxdicon);
            nameView = rootView.findViewById(R.id.txdname);
            sizeView = rootView.findViewById(R.id.txdsize);
            compressionView = rootView.findViewById(R.id.txdcompression);
            formatView = rootView.findViewById(R.id.txdformat);
            alphaView = rootView.findViewById(R.id.txdalpha);
        }
    }

    /**
     * exportItem receives the row's adapter position as it was when the row was last bound.
     */
    public interface TxdMenuListener {
        void exportItem(int position);
    }
}
