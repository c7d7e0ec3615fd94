/*
 * Shows one texture from a TXD as one tab per available version (DXT, ETC, PVR, XBOX 360) and
 * exports a chosen version as PNG or JPEG. The intent extras give the texture name and the game.
 * For each version they also give a file Uri string or "none", plus an offset and a size.
 * LoadTexturesTask turns each present version into a TextureReader off the UI thread, then builds
 * one MipmapFragment per reader inside a TabPagerAdapter. cacheNames and textureCaches are filled
 * in the same order, so a position in the export dialog selects the matching reader. Background
 * color and save folder are read from, and written back to, shared preferences.
 */
package com.ixrorix.txdw.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.bycrystalizeid.txdindonesia.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.ixrorix.txdw.adapter.TabPagerAdapter;
import com.ixrorix.txdw.dialogs.FolderPickerDialog;
import com.ixrorix.txdw.texture.TextureReader;
import com.ixrorix.txdw.ui.MipmapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextureViewActivity extends BaseActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private ProgressDialog progressDialog;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Position of the current color in the color dialog's list; applyColor keeps it in step with
     * colorValue.
     */
    private int colorIndex = 0;
    /**
     * Background color handed to each MipmapFragment; it stays -1 if the stored color name matches
     * none of applyColor's cases.
     */
    private int colorValue = -1;
    private List<TextureReader> textureCaches = new ArrayList<TextureReader>();
    private Bundle args;
    private TabPagerAdapter pagerAdapter;
    /**
     * Thumbnail size in pixels, set in onCreate and passed to every fragment.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private List<String> cacheNames = new ArrayList<String>();
    private File saveFolder;
    /**
     * Taken from the "texturename" extra; it is both the toolbar title and the base name of
     * exported files.
     */
    private String textureName = "";
    private String format = "";

    /**
     * Canonical paths resolve ".." and links before comparing. The appended separator makes
     * /sdcard/outx/a.png fail for folder /sdcard/out. A path that cannot be resolved counts as
     * outside.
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
     * Saves to saveFolder under textureName, with .png when format is "PNG" and .jpg otherwise, at
     * quality 100. A name resolving outside saveFolder returns false before writing. An existing
     * file is deleted first, and any exception while writing returns false.
     */
    private boolean saveBitmap(Bitmap texture) {
        String extension = "";
        if (this.format.equals("PNG")) {
            extension = ".png";
        }
        else {
            extension = ".jpg";
        }
        File file = new File(this.saveFolder, this.textureName + extension);
        if (!isInsideFolder(this.saveFolder, file)) {
            return false;
        }
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            if (this.format.equals("PNG")) {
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
    }

    /**
     * Maps a color name to its color resource and to its position in the color dialog, which lists
     * White, Gray, Black, Red, Green, Blue, Cyan, Magenta, Yellow; so "Blue" gives index 5. The
     * cases are not in list order, so each index has to be checked against the values array in
     * onOptionsItemSelected. An unknown name leaves both fields unchanged.
     */
    private void applyColor(String color) {
        switch (color) {
            case "White":
                this.colorValue = getResources().getColor(R.color.White);
                this.colorIndex = 0;
                break;
            case "Black":
                this.colorValue = getResources().getColor(R.color.Black);
                this.colorIndex = 2;
                break;
            case "Gray":
                this.colorValue = getResources().getColor(R.color.Gray);
                this.colorIndex = 1;
                break;
            case "Red":
                this.colorValue = getResources().getColor(R.color.Red);
                this.colorIndex = 3;
                break;
            case "Blue":
                this.colorValue = getResources().getColor(R.color.Blue);
                this.colorIndex = 5;
                break;
            case "Green":
                this.colorValue = getResources().getColor(R.color.Green);
                this.colorIndex = 4;
                break;
            case "Cyan":
                this.colorValue = getResources().getColor(R.color.Cyan);
                this.colorIndex = 6;
                break;
            case "Magenta":
                this.colorValue = getResources().getColor(R.color.Magenta);
                this.colorIndex = 7;
                break;
            case "Yellow":
                this.colorValue = getResources().getColor(R.color.Yellow);
                this.colorIndex = 8;
                break;
        }
    }

    /**
     * Stores the absolute path under "savefolder", which resolveSaveFolder reads before the next
     * export.
     */
    public void setSaveFolder(File path) {
        this.saveFolder = path;
        this.prefsEditor = prefs.edit();
        this.prefsEditor.putString("savefolder", this.saveFolder.getAbsolutePath());
        this.prefsEditor.apply();
    }

    // loading textures in background thread
    class LoadTexturesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each version whose path is not "none" adds its label to cacheNames and a TextureReader
         * to textureCaches, always in the order DXT, ETC, PVR, XBOX 360. Offset and size come from
         * that version's extras. For example, with DXT and PVR present the tabs are [DXT, PVR],
         * and export position 1 is the PVR reader.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String dxtFilePath = args.getString("dxtfilepath");
            String etcFilePath = args.getString("etcfilepath");
            String pvrFilePath = args.getString("pvrfilepath");
            String xboxFilePath = args.getString("xboxfilepath");
            String game = args.getString("game");
            // load DXT texture if found
            if (dxtFilePath.equals("none")) {
                // no dxt texture to load...
            }
            else {
                cacheNames.add("DXT");
                Uri dxtFile = Uri.parse(dxtFilePath);
                int dxtOffset = args.getInt("dxtoffset");
                int dxtSize = args.getInt("dxtsize");
                textureCaches.add(new TextureReader(game, "DXT", dxtOffset, dxtSize, dxtFile, getApplicationContext()));
            }
            // load ETC texture if found
            if (etcFilePath.equals("none")) {
                // no etc texture to load...
            }
            else {
                cacheNames.add("ETC");
                Uri etcFile = Uri.parse(etcFilePath);
                int etcOffset = args.getInt("etcoffset");
                int etcSize = args.getInt("etcsize");
                textureCaches.add(new TextureReader(game, "ETC", etcOffset, etcSize, etcFile, getApplicationContext()));
            }
            // load PVR texture if found
            if (pvrFilePath.equals("none")) {
                // no pvr texture to load
            }
            else {
                // load PVR texture to cache
                cacheNames.add("PVR");
                Uri pvrFile = Uri.parse(pvrFilePath);
                int pvrOffset = args.getInt("pvroffset");
                int pvrSize = args.getInt("pvrsize");
                textureCaches.add(new TextureReader(game, "PVR", pvrOffset, pvrSize, pvrFile, getApplicationContext()));
            }
            // load XBOX 360 texture if found
            if (xboxFilePath.equals("none")) {
                // no xbox texture file to load
            }
            else {
                cacheNames.add("XBOX 360");
                Uri xboxFile = Uri.parse(xboxFilePath);
                int xboxOffset = args.getInt("xboxoffset");
                int xboxSize = args.getInt("xboxsize");
                textureCaches.add(new TextureReader(game, "XBOX 360", xboxOffset, xboxSize, xboxFile, getApplicationContext()));
            }
            return null;
        }

        /**
         * Builds one fragment per reader in list order, each given the thumbnail size and the
         * current background color. pagerAdapter is kept because the color menu later passes new
         * colors through it.
         */
        @Override
        protected void onPostExecute(Void param) {
            List<MipmapFragment> fragments = new ArrayList<MipmapFragment>();
            for (TextureReader cache : textureCaches) {
                MipmapFragment mipFragment = new MipmapFragment();
                mipFragment.setTexture(cache);
                mipFragment.setSizes(thumbWidth, thumbHeight);
                mipFragment.setBackgroundColor(colorValue);
                fragments.add(mipFragment);
            }
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
            // With at most four readers, a limit of four pages on each side keeps every page
            // alive.
            viewPager.setOffscreenPageLimit(4);
            tabLayout.setupWithViewPager(viewPager);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }

    }

    /**
     * Color and format are read from preferences before the layout is set, so the fragments built
     * after loading already get the stored background color.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_texture_view);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String chosenColor = this.prefs.getString("color", "White");
        this.format = this.prefs.getString("format", "PNG");
        applyColor(chosenColor);
        setContentView(R.layout.activity_texture_view);
        Toolbar myToolbar = findViewById(R.id.toolbartextureview);
        applyToolbarTheme(myToolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The same extras bundle gives the title here and, later, the per-version keys read by
        // LoadTexturesTask.
        this.args = this.getIntent().getExtras();
        this.textureName = this.args.getString("texturename");
        getSupportActionBar().setTitle(this.textureName);
        this.tabLayout = findViewById(R.id.tablayout);
        applyTabLayoutTheme(tabLayout);
        this.viewPager = findViewById(R.id.viewpager);
        // 140 sp and 280 sp converted to pixels with the display's scaled density; at a scaled
        // density of 2.0 this gives 280 by 560 pixels.
        this.thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 140f, getResources().getDisplayMetrics());
        this.thumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 280f, getResources().getDisplayMetrics());
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(getString(R.string.loading));
        this.progressDialog.setCancelable(false);
        // The spinner cannot be cancelled and is dismissed at the end of
        // LoadTexturesTask.onPostExecute.
        this.progressDialog.show();
        // create asynctask to load textures of selected txd texture
        new LoadTexturesTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.texture_view, menu);
        applyMenuTheme(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // apply selected background color to textures
        if (id == R.id.texturemenu_color) {
            // items and values share positions, so which picks both the label shown and the name
            // stored under "color". colorIndex preselects the current color.
            final String[] items = {getString(R.string.white), getString(R.string.gray), getString(R.string.black), getString(R.string.red),
                    getString(R.string.green), getString(R.string.blue), getString(R.string.cyan), getString(R.string.magenta), getString(R.string.yellow)};
            final String[] values = {"White", "Gray", "Black", "Red", "Green", "Blue", "Cyan", "Magenta", "Yellow"};
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (this, android.R.layout.select_dialog_singlechoice, items);
            dialog.setCancelable(true);
            dialog.setTitle(R.string.selectcolor);
            dialog.setSingleChoiceItems(adapter, colorIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // apply selected color to textures
                    String chosenColor = values[which];
                    // applyColor must run before setBackgroundColor so that the new colorValue is the one
                    // passed on.
                    applyColor(chosenColor);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("color", chosenColor);
                    prefsEditor.apply();
                    // apply selected color through TabPagerAdapter
                    pagerAdapter.setBackgroundColor(colorValue);
                    dialog.cancel();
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
        // The export list is built from cacheNames, so its positions match textureCaches.
        if (id == R.id.texturemenu_export) {
            final String[] items = new String[this.cacheNames.size()];
            this.cacheNames.toArray(items);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setTitle(R.string.selectexportcache);
            dialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int position) {
                    resolveSaveFolder();
                    FolderPickerDialog dlg = new FolderPickerDialog();
                    dlg.setInflater(getLayoutInflater());
                    dlg.setOnFolderSelectedListener(new FolderPickerDialog.FolderSelectedListener() {
                        @Override
                        public void onFolderSelected(File folder) {
                            setSaveFolder(folder);
                            // The bitmap is read when a folder is picked and saved under
                            // textureName. Exporting a second version to the same folder in the
                            // same format therefore replaces the first file.
                            Bitmap texture = textureCaches.get(position).readBitmap();
                            if(saveBitmap(texture)) {
                                Snackbar.make(findViewById(R.id.contenttextureviewroot), getString(R.string.texturesaved), Snackbar.LENGTH_LONG).show();
                            }
                            else {
                                Snackbar.make(findViewById(R.id.contenttextureviewroot), getString(R.string.texturenotsaved), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                    dlg.setCurrentFolder(saveFolder);
                    dlg.show(getSupportFragmentManager(), "dlg1");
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
     * Chooses the folder the picker starts in: the stored "savefolder" path, or the external
     * storage root when nothing is stored or the stored folder no longer exists.
     */
    public void resolveSaveFolder() {
        String defaultDirString = Environment.getExternalStorageDirectory().toString();
        String directoryString = this.prefs.getString("savefolder", defaultDirString);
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
