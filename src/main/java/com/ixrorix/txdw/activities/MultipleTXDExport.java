/*
 * Collects several TXD files and a destination folder, then hands the export to TXDExportService
 * instead of doing the work itself. onActivityResult fills the parallel uri and name lists from
 * FilePickerActivity's numbered extras, and startExport packs them into string arrays for the
 * service. The save folder is kept in the "savefolder" preference, which TXDExtractorActivity also
 * reads and writes. The screen never decides on its own whether an export is running: it asks the
 * service in onCreate and flips its layouts only when the service broadcasts a status code.
 */
package com.ixrorix.txdw.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.dialogs.FolderPickerDialog;
import com.ixrorix.txdw.services.TXDExportService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultipleTXDExport extends BaseActivity {

    private TextView txdSummaryText;
    private TextView folderText;
    private LinearLayout runningLayout;
    private LinearLayout stoppedLayout;
    private CheckBox subfoldersCheckBox;
    private SharedPreferences prefs;

    /**
     * Stays null only until loadSaveFolder runs in onCreate; startExport and openFolderPicker
     * dereference it after that.
     */
    private File saveFolder = null;
    /**
     * Parallel to selectedNames: index i in both lists describes the same file, as built in
     * onActivityResult, and the service receives them paired the same way.
     */
    private List<Uri> selectedUris = new ArrayList<>();
    private List<String> selectedNames = new ArrayList<>();

    /**
     * Kept in a field so onDestroy can unregister the same instance registered in onCreate.
     */
    private BroadcastReceiver statusReceiver;

    /* Displays currently selected TXD files */
    private void showSelectedFiles(List<Uri> uris, List<String> names) {
        // The given lists are stored as they are, not copied, and a later pick replaces them
        // rather than adding to them.
        this.selectedUris = uris;
        this.selectedNames = names;
        // Names are joined with a trailing space, so ["a.txd", "b.txd"] shows as "a.txd b.txd ";
        // an empty list clears the text.
        String txdText = "";
        for (String name : names) {
            txdText = txdText + name + " ";
        }
        txdSummaryText.setText(txdText);
    }

    /* Opens a TXD picker for user to select files */
    private void openTxdPicker() {
        Intent intent = new Intent(this, FilePickerActivity.class);
        // Multi-selection is requested here, while TXDExtractorActivity passes false for the same
        // key.
        intent.putExtra("EXTENSION_KEY", "txd");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", true);
        // Request code 1 is the only code onActivityResult accepts, so the two must change
        // together.
        startActivityForResult(intent, 1);
    }

    /* Opens the save folder picker */
    private void openFolderPicker() {
        // Re-reads the preference first, so the dialog opens at the stored folder, or at the
        // storage root if that folder has gone.
        loadSaveFolder();
        FolderPickerDialog dialog = new FolderPickerDialog();
        dialog.setInflater(getLayoutInflater());
        dialog.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener() {
            @Override
            public void onFolderSelected(File folder) {
                setSaveFolder(folder);
            }
        });
        dialog.setCurrentFolder(saveFolder);
        dialog.show(getSupportFragmentManager(), "dlg2");
    }

    /* Starts the export service with the selected files */
    private void startExport() {
        if (selectedUris.size() > 0) {
            // convert uris to strings for the intent

            List<String> uris_string = new ArrayList<>();
            for (Uri uri : selectedUris) {
                uris_string.add(uri.toString());
            }
            // Both arrays come from lists with matching order, so names_string[i] still belongs to
            // uris_strings[i].
            String[] names_string = selectedNames.toArray(new String[0]);
            String[] uris_strings = uris_string.toArray(new String[0]);

            // Safe to dereference here because onCreate always runs loadSaveFolder before any
            // button can be pressed.
            String path = saveFolder.getAbsolutePath();
            Intent intent = new Intent(this, TXDExportService.class);
            intent.setAction("com.ixrorix.txdw.action.EXPORT");
            intent.putExtra("names", names_string);
            intent.putExtra("uris", uris_strings);
            intent.putExtra("savepath", path);
            intent.putExtra("subfolders", subfoldersCheckBox.isChecked());
            // From API 26 a service has to be started with startForegroundService, and the service
            // must then call startForeground; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            // An empty selection sends nothing to the service and shows a dialog instead.
            showNoFileError();
        }
    }

    /* No files selected */
    private void showNoFileError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setCancelable(false);
        builder.setMessage(R.string.nofileselected);
        // The dialog is not cancelable, so this empty listener's button is the only way to close
        // it.
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /* On folder selection */
    public void setSaveFolder(File dir) {
        this.saveFolder = dir;
        // apply() writes the preference asynchronously; the field and the label are updated at
        // once regardless.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("savefolder", saveFolder.getAbsolutePath());
        editor.apply();
        folderText.setText(saveFolder.getAbsolutePath());
    }

    /* Display data according to the running state */
    public void showRunningState(boolean isStopped) {
        // The flag means stopped: true hides the running layout and shows the stopped one, so
        // callers pass the opposite of "running".
        if (isStopped) {
            runningLayout.setVisibility(View.GONE);
            stoppedLayout.setVisibility(View.VISIBLE);
        } else {
            runningLayout.setVisibility(View.VISIBLE);
            stoppedLayout.setVisibility(View.GONE);
        }

    }

    /* Receives the selected TXD files */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or any other request code, leaves the previous selection untouched.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            // get uri and path and put into lists
            List<Uri> uris = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Reads file0/name0, file1/name1 and so on, stopping at the first index where either
            // extra is missing; with extras file0, name0 and file1 only, one file is taken.
            for (int i = 0; ; i++) {
                String path = data.getStringExtra("file" + String.valueOf(i));
                String name = data.getStringExtra("name" + String.valueOf(i));
                if ((path != null) && (name != null)) {
                    Uri uri = Uri.parse(path);
                    uris.add(uri);
                    names.add(name);
                } else {
                    break;
                }
            }
            // put into memory
            showSelectedFiles(uris, names);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_multiple_txdexport);
        // Must be set before loadSaveFolder, which reads the preference, and before setSaveFolder
        // can be reached from the dialog.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_multiple_txdexport);

        Toolbar toolbarView = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbarView);
        setSupportActionBar(toolbarView);
        toolbarView.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Views are looked up before loadSaveFolder, which writes to folderText.
        folderText = findViewById(R.id.foldertext);
        txdSummaryText = findViewById(R.id.txdtext);
        runningLayout = findViewById(R.id.runningstate);
        stoppedLayout = findViewById(R.id.stoppedstate);
        subfoldersCheckBox = findViewById(R.id.subfolders);
        // Starts in the stopped state until the service answers the status request sent at the end
        // of onCreate.
        runningLayout.setVisibility(View.GONE);
        stoppedLayout.setVisibility(View.VISIBLE);

        final Button selectTxdButton = findViewById(R.id.selecttxdbutton);
        final Button selectFolderButton = findViewById(R.id.selectfolderbutton);
        final Button performButton = findViewById(R.id.performbutton);
        final Button cancelButton = findViewById(R.id.cancelbutton);

        // setup button listeners
        selectTxdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTxdPicker();
            }
        });
        selectFolderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFolderPicker();
            }
        });
        performButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startExport();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelExport();
            }
        });

        // Ensures saveFolder is non-null before the export or folder buttons can use it.
        loadSaveFolder();

        // On service status change
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service sends 100 while an export runs and 200 when none does;
                // showRunningState(false) shows the running layout, so 100 shows it and 200 the
                // stopped one. A missing extra reads as 0 and, like any other value, changes nothing.
                int status = intent.getIntExtra("PARAM_STATUS", 0);
                if (status == 100) {
                    showRunningState(false);
                } else if (status == 200) {
                    showRunningState(true);
                }
            }
        };

        // Register broadcast
        IntentFilter statusIntentFilter = new IntentFilter(
                "com.ixrorix.txdw.multiexport");
        // Registered before the status request goes out, so the service's reply cannot arrive with
        // no receiver listening.
        registerReceiver(statusReceiver, statusIntentFilter);

        // Send it a status request
        Intent statusIntent = new Intent(this, TXDExportService.class);
        // The service is expected to answer with a status broadcast, which sets the correct layout
        // when the screen reopens during an export.
        statusIntent.setAction("com.ixrorix.txdw.action.STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(statusIntent);
        } else {
            startService(statusIntent);
        }

    }

    @Override
    protected void onDestroy() {
        // Balances the registerReceiver call in onCreate.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
        super.onDestroy();
    }

    /* Export cancelation */
    public void cancelExport() {
        // Only asks the service to cancel; the layout switches back when the service broadcasts
        // status 200.
        Intent intent = new Intent(this, TXDExportService.class);
        intent.setAction("com.ixrorix.txdw.action.CANCEL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /* Loads application's working folder */
    public void loadSaveFolder() {
        // Falls back to the external storage root when the preference is unset or names a folder
        // that no longer exists, and shows the result in folderText.
        String defaultFolderStr = Environment.getExternalStorageDirectory().toString();
        String workFolderStr = prefs.getString("savefolder", defaultFolderStr);
        try {
            saveFolder = new File(workFolderStr);
        } catch (Exception ex) {
            saveFolder = Environment.getExternalStorageDirectory();
        }

        // A stored path that was deleted after being chosen is replaced here, but the preference
        // keeps the old value until setSaveFolder runs.
        if (!saveFolder.exists()) {
            saveFolder = Environment.getExternalStorageDirectory();
        }

        folderText.setText(saveFolder.getAbsolutePath());
    }
}
