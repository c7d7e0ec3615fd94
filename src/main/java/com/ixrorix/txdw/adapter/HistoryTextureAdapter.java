/*
 * Lists DeleteResult rows, each with a name, a status icon and an error line, for either a
 * deletion run (mode 0) or another kind of run. Status 0 shows a green icon and hides the error
 * line. Statuses 1 to 6 show a red error icon and a message chosen by the code. replaceItems
 * copies new results into the adapter's own list and rebinds every row.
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
import com.ixrorix.txdw.texture.DeleteResult;

import java.util.ArrayList;
import java.util.List;

public class HistoryTextureAdapter extends RecyclerView.Adapter<HistoryTextureAdapter.HistoryTextureViewHolder> {

    private List<DeleteResult> items;
    private Context context;
    /**
     * Fixed at construction; it only decides which green icon a successful row gets.
     */
    private int mode;

    public HistoryTextureAdapter(Context context, int mode) {
        this.context = context;
        this.items = new ArrayList<>();
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryTextureViewHolder holder, int position) {
        DeleteResult item = items.get(position);
        holder.nameView.setText(item.getName());
        int status = item.getStatus();
        // Error codes map to strings as follows: 1 to errordeletingtexturedata, 2 to
        // errordeletingtexturethumbnail, 3 to errordeletingtexture, 5 to errormemory, and both 4
        // and 6 to errorwhileprocessingtexture. Any other code matches no case, so a recycled row
        // keeps its previous icon, message and visibility.
        switch (status) {
            case 0:
                // Mode 0 is a deletion, so a successful entry was removed
                if (mode == 0) {
                    holder.statusView.setImageResource(R.drawable.ic_remove_circle_green_24dp);
                } else {
                    holder.statusView.setImageResource(R.drawable.ic_check_circle_green_24dp);
                }
                // GONE rather than INVISIBLE, so a successful row collapses to the height of its
                // name; every error case makes the line visible again, because holders are reused.
                holder.errorView.setVisibility(View.GONE);
                break;
            case 3:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errordeletingtexture));
                break;
            case 5:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errormemory));
                break;
            case 4:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errorwhileprocessingtexture));
                break;
            case 6:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errorwhileprocessingtexture));
                break;
            case 2:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errordeletingtexturethumbnail));
                break;
            case 1:
                holder.statusView.setImageResource(R.drawable.ic_error_red_24dp);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setText(context.getString(R.string.errordeletingtexturedata));
        }

    }

    /**
     * Clears and refills the adapter's own list, so the caller keeps its list; an empty input
     * shows no rows.
     */
    public void replaceItems(List<DeleteResult> deleteResults) {
        items.clear();
        items.addAll(deleteResults);
        notifyDataSetChanged();
    }

    @Override
    public HistoryTextureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A null parent drops the XML root layout parameters, which is why width and height are
        // set on the next line.
        View layout = LayoutInflater.from(context).inflate(R.layout.historytexture_layout, null);
        layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new HistoryTextureViewHolder(layout);
    }

    public class HistoryTextureViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView, errorView;
        private ImageView statusView;

        public HistoryTextureViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            errorView = itemView.findViewById(R.id.error);
            statusView = itemView.findViewById(R.id.status);
        }
    }
}
