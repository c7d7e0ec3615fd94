/*
 * Shows one history entry in a dialog: its path, type and status strings, and a list of
 * per-texture results. setEntry needs to be called before showing, since onCreateDialog reads the
 * entry without a check.
 */
package com.ixrorix.txdw.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.HistoryTextureAdapter;
import com.ixrorix.txdw.texture.ArchiveEntry;

/**
 * One history entry: its path, type, status and the result of each texture.
 */
public class HistoryDetailsDialog extends DialogFragment {
    private ArchiveEntry entry;

    public void setEntry(ArchiveEntry entry) {
        this.entry = entry;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.history_details_dialog, null);
        ((TextView) view.findViewById(R.id.path)).setText(entry.getPath());
        // type 0 delete, 1 import; status 0 ok, 1 warnings
        ((TextView) view.findViewById(R.id.type)).setText(entry.getType() == 0 ? R.string.channeldelete : R.string.channelimport);
        ((TextView) view.findViewById(R.id.status)).setText(entry.getStatus() == 0 ? R.string.ok : R.string.warning);
        // The type and status checks above test only for 0, so any other type shows as import and
        // any nonzero status as a warning. The adapter also receives the type.
        HistoryTextureAdapter adapter = new HistoryTextureAdapter(requireContext(), entry.getType());
        RecyclerView results = view.findViewById(R.id.results);
        results.setLayoutManager(new LinearLayoutManager(requireContext()));
        results.setAdapter(adapter);
        // Results are handed over after the adapter is attached, replacing whatever it held.
        adapter.replaceItems(entry.getResults());
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
