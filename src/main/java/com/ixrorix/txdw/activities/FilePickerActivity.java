/*
 * Lets the user browse device storage and returns the chosen files to the calling activity as a
 * result intent. The caller's extras set the extension filter, the access type and whether
 * select-all is offered. onCreate passes these to a FileChooserAdapter, which does the listing and
 * calls back here through ChooserCallback to sync the storage item, toggle the spinner, show
 * errors or ask for SD card folder access. The drawer switches between internal and external
 * roots. The select button turns the adapter's selection into the result; for the CACHE access
 * type it first asks for a cache mode, unless isNotMenuSelected is true.
 */
package com.ixrorix.txdw.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.navigation.NavigationView;
import com.ixrorix.txdw.texture.TextureSource;
import com.ixrorix.txdw.texture2.FileChooserAdapter;
import com.ixrorix.txdw.texture2.Logger;

import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, FileChooserAdapter.ChooserCallback, View.OnClickListener
{
    /**
     * Filled from the adapter in onCreate; its size decides whether the external storage item
     * stays visible.
     */
    List<TextureSource> storageRoots = new ArrayList<>();

    private ProgressDialog progressDialog;

    RecyclerView fileList;
    FileChooserAdapter fileBrowser;

    Menu navMenu;

    Button cancelButton;
    Button selectButton;

    /**
     * Cache mode sent with CACHE selections, either SA or VC, taken from the dialog's radio group.
     */
    private String cacheMode = "SA";
    private String extension = "FILE";
    /**
     * Empty unless the caller supplies ACCESSTYPE_KEY; only the value CACHE changes how selection
     * and the adapter behave.
     */
    private String accessType = "";
    private boolean allowSelectAll = false;
    private boolean cacheAccess = false;

    @Override
    public void onStorageSwitched(FileChooserAdapter.StorageType storageType)
    {
        // Keeps the drawer's checked item in step when the adapter switches storage on its own.
        switch (storageType)
        {
            case Internal:
                navMenu.findItem(R.id.nav_internal).setChecked(true);
                break;

            case External:
                navMenu.findItem(R.id.nav_external).setChecked(true);
                break;
        }
    }

    @Override
    public void setLoading(boolean loading)
    {
        // Лоадинг не показываем в случае закрытого активити
        if (isFinishing())
            return;

        // A true call stores and shows a new spinner in the field, and a false call dismisses
        // whichever spinner the field holds; any exception from either path is logged and
        // swallowed.
        try
        {
            if (loading)
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            else
                progressDialog.dismiss();
        }
        catch (Exception ex)
        {
            Logger.logException(ex);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Choosing a storage item retargets the adapter, and the drawer closes either way.
        if (id == R.id.nav_internal)
            fileBrowser.setStorageType(FileChooserAdapter.StorageType.Internal);
        if (id == R.id.nav_external)
            fileBrowser.setStorageType(FileChooserAdapter.StorageType.External);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void showMessage(String text)
    {
        // Plain error dialog, used both by the adapter and by the select button when nothing is
        // chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setCancelable(false);
        builder.setMessage(text);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void showTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onLoadError()
    {
        // Built inside runOnUiThread so the dialog is created on the UI thread whichever thread
        // reports the error. Confirming it finishes without setResult, so the caller receives a
        // cancel.
        runOnUiThread(() ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.iocriticalerror));
            builder.setNegativeButton(R.string.ok, (dialogInterface, i) ->
            {
                dialogInterface.dismiss();
                finish();
            });
            builder.create().show();
        });
    }

    @Override
    public void onPermissionDenied()
    {
        // Запрос доступа к SD карте через выбор папки (SAF)

        // Инфлейтим кастомную вьюшку
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.sd_operate_dialog, null);

        // Создание дилога
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.sdaccessrequest));
        builder.setMessage(R.string.sdhint);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Opens the system folder picker; its answer returns to onActivityResult under
                // request code 42.
                Intent pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(pickerIntent, 42);
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The request code is not checked. On success, the granted tree URI and the whole intent
        // go to the adapter. On cancel, the adapter drops its document state and falls back to
        // internal storage, and the drawer item is checked to match.
        if (resultCode == Activity.RESULT_OK)
        {
            Uri treeUri = intent.getData();
            fileBrowser.onTreeResult(treeUri, intent);
        }
        else
        {
            fileBrowser.resetDocument();
            fileBrowser.setStorageType(FileChooserAdapter.StorageType.Internal);
            navMenu.findItem(R.id.nav_internal).setChecked(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the picker only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.filepickerselect:
                // With nothing selected, the user sees an error and stays in the picker.
                if (fileBrowser.hasSelection())
                {
                    if (accessType.equals("CACHE"))
                    {
                        // When isNotMenuSelected is true, the selection returns with the string
                        // null and false; otherwise the dialog below asks for a cache mode first.
                        if (fileBrowser.isNotMenuSelected())
                        {
                            Intent intent = fileBrowser.buildSelectionIntent("null", false);
                            // If the adapter returns a null intent, the picker stays open and sets
                            // no result.
                            if (intent != null)
                            {
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                        else
                        {
                            // Reset before each dialog so an earlier choice does not carry over
                            // when the user confirms without touching the radio group.
                            cacheMode = "SA";

                            LayoutInflater inflater = getLayoutInflater();
                            View dialogLayout = inflater.inflate(R.layout.choosecache_dialog, null);

                            RadioGroup radioGroup = dialogLayout.findViewById(R.id.cachegroup);
                            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
                                {
                                    switch (checkedId)
                                    {
                                        case R.id.cache_sa:
                                            cacheMode = "SA";
                                            break;
                                        case R.id.cache_vc:
                                            cacheMode = "VC";
                                            break;
                                    }
                                }
                            });

                            // Создание дилога
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setView(dialogLayout);
                            builder.setTitle(R.string.selectgameforcache);
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();

                                    // The chosen mode is sent with the flag set to true. The
                                    // dialog cannot be cancelled and has only an OK button, so
                                    // confirming is the only way out of it.
                                    Intent intent = fileBrowser.buildSelectionIntent(cacheMode, true);
                                    if (intent != null)
                                    {
                                        setResult(Activity.RESULT_OK, intent);
                                        finish();
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }
                    else
                    {
                        // Access types other than CACHE always return the selection with the
                        // string null and false.
                        Intent intent = fileBrowser.buildSelectionIntent("null", false);
                        if (intent != null)
                        {
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
                else
                    showMessage(getString(R.string.nofileselected));
                break;

            case R.id.filepickercancel:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_activity_file_picker);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_file_picker);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        applyToolbarTheme(toolbar);
        setSupportActionBar(toolbar);

        cancelButton = findViewById(R.id.filepickercancel);
        selectButton = findViewById(R.id.filepickerselect);
        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState matches the
        // icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

        fileList = findViewById(R.id.filepickerlist);

        Bundle extras = getIntent().getExtras();
        // Extras override the field defaults; with no extras, extension stays FILE, access type
        // stays empty and select-all stays off.
        if (extras != null)
        {
            extension = extras.getString("EXTENSION_KEY");
            accessType = extras.getString("ACCESSTYPE_KEY");
            allowSelectAll = extras.getBoolean("SELECTION_KEY");
        }

        if (accessType.equals("CACHE"))
            cacheAccess = true;

        // The adapter is built in write mode with the caller's filter, and loadRoots must run
        // before getRoots is read. Fewer than two roots hides the external drawer item.
        fileBrowser = new FileChooserAdapter(extension, "write", cacheAccess, allowSelectAll, this);
        fileList.setAdapter(fileBrowser);
        fileBrowser.setListener(this);
        fileBrowser.loadRoots();
        storageRoots = fileBrowser.getRoots();

        // Скрываем пункт внешнего хранилища, если его нет
        if (storageRoots.size() < 2)
            navMenu.findItem(R.id.nav_external).setVisible(false);

        navMenu.findItem(R.id.nav_internal).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_picker, menu);
        applyMenuTheme(menu);

        MenuItem toggleAll = menu.findItem(R.id.filepicker_selectall);
        // The select-all item is made visible here only when the caller allowed it.
        if (allowSelectAll)
            toggleAll.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up moves to the parent folder, home reloads the listing and select-all toggles the
        // adapter's selection; each goes straight to the adapter.
        if (item.getItemId() == R.id.filepicker_up)
            fileBrowser.goUp();

        if (item.getItemId() == R.id.filepicker_home)
            fileBrowser.reload();

        if (item.getItemId() == R.id.filepicker_selectall)
            fileBrowser.toggleSelectAll();

        return super.onOptionsItemSelected(item);
    }
}
