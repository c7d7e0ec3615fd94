/*
 * Shows the texture names stored in a chosen DFF model and lets the user rename them in place. A
 * file arrives in one of two ways: through the custom OPEN action with a data URI, or through
 * FilePickerActivity. Either way, LoadTask parses it off the UI thread into the shared loader and
 * entries fields, then rebuilds the list adapter. A rename request from a row reaches
 * onRenameRequested, whose dialog validates the new name and starts RenameTask, which writes the
 * change and reparses the file. A spinner must be stored in progressDialog before either task
 * starts, because each task dismisses whatever that field holds when it finishes.
 */
package com.ixrorix.txdw.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.ixrorix.txdw.adapter.DffTextureAdapter;
import com.ixrorix.txdw.texture.TextureItem;
import com.ixrorix.txdw.texture.TxdFile;
import com.ixrorix.txdw.texture2.UriPathResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DFFViewActivity extends BaseActivity implements DffTextureAdapter.DffRenameListener
{
    /**
     * Parsed file; replaced by a fresh instance after every load and every rename, and its item
     * list is what entries refers to.
     */
    private TxdFile loader;
    private Uri fileUri;

    private boolean loaded;

    /**
     * Stays true until the first load finishes; while it is true, backing out of the picker closes
     * this activity and the rename warning is still pending.
     */
    private boolean showWarning = true;

    private RecyclerView recyclerView;
    private DffTextureAdapter adapter;

    /**
     * Texture rows in sorted order; positions handed to the rename callback index into this list
     * and into the loader's items.
     */
    private List<TextureItem> entries = new ArrayList<>();

    /**
     * Holds the spinner shown most recently; LoadTask and RenameTask dismiss whatever this field
     * holds when they finish.
     */
    private ProgressDialog progressDialog;

    private void openFilePicker()
    {
        // Asks the picker for a single dff file without select-all; the answer returns to
        // onActivityResult under request code 1.
        Intent intent = new Intent(this, FilePickerActivity.class);
        intent.putExtra("EXTENSION_KEY", "dff");
        intent.putExtra("ACCESSTYPE_KEY", "FILE");
        intent.putExtra("SELECTION_KEY", false);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRenameRequested(int position)
    {
        // Инфлейшн кастомного layout
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.rename_dialog, null);

        TextInputLayout inputLayout = dialogLayout.findViewById(R.id.layouteditname);
        final TextInputEditText editText = dialogLayout.findViewById(R.id.editname);
        // The current name is prefilled before the watcher is attached, so this initial text
        // triggers no validation.
        editText.setText(entries.get(position).getName());
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Live validation runs the same checks, in the same order, as the OK button, but
                // it only sets or clears the error and never saves anything.
                String text = editText.getText().toString();

                Iterator<TextureItem> entriesIt = entries.iterator();
                while (entriesIt.hasNext())
                {
                    TextureItem entry = entriesIt.next();
                    // Every entry is compared, including the one being renamed, so keeping the
                    // current name is reported as already in use.
                    if (entry.getName().equals(text))
                    {
                        inputLayout.setError(getString(R.string.nameinuse));
                        return;
                    }
                }

                if (text.equals(""))
                {
                    inputLayout.setError(getString(R.string.emptystring));
                    return;
                }

                try
                {
                    // Length is counted in Windows-1251 bytes, not characters, and must equal the
                    // entry's stored size exactly: with a size of 8, wheel_01 passes, while wheel
                    // (5 bytes) shows the length error naming 8.
                    if (text.getBytes("Windows-1251").length != entries.get(position).getSize())
                    {
                        inputLayout.setError(getString(R.string.invalidnamelength) + " "
                                + String.valueOf(entries.get(position).getSize()) + " " + getString(R.string.symbols));
                        return;
                    }
                }
                catch (Exception ex)
                {
                    // An encoding failure is shown as an invalid name instead of being thrown.
                    inputLayout.setError(getString(R.string.invalidname));
                    return;
                }

                // The error is cleared only when the duplicate, empty and length checks all pass.
                inputLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        inputLayout.setHint(getString(R.string.entername));

        // Создание дилога
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        // These empty handlers only make the buttons exist; the real click listeners are attached
        // after show() below.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        });
        builder.setTitle(getString(R.string.rename));

        // Показ диалога
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Buttons can be fetched only after show(). Replacing their click listener this way keeps
        // the dialog open when validation fails, which a builder listener would not do because the
        // dialog dismisses itself.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The checks are repeated because OK can be pressed without any edit, for example
                // with the unchanged name, which the watcher never saw.
                String text = editText.getText().toString();
                Iterator<TextureItem> entriesIt = entries.iterator();
                while (entriesIt.hasNext())
                {
                    TextureItem entry = entriesIt.next();
                    if (entry.getName().equals(text))
                    {
                        inputLayout.setError(getString(R.string.nameinuse));
                        return;
                    }
                }

                if (text.equals(""))
                {
                    inputLayout.setError(getString(R.string.emptystring));
                    return;
                }

                try
                {
                    if (text.getBytes("Windows-1251").length != entries.get(position).getSize())
                    {
                        inputLayout.setError(getString(R.string.invalidnamelength) + " "
                                + String.valueOf(entries.get(position).getSize()) + " " + getString(R.string.symbols));
                        return;
                    }
                }
                catch (Exception ex)
                {
                    inputLayout.setError(getString(R.string.invalidname));
                    return;
                }

                // The spinner goes into the field before the task starts, so RenameTask's
                // completion can dismiss it.
                progressDialog = new ProgressDialog(DFFViewActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.processing));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The task receives the row position and the validated text, and it changes
                // entries and loader off the UI thread.
                new RenameTask(position, text).execute();

                dialog.dismiss();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            // On cancel, the activity closes only if nothing has been loaded yet; once a file is
            // shown, backing out of the picker keeps it on screen.
            if (resultCode == Activity.RESULT_OK)
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The picker returns the first selected file's URI string and display name in the
                // file0 and name0 extras.
                fileUri = Uri.parse(data.getStringExtra("file0"));
                String fileName = data.getStringExtra("name0");
                getSupportActionBar().setTitle(fileName);
                new LoadTask().execute();
            }
            else
            if (showWarning)
                finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_dffview);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_dffview);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        recyclerView = findViewById(R.id.dfftexturelist);

        // A launch with the custom OPEN action and a data URI loads that file directly; any other
        // launch, including OPEN without data, shows the picker first.
        if (getIntent().getAction() != null)
        {
            if (getIntent().getAction().equals("com.ixrorix.txdw.action.OPEN") && getIntent().getData() != null)
            {
                progressDialog = new ProgressDialog(DFFViewActivity.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();

                fileUri = getIntent().getData();
                getSupportActionBar().setTitle(UriPathResolver.getFileName(fileUri));
                new LoadTask().execute();
            }
            else
                openFilePicker();
        }
        else
            openFilePicker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dff_menu, menu);
        applyMenuTheme(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The folder item reopens the picker: a successful pick replaces the current file, while a
        // cancel keeps it because showWarning is false by then.
        if (item.getItemId() == R.id.dffmenu_folder)
            openFilePicker();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shown once, by LoadTask, after the first load completes.
     */
    public void showRenameWarning()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setCancelable(false);
        builder.setMessage(R.string.dffrenamewarning);
        builder.setNegativeButton(R.string.gotit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Applies one rename on a background thread, then reparses the file so the list shows what the
     * file now contains.
     */
    class RenameTask extends AsyncTask<Void, Void, Void>
    {
        private int index;
        private String newName;

        public RenameTask(int index, String newName)
        {
            this.index = index;
            this.newName = newName;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // The in-memory row is updated first, then the loader applies the same name at the
            // same index.
            entries.get(index).setName(newName);
            loader.renameItem(index, newName);
            // A new loader is built from the same URI and re-sorted, so the renamed item can end
            // up at a different position; entries is switched to the new list.
            loader = new TxdFile(fileUri, getApplicationContext());
            loader.sortItems();
            entries = loader.getItems();
            loaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // onPostExecute already runs on the UI thread, so this Runnable runs straight away.
            // The adapter is rebuilt because entries now refers to a different list object.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter = new DffTextureAdapter(getApplicationContext(), entries);
                    recyclerView.setLayoutManager(new LinearLayoutManager(DFFViewActivity.this));
                    recyclerView.setAdapter(adapter);
                    adapter.setListener(DFFViewActivity.this);
                    progressDialog.dismiss();

                    Snackbar.make(findViewById(R.id.contentdffviewroot), getString(R.string.succrenamed), Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Parses the file at fileUri in the background; fileUri must be assigned before execute() is
     * called.
     */
    class LoadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            loader = new TxdFile(fileUri, getApplicationContext());
            // Items are sorted before entries is taken, so list positions match the loader's item
            // order that renameItem indexes.
            loader.sortItems();
            entries = loader.getItems();
            loaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter = new DffTextureAdapter(getApplicationContext(), entries);
                    recyclerView.setLayoutManager(new LinearLayoutManager(DFFViewActivity.this));
                    recyclerView.setAdapter(adapter);
                    adapter.setListener(DFFViewActivity.this);
                    progressDialog.dismiss();

                    // Clearing showWarning here means later loads skip the warning, and a later
                    // picker cancel no longer finishes the activity.
                    if (showWarning)
                    {
                        showRenameWarning();
                        showWarning = false;
                    }
                }
            });
        }
    }
}
