/*
 * Opens one TXD through FilePickerActivity, reads it with TxdReader and lists its texture names in
 * a spinner. Either the selected texture or every texture can be written to a folder chosen in
 * FolderPickerDialog; each export runs in an AsyncTask while a non-cancelable progress dialog is
 * shown. The folder is stored under the "savefolder" preference that MultipleTXDExport uses too,
 * and the image format comes from the "format" preference read in onCreate. The export buttons
 * become usable only after a TXD has loaded, because both tasks read the txd field.
 */
package com.ixrorix.txdw.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.dialogs.FolderPickerDialog;
import com.ixrorix.txdw.texture.TxdReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TXDExtractorActivity extends BaseActivity
{
    private TextView txdNameText;
    private TextView textureCountText;
    private TextView statusText;
    private Spinner textureSpinner;
    private ProgressDialog progressDialog;
    private Button exportAllButton;
    private Button exportTextureButton;

    SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Read once in onCreate; "PNG" gives PNG files and any other value gives JPEG.
     */
    private String format = "";
    private TxdReader txd;
    private File outputFolder;
    /**
     * Set by the spinner listener and copied into each ExtractTextureTask when it is created.
     */
    private int selectedIndex = 0;
    /**
     * Makes the two export buttons become enabled on the first successful load only.
     */
    private boolean firstLoad = true;

    /**
     * Writes one texture: the index is fixed in the constructor, so changing the spinner while the
     * task runs does not change which texture is saved.
     */
    class ExtractTextureTask extends AsyncTask<Void, Void, Void>
    {
        private int textureIndex = 0;
        private boolean saved = false;
        private String textureName = "";

        public ExtractTextureTask(int textureIndex)
        {
            this.textureIndex = textureIndex;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The bitmap is recycled right after it is saved, since it is not used again.
            Bitmap bmp = txd.readBitmap(textureIndex);
            textureName = txd.getName(textureIndex);
            saved = saveTexture(bmp, textureName);
            bmp.recycle();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog.dismiss();
                    // Reports the outcome of saveTexture together with the texture name, for
                    // example the saved message followed by "(wall)" for a texture named wall.
                    if (saved)
                        statusText.setText(getString(R.string.texturesaved) + " (" + textureName + ")");
                    else
                        statusText.setText(getString(R.string.texturenotsaved) + " (" + textureName + ")");
                }
            });
        }
    }

    /**
     * Exports every texture through TxdReader.exportTextures, which returns the count reported to
     * the user.
     */
    class ExportAllTask extends AsyncTask<Void, Void, Void>
    {
        private int exportedCount = 0;

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Uses the format and output folder as they are when the task runs; setOutputFolder
            // has already been called by then.
            exportedCount = txd.exportTextures(format, outputFolder, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog.dismiss();
                    showMessage(getString(R.string.exported) + " " + String.valueOf(exportedCount));
                }
            });
        }
    }

    private boolean saveTexture(Bitmap bmp, String filename)
    {
        // Chooses the extension and, further down, the codec from the same format check, so a
        // "PNG" setting gives name.png with PNG data and anything else gives name.jpg with JPEG
        // data.
        String ext = format.equals("PNG") ? ".png" : ".jpg";
        File file = new File(outputFolder, filename + ext);

        // Texture names come from the TXD file; a name such as "../x" with folder /sdcard/out
        // resolves to /sdcard/x, fails this check and nothing is written.
        if (!isInsideFolder(outputFolder, file))
            return false;

        // An existing file with the same name is removed first, so the export replaces it.
        if (file.exists())
            file.delete();

        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(file);

            // Quality 100 is passed for both; PNG is lossless and does not use the quality value.
            if (format.equals("PNG"))
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            else
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();

            return true;
        } catch (Exception ex)
        {
            // Any failure while opening or writing is reported as false, which shows the not-saved
            // status.
            return false;
        } finally
        {
            // Closes the file also when writing threw; a second close does nothing.
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                } catch (IOException ex)
                {
                }
            }
        }

    }

    private boolean isInsideFolder(File folder, File file)
    {
        try
        {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so a base of /sdcard/out does not accept
            // /sdcard/out2/a.png; canonical paths resolve any ".." first.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex)
        {
            // A path that cannot be canonicalized is treated as outside the folder.
            return false;
        }
    }

    public void setOutputFolder(File dir)
    {
        outputFolder = dir;
        editor = prefs.edit();
        // Same preference key as MultipleTXDExport, so the folder picked on either screen becomes
        // the default on both.
        editor.putString("savefolder", outputFolder.getAbsolutePath());
        editor.apply();
    }

    public void showMessage(String msg)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so the OK button is the only way to close it.
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(msg);
        alertBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 comes from the open button; a cancelled pick keeps the TXD already
        // loaded.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
        {
            // load the selected TXD and list its textures
            data.getStringExtra("WORKING_PATH");
            txdNameText.setText(data.getStringExtra("name0"));
            // Only the first entry, file0 and name0, is read, because the picker was opened for a
            // single selection.
            txd = new TxdReader(Uri.parse(data.getStringExtra("file0")), data.getStringExtra("name0"));
            int textureCount = txd.getTextureCount();
            textureCountText.setText(getString(R.string.textures) + " " + String.valueOf(textureCount));
            // Called after the texture count is read and before the names are listed.
            txd.loadAlphaFlags();

            String[] textureNames = txd.getNames();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, textureNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // A new adapter and listener replace the previous TXD's list each time a file is
            // loaded.
            textureSpinner.setAdapter(adapter);
            AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    selectedIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            };
            textureSpinner.setOnItemSelectedListener(onItemSelectedListener);

            // Enabling the buttons only once is enough, because they are never disabled again.
            if (firstLoad)
            {
                exportAllButton.setEnabled(true);
                exportTextureButton.setEnabled(true);
                firstLoad = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_txdextractor);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to PNG when the preference is unset.
        format = prefs.getString("format", "PNG");

        setContentView(R.layout.activity_txdextractor);
        Toolbar toolbarView = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbarView);
        setSupportActionBar(toolbarView);
        toolbarView.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        txdNameText = findViewById(R.id.txdname);
        textureCountText = findViewById(R.id.txdtexcount);
        statusText = findViewById(R.id.txdstatus);
        textureSpinner = findViewById(R.id.txdspinner);
        Button openButton = findViewById(R.id.opentxd);
        exportAllButton = findViewById(R.id.exportall);
        exportTextureButton = findViewById(R.id.exporttexture);

        // setup button listeners
        exportTextureButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Re-reads the saved folder so the dialog opens at it, or at the storage root if
                // it no longer exists.
                loadOutputFolder();
                FolderPickerDialog dialog = new FolderPickerDialog();
                dialog.setInflater(getLayoutInflater());
                dialog.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener()
                {
                    @Override
                    public void onFolderSelected(File folder)
                    {
                        // The chosen folder is stored before the task starts, because saveTexture
                        // reads outputFolder.
                        setOutputFolder(folder);
                        progressDialog = new ProgressDialog(TXDExtractorActivity.this);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // The progress dialog is dismissed in the task's onPostExecute.
                        new ExtractTextureTask(selectedIndex).execute();
                    }
                });
                dialog.setCurrentFolder(outputFolder);
                dialog.show(getSupportFragmentManager(), "dlg2");
            }
        });

        exportAllButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Same sequence as the single export, except that ExportAllTask writes every
                // texture.
                loadOutputFolder();
                FolderPickerDialog dialog = new FolderPickerDialog();
                dialog.setInflater(getLayoutInflater());
                dialog.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener()
                {
                    @Override
                    public void onFolderSelected(File folder)
                    {
                        setOutputFolder(folder);
                        progressDialog = new ProgressDialog(TXDExtractorActivity.this);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.processing));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        new ExportAllTask().execute();
                    }
                });
                dialog.setCurrentFolder(outputFolder);
                dialog.show(getSupportFragmentManager(), "dlg2");
            }
        });

        openButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(TXDExtractorActivity.this, FilePickerActivity.class);
                intent.putExtra("EXTENSION_KEY", "txd");
                intent.putExtra("ACCESSTYPE_KEY", "FILE");
                // Single selection, unlike MultipleTXDExport, which passes true.
                intent.putExtra("SELECTION_KEY", false);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public void loadOutputFolder()
    {
        // Same fallback as MultipleTXDExport.loadSaveFolder: an unset preference or a folder that
        // no longer exists gives the external storage root, but no label is updated here.
        String defaultFolderStr = Environment.getExternalStorageDirectory().toString();
        String workFolderStr = prefs.getString("savefolder", defaultFolderStr);
        try
        {
            outputFolder = new File(workFolderStr);
        } catch (Exception ex)
        {
            outputFolder = Environment.getExternalStorageDirectory();
        }

        if (!outputFolder.exists())
        {
            outputFolder = Environment.getExternalStorageDirectory();
        }
    }
}
