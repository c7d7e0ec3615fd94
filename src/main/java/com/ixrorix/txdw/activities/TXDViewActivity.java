/*
 * Lists the textures of a TXD file and exports them as PNG or JPEG images. A file arrives in one
 * of two ways: through an intent with the com.ixrorix.txdw.action.OPEN action and a data Uri, or
 * from FilePickerActivity via onActivityResult. Both paths show a loading spinner and run
 * LoadTxdTask, which builds the TxdReader and entry list off the UI thread and then binds them to
 * a TxdListAdapter. Exporting one row (exportItem, called by the adapter) or every texture
 * (ExportTask) first goes through FolderPickerDialog. The picked folder is stored under the
 * "savefolder" preference, where resolveSaveFolder finds it next time. Both exports use the
 * txdFile and txdEntries left by the last load.
 */
package com.ixrorix.txdw.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.snackbar.Snackbar;
import com.ixrorix.txdw.adapter.TxdListAdapter;
import com.ixrorix.txdw.dialogs.FolderPickerDialog;
import com.ixrorix.txdw.texture.TxdReader;
import com.ixrorix.txdw.texture.PreviewItem;
import com.ixrorix.txdw.texture2.Logger;
import com.ixrorix.txdw.texture2.UriPathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXDViewActivity extends BaseActivity implements TxdListAdapter.TxdMenuListener {
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    private Uri fileUri;
    private String fileName;
    private TxdListAdapter adapter;
    private SharedPreferences.Editor prefsEditor;
    private TxdReader txdFile;
    private RecyclerView txdList;
    /**
     * Stays true until a file has started loading; onActivityResult uses it to close the activity
     * only when the very first file pick is cancelled.
     */
    private boolean firstRun = true;
    private List<PreviewItem> txdEntries = new ArrayList<PreviewItem>();
    private File saveFolder;
    /**
     * Export format read once in onCreate from the "format" preference; "PNG" selects PNG, and any
     * other value selects JPEG.
     */
    private String format = "";

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the check.
     * The separator is appended so that a sibling folder sharing a prefix fails: for folder
     * /sdcard/out, the path /sdcard/output/a.png does not start with "/sdcard/out/". If either
     * path cannot be resolved, the file counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the bitmap to saveFolder as name plus .png or .jpg, at quality 100, and reports
     * success. A name such as "../x" resolves outside saveFolder and returns false before anything
     * is written. An existing file of that name is deleted first, and any exception while writing
     * yields false instead of propagating.
     */
    private boolean saveBitmap(Bitmap texture, String name) {
        String extension = "";
        if (format.equals("PNG")) {
            extension = ".png";
        }
        else {
            extension = ".jpg";
        }
        File file = new File(this.saveFolder, name + extension);
        if (!isInsideFolder(this.saveFolder, file)) {
            return false;
        }
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (format.equals("PNG")) {
                texture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            else {
                texture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // Closes the file also when writing threw; a second close does nothing.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    // exporting all textures inside TXD
    private void exportAll() {
        // resolveSaveFolder runs first so the picker opens at the remembered folder, or at the
        // external storage root when that folder is gone. The spinner shown after a pick cannot be
        // cancelled and is dismissed only by ExportTask.onPostExecute.
        resolveSaveFolder();
        FolderPickerDialog dlg = new FolderPickerDialog();
        dlg.setInflater(this.getLayoutInflater());
        dlg.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener() {
            @Override
            public void onFolderSelected(File folder) {
                // remember selected path as save directory
                setSaveFolder(folder);
                progressDialog = new ProgressDialog(TXDViewActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // creating asynctask to process bitmap export action
                new ExportTask().execute();
            }
        });
        dlg.setCurrentFolder(this.saveFolder);
        dlg.show(getSupportFragmentManager(), "dlg2");
    }

    /**
     * Request code 1 is the one onActivityResult checks; the picked file's Uri string and name are
     * read back from the "file0" and "name0" extras.
     */
    private void openFilePicker() {
        Intent intent = new Intent(TXDViewActivity.this, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "txd");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", false);
        startActivityForResult(intent, 1);
    }

    /**
     * Stores the absolute path under "savefolder", the key resolveSaveFolder reads; apply() writes
     * the preference without blocking the caller.
     */
    public void setSaveFolder(File path) {
        this.saveFolder = path;
        prefsEditor = prefs.edit();
        prefsEditor.putString("savefolder", this.saveFolder.getAbsolutePath());
        prefsEditor.apply();
    }

    /**
     * Called by TxdListAdapter for one row; position indexes txdEntries, not the reader, and the
     * entry's texture index is what readBitmap and getName receive.
     */
    @Override
    public void exportItem(final int position) {
        resolveSaveFolder();
        FolderPickerDialog dlg = new FolderPickerDialog();
        dlg.setInflater(this.getLayoutInflater());
        dlg.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener() {
            @Override
            public void onFolderSelected(File folder) {
                // set preserved folder to selected path by user
                setSaveFolder(folder);
                // The bitmap is recycled right after saving, whether or not the save worked, so it
                // must not be used past this point.
                // The row's own texture: the list leaves out textures TxdReader can't read.
                int index = txdEntries.get(position).getTextureIndex();
                Bitmap texture = txdFile.readBitmap(index);
                String name = txdFile.getName(index);
                // The file is named after the texture's own name in the TXD, and saveBitmap adds
                // the extension.
                boolean saveSuccess = saveBitmap(texture, name);
                texture.recycle();
                if (saveSuccess) {
                    Snackbar.make(findViewById(R.id.contenttxdviewroot), getString(R.string.texturesaved), Snackbar.LENGTH_LONG).show();
                }
                else {
                    Snackbar.make(findViewById(R.id.contenttxdviewroot), getString(R.string.texturenotsaved), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        dlg.setCurrentFolder(this.saveFolder);
        dlg.show(getSupportFragmentManager(), "dlg2");
    }

    /**
     * Handles only request code 1. On success, "file0" is parsed into the Uri and "name0" becomes
     * both the title and the name given to TxdReader. Clearing firstRun means a later cancelled
     * pick from the menu keeps the open file instead of closing the screen.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                this.progressDialog = new ProgressDialog(TXDViewActivity.this);
                this.progressDialog.setIndeterminate(false);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setMessage(getString(R.string.loading));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
                fileUri = Uri.parse(data.getStringExtra("file0"));
                this.fileName = data.getStringExtra("name0");
                getSupportActionBar().setTitle(this.fileName);
                this.firstRun = false;
                // create asynctask to load TXD file
                new LoadTxdTask().execute();
            }
            else {
                // if user canceled texture selection, close this activity
                if (firstRun) {
                    this.finish();
                }
            }
        }
    }

    // loading data in background thread
    class LoadTxdTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the UI thread and replaces txdFile and txdEntries with the new file's reader
         * and texture list; the screen does not change until onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Logger.log("Loading txd file");
            txdFile = new TxdReader(fileUri, fileName);
            txdEntries = txdFile.loadTextureInfos();
            Logger.log("Finishing loading txd file");
            return null;
        }

        /**
         * A fresh adapter is built on each load, so picking another file replaces the whole list.
         * Setting the listener routes row actions to exportItem. The spinner is dismissed last, so
         * it stays up until the list is bound.
         */
        @Override
        protected void onPostExecute(Void param) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter = new TxdListAdapter(TXDViewActivity.this, txdEntries);
                    txdList.setLayoutManager(new LinearLayoutManager(TXDViewActivity.this));
                    txdList.setAdapter(adapter);
                    adapter.setListener(TXDViewActivity.this);
                    progressDialog.dismiss();
                }
            });
        }

    }

    // exporting textures inside TXD file to specified folder
    class ExportTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work has finished.
         */
        private int exportedCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // The count returned by TxdReader is what the snackbar reports; format and saveFolder
            // are whatever the activity holds when this runs.
            this.exportedCount = txdFile.exportTextures(format, saveFolder, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Snackbar.make(findViewById(R.id.contenttxdviewroot), getString(R.string.exported) + " " + String.valueOf(exportedCount), Snackbar.LENGTH_LONG).show();
                }
            });
        }

    }

    /**
     * format is read only here, so a format preference changed elsewhere reaches this screen only
     * after it is created again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_txdview);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.format = prefs.getString("format", "PNG");
        setContentView(R.layout.activity_txdview);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        applyToolbarTheme(myToolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.txdList = findViewById(R.id.txdlist);
        // check if the activity is started by intent handler
        if (getIntent().getAction() != null && getIntent().getAction().equals("com.ixrorix.txdw.action.OPEN") && getIntent().getData() != null) {
            // Reached only when the intent carries the OPEN action and a data Uri; the name then
            // comes from UriPathResolver instead of a picker extra.
            this.fileUri = getIntent().getData();
            this.progressDialog = new ProgressDialog(TXDViewActivity.this);
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(getString(R.string.loading));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.fileUri = getIntent().getData();
            this.fileName = UriPathResolver.getFileName(this.fileUri);
            getSupportActionBar().setTitle(UriPathResolver.getFileName(this.fileUri));
            this.firstRun = false;
            // create asynctask to load TXD file
            new LoadTxdTask().execute();
        }
        else {
            // Any other start opens the picker at once; cancelling it then closes the activity
            // because firstRun is still true.
            openFilePicker();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.txd_menu, menu);
        applyMenuTheme(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The folder item reopens the picker for another TXD. The export item first asks for
     * confirmation, and only a yes reaches exportAll. The return value always comes from super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.txdmenu_folder) {
            openFilePicker();
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.txdemenu_export) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(R.string.questexportall);
            dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exportAll();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.create().show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the folder the picker starts in. That is the stored "savefolder" path, or the
     * external storage root when none is stored or the stored path no longer exists, for example
     * after that folder was deleted.
     */
    public void resolveSaveFolder() {
        String defaultDirString = Environment.getExternalStorageDirectory().toString();
        String directoryString = prefs.getString("savefolder", defaultDirString);
        try {
            this.saveFolder = new File(directoryString);
        }
        catch (Exception e) {
            this.saveFolder = Environment.getExternalStorageDirectory();
        }
        if (!this.saveFolder.exists()) {
            this.saveFolder = Environment.getExternalStorageDirectory();
        }
    }
}
