/*
 * Lets the user walk the folder tree and confirm one folder. onCreateDialog uses the inflater, the
 * starting folder and the listener directly, so setInflater, setCurrentFolder and
 * setOnFolderSelectedListener need to run before the dialog is shown. After that, showFolder is
 * the one place currentFolder changes: it updates the path label and refills the adapter, and row
 * taps call it with the chosen child or the parent.
 */
package com.ixrorix.txdw.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bycrystalizeid.txdindonesia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses folders from the one given to setCurrentFolder: a tap on a row opens that subfolder,
 * "..", the first row below the root, opens the parent. OK hands the folder shown to the listener.
 */
public class FolderPickerDialog extends DialogFragment {

    public interface FolderSelectedListener {
        void onFolderSelected(File folder);
    }

    private LayoutInflater inflater;
    private FolderSelectedListener listener;
    private File currentFolder;
    private TextView pathText;
    private ArrayAdapter<String> folderAdapter;

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setOnFolderSelectedListener(FolderSelectedListener listener) {
        this.listener = listener;
    }

    public void setCurrentFolder(File folder) {
        this.currentFolder = folder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folderpicker_dialog, null);
        pathText = view.findViewById(R.id.folderpath);
        ListView folderList = view.findViewById(R.id.folderlist);
        folderAdapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1);
        folderList.setAdapter(folderAdapter);
        folderList.setOnItemClickListener((parent, row, position, id) -> {
            String name = folderAdapter.getItem(position);
            // ".." only appears when the shown folder has a parent, so getParentFile here is not
            // null.
            showFolder(name.equals("..") ? currentFolder.getParentFile() : new File(currentFolder, name));
        });
        showFolder(currentFolder);
        // OK reports whatever folder is shown at the moment of the click; Cancel just dismisses.
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onFolderSelected(currentFolder))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        pathText.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        // listFiles returns null for an unreadable folder, which then shows only the ".." row, if
        // any.
        File[] folders = folder.listFiles(File::isDirectory);
        if (folders != null) {
            for (File child : folders) {
                names.add(child.getName());
            }
        }
        // Sorting before inserting ".." keeps it on top: folders b and A list as "..", "A", "b".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        if (folder.getParentFile() != null) {
            names.add(0, "..");
        }
        folderAdapter.clear();
        folderAdapter.addAll(names);
    }
}
