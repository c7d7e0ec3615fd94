/*
 * Lists FileEntry items with an icon and a name, and reports a tapped row's position to the
 * FileSelectListener. Each holder registers itself once, at creation, as the click listener of its
 * root view. It reads the adapter position at tap time, so the reported index follows the current
 * layout rather than the layout at bind time.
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
import com.ixrorix.txdw.texture.FileEntry;

import java.util.List;

public class FileChooserAdapter extends RecyclerView.Adapter<FileChooserAdapter.FileViewHolder> {

    private List<FileEntry> items;
    private LayoutInflater inflater;
    private FileSelectListener listener;

    public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private TextView nameView;
        private View rootView;

        FileViewHolder(View container) {
            super(container);
            iconView = container.findViewById(R.id.fileicon);
            nameView = container.findViewById(R.id.filename);
            rootView = container.findViewById(R.id.fileroot);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out again, and that value is passed to the listener as is;
            // setListener must have been called first.
            listener.onFileSelected(getAdapterPosition());
        }

    }

    public FileChooserAdapter(Context context, List<FileEntry> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    public interface FileSelectListener {
        void onFileSelected(int position);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FileEntry item = items.get(position);
        // The row icon comes from the entry as a drawable resource id.
        holder.iconView.setImageResource(item.getIconResource());
        holder.nameView.setText(item.getName());
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.choosefile_list, parent, false);
        return new FileViewHolder(view);
    }

}
