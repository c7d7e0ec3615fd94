/*
 * Lets the user browse external storage and pick a file whose last dot-separated name part equals
 * the requested extension, then returns its path to the caller. onCreate reads the extension from
 * the launching intent, restores the last used folder from preferences, and hands the entries list
 * to FileChooserAdapter. Taps come back through onFileSelected. Because the adapter holds the same
 * list, loadFiles refills it in place and reloadList then notifies the adapter. Picking a file
 * stores the current folder for next time and finishes with the path in the WORKING_PATH extra.
 */
package com.ixrorix.txdw.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.adapter.FileChooserAdapter;
import com.ixrorix.txdw.texture.FileEntry;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChooseArchiveActivity extends BaseActivity implements FileChooserAdapter.FileSelectListener{
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    RecyclerView archiveList;
    FileChooserAdapter adapter;
    /**
     * If the intent has extras but no FILE_KEY, this becomes null, and no file matches because
     * equals(null) is false.
     */
    String extension="txd";
    /**
     * The adapter keeps this exact list, so it must be cleared and refilled rather than
     * reassigned.
     */
    List<FileEntry> entries = new ArrayList<FileEntry>();
    File currentDir = Environment.getExternalStorageDirectory();
    /**
     * The caller receives the chosen path as the WORKING_PATH extra with RESULT_OK.
     */
    private void returnResult(String result)
    {
        Intent intent = new Intent();
        intent.putExtra("WORKING_PATH", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rebuilds entries for currentDir in a fixed order: an optional up entry, then folders, then
     * matching files. Folders and files are each sorted by name, ignoring case.
     */
    private void loadFiles() {
        // The error dialog's OK button closes the activity, but the method carries on building the
        // list meanwhile.
        if (!isExternalStorageMounted()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setMessage(R.string.err_readexternaklstorage)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChooseArchiveActivity.this.finish();
                        }
                    })
                    .create()
                    .show();
        }
        entries.clear();
        File[] files = currentDir.listFiles();
        ArrayList<String> fileslist = new ArrayList<>();
        // listFiles() returns null when the directory cannot be read
        if (isExternalStorageMounted() && files != null) {
            for (File file : files) {
                fileslist.add(file.getName());
            }
        }
        // The nested loops below walk this sorted name list and pick the matching File for each
        // name, so entries follow the sorted order; for example "b.txd" and "A.txd" come out as
        // A.txd, then b.txd.
        Collections.sort(fileslist, String.CASE_INSENSITIVE_ORDER);
        // The up entry appears everywhere except the storage root. Its type 3 makes onFileSelected
        // move to the parent folder.
        if (!currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString())) {

            entries.add(new FileEntry(getString(R.string.up),currentDir.getAbsolutePath().toString(),R.mipmap.choosefile_up,3));

        }
        for (String curFile : fileslist) {
            for (File file : files) {
                if (file.isDirectory() && file.getName().equals(curFile)) {
                    entries.add(new FileEntry(curFile, file.getAbsolutePath().toString(), R.mipmap.choosefile_folder, 2));
                }
            }
        }
        for (String curFile : fileslist) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Splits on a literal dot and compares the last part exactly, so the match is
                    // case-sensitive: "map.TXD" does not match "txd". A name with no dot is
                    // compared whole.
                    String[] stringSplit = file.getName().split("\\.");
                    if (stringSplit[stringSplit.length - 1].equals(extension) ) {
                        if (file.getName().equals(curFile)) {

                            entries.add(new FileEntry(curFile, file.getAbsolutePath().toString(),R.mipmap.choosefile_txt,1));

                        }
                    }
                }
            }
        }
    }
    /**
     * Must follow every change to currentDir so the adapter shows the new folder.
     */
    private void reloadList()
    {
        loadFiles();
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onFileSelected(int position) {
        entries.get(position).getName();
        // 1 = matching file, 2 = folder, 3 = parent folder
        switch (entries.get(position).getType())
        {
            // Saves the folder the file sits in under "choosearchive", so onCreate reopens it on
            // the next launch.
            case 1:
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("choosearchive", currentDir.getAbsolutePath());
                editor.apply();
                returnResult(entries.get(position).getPath());
                break;
            case 2:
                currentDir = new File(entries.get(position).getPath());
                reloadList();
                break;
            case 3:
                currentDir = currentDir.getParentFile();
                reloadList();
                break;
        }
    }

    /**
     * Back at the storage root closes the chooser; anywhere deeper it moves up one folder, like
     * the up entry.
     */
    @Override
    public void onBackPressed(){
        if(currentDir.getAbsolutePath().toString().equals(Environment.getExternalStorageDirectory().toString()))
        {
            finish();
        }
        else
        {
            currentDir = currentDir.getParentFile();
            reloadList();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_choose_archive);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_choose_archive);
        Toolbar toolbar = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
        // The intent's FILE_KEY extra overrides the default extension.
        Bundle b = this.getIntent().getExtras();
         if (b != null) {
             extension = b.getString("FILE_KEY");
         }
        archiveList =  findViewById(R.id.listarchives);
        adapter = new FileChooserAdapter(ChooseArchiveActivity.this, entries);
        archiveList.setAdapter(adapter);
        adapter.setListener(this);
        // The last used folder falls back to the storage root when it was never saved or no longer
        // exists.
        String path = preferences.getString("choosearchive", Environment.getExternalStorageDirectory().toString());

        try {
            currentDir = new File(path);
        }catch (Exception ex)
        {
            currentDir = Environment.getExternalStorageDirectory();
        }
        if(!currentDir.exists())
        {
            currentDir = Environment.getExternalStorageDirectory();
        }
        loadFiles();
        showTip(2);
    }
    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Tip 2 selects the second raw text and key; any other value uses tip1. A tip keeps appearing
     * until the user ticks the checkbox and then presses OK, which saves its key as true.
     */
    public void showTip(int

tip) {
        int tipset=R.raw.tip1;
        String tipPass="tip1";
        switch (tip) {
            case 2:
                tipset=R.raw.tip2;
                tipPass="tip2";
                break;
        }
        boolean tippass = preferences.getBoolean(tipPass, false);
        if(!tippass) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.tip_dialog, null);
            TextView tiptext = view.findViewById(R.id.tiptext);
            final CheckBox checkBox = view.findViewById(R.id.tippass);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.advice));
            // tipPass is reassigned above, so the inner listener needs this separate unchanging
            // copy to capture.
            String finalTipPass = tipPass;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    if (checkBox.isChecked()) {
                        editor = preferences.edit();
                        editor.putBoolean(finalTipPass, true);
                        editor.apply();
                    }
                    dialog.dismiss();
                }
            });

            Dialog dialog = builder.create();
            // Reads the whole tip text into a buffer sized by available(); any failure shows an
            // error line in the dialog instead.
            try {
                InputStream in = getResources().openRawResource(tipset);
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                String filecontent = new String(buffer);
                tiptext.setText(filecontent);
            } catch (Exception e) {
                tiptext.setText("Error: can't show advice.");

            }
            dialog.show();
        }
    }
}
