/*
 * Lists folders and selectable text files from device storage in a RecyclerView, and turns the
 * user's checked choice into a result Intent. Three browsing modes share the adapter, picked from
 * storageType and apiLevel. Internal storage and older-SDK external storage walk java.io.File
 * folders held in internalDir and externalDir, while newer external storage walks a DocumentFile
 * tree granted through onTreeResult. Every navigation step updates the matching cursor and starts
 * a LoadFilesTask, which lists off the UI thread and swaps the items list in onPostExecute.
 * setListener must run before loadRoots, and loadRoots before setStorageType, reload or goUp,
 * because those dereference the callback and the roots list.
 */
package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.texture.ImageEntry;
import com.ixrorix.txdw.texture.TextureSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

@SuppressWarnings({"rawtypes", "deprecation"})
public class FileChooserAdapter extends RecyclerView.Adapter<FileChooserAdapter.FileViewHolder> {

    // Set once in the constructor from the SDK level. Together with storageType it decides which
    // of the three cursor fields and listing branches is used.
    private ApiLevel apiLevel;
    // Holds the last browsed folders and the external tree grant state, under the keys read by
    // savedPath and setStorageType.
    private SharedPreferences prefs;
    // Reassigned from prefs.edit() before each group of writes and applied at once, so no edit is
    // kept open between calls.
    private SharedPreferences.Editor prefsEditor;
    // Current folder for external storage on older SDKs. loadRoots sets it only when a second root
    // is accepted for File access, so it stays null in tree mode.
    private File externalDir;
    // Current folder for internal storage. It starts at the folder returned by savedPath, or
    // roots[0], then moves down on folder clicks and up in goUp.
    private File internalDir;
    // When gameFilesMode is off, compared case-insensitively with the text after a file's last
    // dot. It also selects the preference key in savedPath and savePath.
    private String fileExtension;
    // Index 0 holds the primary storage root, which loadRoots adds first. Index 1, when present,
    // holds the second volume. Folder paths are compared with these names to detect the top level.
    private List<TextureSource> roots;
    // Backing list for the RecyclerView. It is replaced as a whole on the UI thread in
    // onPostExecute and cleared in setStorageType, and each entry carries its own checked flag.
    private ArrayList<ImageEntry> items;
    private LayoutInflater inflater;
    private Context context;
    private StorageType storageType;
    private AccessMode accessMode;
    // Used without a null check by most loading paths, so it must be set through setListener
    // before any load is started.
    private ChooserCallback listener;
    // Current folder in tree mode. It is null until a tree is opened, and resetDocument returns it
    // to null so that setStorageType rebuilds the tree from preferences.
    private DocumentFile currentDocFile;
    // Top of the granted tree. goUp stops climbing when currentDocFile's URI path equals this
    // one's, and LoadFilesTask shows the storage label there.
    private DocumentFile rootDocFile;
    // Exact names listed in gameFilesMode, together with saFileNames. "menu.txt" appears in both
    // arrays. Being in this array makes buildResultIntent report the game as "VC".
    private String[] vcFileNames = new String[] {"gamemisc.txt", "gta3hi.txt", "gta3img.txt", "hud.txt", "menu.txt"};
    private String[] saFileNames = new String[] {"cutscene.txt", "gta_int.txt", "gta3.txt", "menu.txt", "mobile.txt", "player.txt", "playerhi.txt", "txd.txt", "samp.txt"};
    // When true, only the exact names in the two arrays are listed, and a single entry is returned
    // with its cache files. When false, files are matched by fileExtension and every checked entry
    // is returned.
    private boolean gameFilesMode = true;
    // In single-select mode, checking one box clears every other box first.
    private boolean multiSelect = false;
    // Only toggleSelectAll flips this, so it records the last toggle rather than the current
    // checks.
    private boolean allSelected = false;

    public enum StorageType {
        Internal, External
    }

    public enum ApiLevel {
        PreKitKat, KitKat, Lollipop
    }

    public enum AccessMode {
        Read, Write
    }

    // Callbacks to the hosting screen. setLoading(true) is sent before every LoadFilesTask start,
    // and setLoading(false) comes from onPostExecute.
    public interface ChooserCallback {
        void setLoading(boolean loading);
        void showMessage(String msg);
        void showTitle(String title);
        void onLoadError();
        void onPermissionDenied();
        void onStorageSwitched(StorageType st);
    }

    // Row holder. The checkbox changes the selection, while a click anywhere else on the row opens
    // folders.
    public class FileViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private View rootView;
        private ImageView icon;
        private TextView nameView;
        private CheckBox checkBox;

        FileViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.fileicon);
            nameView = view.findViewById(R.id.filename);
            checkBox = view.findViewById(R.id.filecheck);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 while the adapter is rebuilding, so such
                    // clicks are ignored.
                    int p = getAdapterPosition();
                    if(p >= 0) {
                        // In single-select mode, checking a box first unchecks all entries, so at
                        // most one stays checked. Unchecking skips this step and clears only the
                        // clicked entry.
                        if(!multiSelect && checkBox.isChecked()) {
                            for (ImageEntry item : items) {
                                item.setChecked(false);
                            }
                        }
                        items.get(p).setChecked(checkBox.isChecked());
                        // A full refresh is needed because rows other than the clicked one may
                        // have just been unchecked.
                        notifyDataSetChanged();
                    }
                }
            });
            rootView = itemView.findViewById(R.id.fileroot);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only folder entries, built with true as the last constructor argument, navigate on a
            // row click. Files are chosen only through the checkbox. As for the checkbox, a click
            // while the adapter is being updated (position -1) is ignored.
            if(getAdapterPosition() >= 0 && items.get(getAdapterPosition()).isFolder()) {
                // Only the cursor of the active mode changes. The File modes rebuild a File from
                // the entry's file URI path, while tree mode reuses the DocumentFile stored on the
                // entry by LoadFilesTask.
                if (storageType == StorageType.Internal) {
                    internalDir = new File(items.get(getAdapterPosition()).getUri().getPath());
                }
                if(storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)) {
                    externalDir = new File(items.get(getAdapterPosition()).getUri().getPath());
                }
                if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
                    currentDocFile = items.get(getAdapterPosition()).getDocumentFile();
                }
                listener.setLoading(true);
                new LoadFilesTask().execute();
            }
        }
    }

    // Lists the active folder into tmpItems and title on a background thread, then publishes them
    // on the UI thread, so items is only changed there. At most one of the three branches runs,
    // picked by storageType and apiLevel.
    class LoadFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Collected separately so the visible list stays intact until onPostExecute swaps it in.
         */
        private List<ImageEntry> tmpItems = new ArrayList<>();
        /**
         * Stays empty if an exception is thrown before the title is assigned.
         */
        private String title = "";

        @Override
        protected Void doInBackground(Void... voids) {
            if(storageType == StorageType.Internal) {
                try {
                    List<File> tmpDirs = new ArrayList<>();
                    List<File> tmpFiles = new ArrayList<>();
                    // Directories are always listed, and other entries are filtered below.
                    // listFiles returns null for an unreadable folder, which throws here and ends
                    // in onLoadError.
                    for (File child : internalDir.listFiles()) {
                        if(child.isDirectory()) {
                            tmpDirs.add(child);
                        } else {
                            // In gameFilesMode, a file is kept only if its exact, case-sensitive
                            // name appears in either name array.
                            if (Arrays.asList(saFileNames).contains(child.getName()) || Arrays.asList(vcFileNames).contains(child.getName())) {
                                if(gameFilesMode) {
                                    tmpFiles.add(child);
                                }
                            }
                            if (!gameFilesMode) {
                                try {
                                    // With fileExtension "txd", the name "Cars.TXD" yields "TXD"
                                    // and is kept. A name with no dot gives lastIndexOf -1, so the
                                    // whole name is compared.
                                    if(child.getName().substring(child.getName().lastIndexOf('.')+1).equalsIgnoreCase(fileExtension)) {
                                        tmpFiles.add(child);
                                    }
                                } catch (Exception ex) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }

                    // Both lists are sorted by lowercased name, and folders are added before
                    // files, so all folders appear above all files.
                    Collections.sort(tmpDirs, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });
                    Collections.sort(tmpFiles, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });

                    for(File dir : tmpDirs) {
                        tmpItems.add(new ImageEntry(Uri.fromFile(dir), dir.getName(), R.mipmap.choosefile_folder, true));
                    }

                    for(File file : tmpFiles) {
                        tmpItems.add(new ImageEntry(Uri.fromFile(file), file.getName(), R.mipmap.choosefile_txt, false));
                    }

                    // The root folder shows the localized storage label, and any deeper folder
                    // shows its own name.
                    if (internalDir.getAbsolutePath().equals(roots.get(0).getName())) {
                        title = context.getString(R.string.internalstorage);
                    } else {
                        title = internalDir.getName();
                    }
                } catch (Exception ex) {
                    Logger.log(ex);
                    listener.onLoadError();
                }
            }

            // Same listing as the internal branch, but run on externalDir, with roots[1] as the
            // top folder.
            if(storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)) {
                try {
                    List<File> tmpDirs = new ArrayList<>();
                    List<File> tmpFiles = new ArrayList<>();
                    for (File child : externalDir.listFiles()) {
                        if(child.isDirectory()) {
                            tmpDirs.add(child);
                        } else {
                            if (Arrays.asList(saFileNames).contains(child.getName()) || Arrays.asList(vcFileNames).contains(child.getName())) {
                                if(gameFilesMode) {
                                    tmpFiles.add(child);
                                }
                            }
                            if (!gameFilesMode) {
                                try {
                                    if(child.getName().substring(child.getName().lastIndexOf('.')+1).equalsIgnoreCase(fileExtension)) {
                                        tmpFiles.add(child);
                                    }
                                } catch (Exception ex) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }

                    Collections.sort(tmpDirs, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });
                    Collections.sort(tmpFiles, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });

                    for(File dir : tmpDirs) {
                        tmpItems.add(new ImageEntry(Uri.fromFile(dir), dir.getName(), R.mipmap.choosefile_folder, true));
                    }

                    for(File file : tmpFiles) {
                        tmpItems.add(new ImageEntry(Uri.fromFile(file), file.getName(), R.mipmap.choosefile_txt, false));
                    }

                    if (externalDir.getAbsolutePath().equals(roots.get(1).getName())) {
                        title = context.getString(R.string.externalstorage);
                    } else {
                        title = externalDir.getName();
                    }
                } catch (Exception ex) {
                    listener.onLoadError();
                }
            }

            // Tree mode lists DocumentFile children. Each entry keeps its DocumentFile, so a
            // folder click or buildResultIntent can use it without rebuilding it from the URI.
            if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
                try {
                    List<DocumentFile> tmpDirs = new ArrayList<>();
                    List<DocumentFile> tmpFiles = new ArrayList<>();
                    for (DocumentFile child : currentDocFile.listFiles()) {
                        if(child.isDirectory()) {
                            tmpDirs.add(child);
                        } else {
                            if (Arrays.asList(saFileNames).contains(child.getName()) || Arrays.asList(vcFileNames).contains(child.getName())) {
                                if(gameFilesMode) {
                                    tmpFiles.add(child);
                                }
                            }
                            if (!gameFilesMode) {
                                try {
                                    // DocumentFile.getName may return null. The substring call
                                    // then throws, and the file is skipped with a log line.
                                    if(child.getName().substring(child.getName().lastIndexOf('.')+1).equalsIgnoreCase(fileExtension)) {
                                        tmpFiles.add(child);
                                    }
                                } catch (Exception ex) {
                                    Log.i("TXD_Tool", "error while loading file");
                                }
                            }
                        }
                    }

                    Collections.sort(tmpDirs, new Comparator<DocumentFile>() {
                        @Override
                        public int compare(DocumentFile lhs, DocumentFile rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });
                    Collections.sort(tmpFiles, new Comparator<DocumentFile>() {
                        @Override
                        public int compare(DocumentFile lhs, DocumentFile rhs) {
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });

                    for(DocumentFile dir : tmpDirs) {
                        ImageEntry ie = new ImageEntry(dir.getUri(), dir.getName(), R.mipmap.choosefile_folder, true);
                        ie.setDocumentFile(dir);
                        tmpItems.add(ie);
                    }

                    for(DocumentFile file : tmpFiles) {
                        ImageEntry ie = new ImageEntry(file.getUri(), file.getName(), R.mipmap.choosefile_txt, false);
                        ie.setDocumentFile(file);
                        tmpItems.add(ie);
                    }

                    // The top level is detected by comparing URI paths, not by DocumentFile
                    // identity.
                    if (currentDocFile.getUri().getPath().equals(rootDocFile.getUri().getPath())) {
                        title = context.getString(R.string.externalstorage);
                    } else {
                        title = currentDocFile.getName();
                    }
                } catch (Exception ex) {
                    listener.onLoadError();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs even after onLoadError, so the list is replaced with whatever was collected,
            // possibly nothing, under a possibly empty title.
            listener.showTitle(title);
            listener.setLoading(false);

            items.clear();
            items.addAll(tmpItems);
            // A full refresh is used because the new folder's contents share nothing with the old
            // list.
            notifyDataSetChanged();
        }
    }

    // mode must be "read" or "write". Any other value leaves accessMode null, so loadRoots adds no
    // second root. storageType starts as Internal, and nothing is listed until loadRoots runs.
    public FileChooserAdapter(String extensionFilter, String mode, boolean filesMode, boolean multi, Context ctx) {
        roots = new ArrayList<TextureSource>();
        items = new ArrayList<ImageEntry>();
        fileExtension = extensionFilter;
        context = ctx;
        inflater = LayoutInflater.from(context);
        gameFilesMode = filesMode;
        multiSelect = multi;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        storageType = StorageType.Internal;

        // An SDK below KitKat maps to PreKitKat, exactly KitKat maps to KitKat, and every later
        // level maps to Lollipop, which uses the DocumentFile tree for external storage.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // KITKAT
            apiLevel = ApiLevel.PreKitKat;
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            apiLevel = ApiLevel.KitKat;
        } else {
            apiLevel = ApiLevel.Lollipop;
        }

        switch (mode) {
            case "read":
                accessMode = AccessMode.Read;
                break;

            case "write":
                accessMode = AccessMode.Write;
                break;
        }
    }

    // Clears the list at once so the previous storage's entries vanish. It then lists the new
    // storage's current folder without resetting that folder to its root.
    public void setStorageType(StorageType st) {
        storageType = st;

        items.clear();
        notifyDataSetChanged();

        if(storageType == StorageType.Internal) {
            listener.setLoading(true);
            new LoadFilesTask().execute();
        }
        if(storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)) {
            listener.setLoading(true);
            new LoadFilesTask().execute();
        }

        if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
            // check for currently used pathes
            if(currentDocFile == null) {
                String pathName = prefs.getString("fpexternalpath", "null");
                String pathState = prefs.getString("fpexternalstate", "null");
                String pathTree = prefs.getString("fpexternaltree", "null");

                if(pathName.equals(roots.get(1).getName()) && pathState.equals("connected")) {
                    try {
                        Uri tree = Uri.parse(pathTree);
                        rootDocFile = DocumentFile.fromTreeUri(context, tree);
                        currentDocFile = DocumentFile.fromTreeUri(context, tree);

                        // Creates, writes and deletes a throwaway document to confirm the stored
                        // grant still allows writes. Any exception in these steps lands in the
                        // catch and reports onPermissionDenied instead of listing.
                        DocumentFile temp = rootDocFile.createFile("text/plain", "TXD Tool Test");
                        OutputStream os = context.getContentResolver().openOutputStream(temp.getUri());
                        os.write("Test".getBytes());
                        os.close();
                        temp.delete();

                        listener.setLoading(true);
                        new LoadFilesTask().execute();
                    } catch (Exception ex) {
                        listener.onPermissionDenied();
                    }
                } else {
                    listener.onPermissionDenied();
                }
            } else {
                listener.setLoading(true);
                new LoadFilesTask().execute();
            }
        }
    }

    public void setListener(ChooserCallback cb) {
        listener = cb;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        ImageEntry ie = items.get(position);
        holder.icon.setImageResource(ie.getIconResource());
        holder.nameView.setText(ie.getName());
        if(ie.isChecked()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // Folders get an INVISIBLE checkbox rather than GONE, so the box keeps its space in the
        // row but cannot be clicked.
        if (!ie.isFolder()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.choosemultiple_list, parent, false);
        return new FileViewHolder(root);
    }

    // Handles the folder chosen in the system tree picker. The tree is accepted only if its last
    // path segment, minus the final character, equals the last path component of roots[1]. For
    // example, roots[1] "/storage/ABCD-1234" and segment "ABCD-1234:" both yield "ABCD-1234".
    public void onTreeResult(Uri tree, Intent intent) {
        String part = tree.getLastPathSegment().substring(0, tree.getLastPathSegment().length()-1);
        String ext = roots.get(1).getName().substring(roots.get(1).getName().lastIndexOf('/')+1, roots.get(1).getName().length());

        if(part.equals(ext)) {
            // permission for folder granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only the read and write grant bits of the result intent are kept, and the grant
                // is persisted so setStorageType can reopen the tree from preferences after a
                // restart.
                int takeFlags = intent.getFlags();
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.getContentResolver().takePersistableUriPermission(tree, takeFlags);
            }
            DocumentFile treeLoader = DocumentFile.fromTreeUri(context, tree);

            // These three keys are the ones setStorageType reads back when no tree is open.
            prefsEditor = prefs.edit();
            prefsEditor.putString("fpexternalpath", roots.get(1).getName());
            prefsEditor.putString("fpexternalstate", "connected");
            prefsEditor.putString("fpexternaltree", treeLoader.getUri().toString());
            prefsEditor.apply();

            rootDocFile = DocumentFile.fromTreeUri(context, tree);
            currentDocFile = rootDocFile;
            listener.setLoading(true);
            new LoadFilesTask().execute();
        } else {
            // wrong folder selected, display message to change selection
            prefsEditor = prefs.edit();
            prefsEditor.putString("fpexternalpath", "null");
            prefsEditor.putString("fpexternalstate", "null");
            prefsEditor.putString("fpexternaltree", "null");
            prefsEditor.apply();

            // Switches the adapter back to internal storage and tells the host, which may need to
            // update its own storage selector.
            setStorageType(StorageType.Internal);
            listener.onStorageSwitched(StorageType.Internal);

            listener.showMessage(context.getString(R.string.wrongpathselected));
        }
    }

    // Examines only the first checked entry, because the loop breaks after it. Returns false only
    // when that entry is "menu.txt"; with nothing checked it returns true. With gta3.txt and
    // menu.txt both checked, in that order, it returns true.
    public boolean isNotMenuSelected() {
        for(ImageEntry entry : items) {
            if(!entry.isChecked()) {
                continue;
            } else {
                if(entry.getName().equals("menu.txt")) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    // True as soon as any entry is checked. Only file rows show a checkbox, but toggleSelectAll
    // and the single-select rule act on stored flags directly.
    public boolean hasSelection() {
        for(ImageEntry entry : items) {
            if(entry.isChecked()) {
                return true;
            }
        }
        return false;
    }

    // Makes the next switch to external tree mode rebuild its tree from preferences and run the
    // write test again.
    public void resetDocument() {
        currentDocFile = null;
    }

    // Moves the active mode's cursor back to its root and lists that folder. The File modes
    // rebuild the root from the roots list, and tree mode returns to rootDocFile.
    public void reload() {
        if(storageType == StorageType.Internal) {
            internalDir = new File(roots.get(0).getName());
        }
        if(storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)) {
            externalDir = new File(roots.get(1).getName());
        }
        if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
            currentDocFile = rootDocFile;
        }
        listener.setLoading(true);
        new LoadFilesTask().execute();
    }

    // Moves one level up unless the cursor is already at the active root, comparing absolute path
    // strings in the File modes and URI paths for the tree. At the root, nothing is reloaded and
    // no loading state is sent.
    public void goUp() {
        boolean needsReload = false;
        if(storageType == StorageType.Internal) {
            if(!internalDir.getAbsolutePath().equals(roots.get(0).getName())) {
                internalDir = internalDir.getParentFile();
                needsReload = true;
            }
        }
        if(storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat)) {
            if(!externalDir.getAbsolutePath().equals(roots.get(1).getName())) {
                externalDir = externalDir.getParentFile();
                needsReload = true;
            }
        }
        if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
            if(!currentDocFile.getUri().getPath().equals(rootDocFile.getUri().getPath())) {
                currentDocFile = currentDocFile.getParentFile();
                needsReload = true;
            }
        }
        if(needsReload) {
            listener.setLoading(true);
            new LoadFilesTask().execute();
        }
    }

    // Builds the storage roots and starts the first listing. Candidate roots collect in tmpRoots
    // with primary storage first, and only the first two candidates are ever used.
    public void loadRoots() {
        List<String> tmpRoots = new ArrayList<String>();
        tmpRoots.add(Environment.getExternalStorageDirectory().toString());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each app-specific external files folder lies under a volume's "Android" folder, so
            // walking up to it and taking its parent gives the volume root. For example,
            // "/storage/ABCD-1234/Android/data/app/files" gives "/storage/ABCD-1234". A null
            // entry, or a path with no "Android" ancestor, throws and is only logged.
            File[] externalFilesDirs = context.getExternalFilesDirs(null);
            for(File dir : externalFilesDirs) {
                try {
                    File parent = dir;
                    while (!parent.getName().equals("Android")) {
                        parent = parent.getParentFile();
                    }
                    parent = parent.getParentFile();

                    String absolutePath = parent.getAbsolutePath();
                    // skip the primary storage, it is already in the list
                    if (!absolutePath.equals(Environment.getExternalStorageDirectory().toString())) {
                        tmpRoots.add(absolutePath);
                    }
                } catch (Exception ex) {
                    Log.i("TXD_Tool", "Error while adding absolute path");
                }
            }
        } else {

            // look for further volumes in the output of the mount command
            HashSet<String> mountedVolumes = findMountedVolumes();
            for (String volume : mountedVolumes) {
                if (!volume.equals(Environment.getExternalStorageDirectory().toString())){
                    tmpRoots.add(volume);
                }
            }
        }

        roots.add(new TextureSource(TextureSource.SourceLocation.Internal, tmpRoots.get(0)));

        // savedPath can return "". new File("") does not exist, so the existence check below falls
        // back to roots[0], as it does for a saved folder that was deleted.
        String lastPath = savedPath();
        try {
            internalDir = new File(lastPath);
        } catch (Exception ex) {
            internalDir = new File(roots.get(0).getName());
        }
        if(!internalDir.exists()) {
            internalDir = new File(roots.get(0).getName());
        }

        // In read mode the second root is always accepted. In write mode, older SDKs need a
        // successful write test. Later SDKs add the root without a test and without setting
        // externalDir, since that mode reads through the DocumentFile tree instead.
        if(tmpRoots.size() > 1) {
            String tmpValue = tmpRoots.get(1);
            if(accessMode == AccessMode.Read) {
                roots.add(new TextureSource(TextureSource.SourceLocation.External, tmpRoots.get(1)));
                externalDir = new File(roots.get(1).getName());
            }
            if(accessMode == AccessMode.Write) {
                if(apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat) {
                    if(isWritable(tmpValue)) {
                        roots.add(new TextureSource(TextureSource.SourceLocation.External, tmpRoots.get(1)));
                        externalDir = new File(roots.get(1).getName());
                    }
                } else {
                    roots.add(new TextureSource(TextureSource.SourceLocation.External, tmpRoots.get(1)));
                }
            }
        }

        // The first listing always shows internal storage, because storageType is still Internal
        // from the constructor unless changed earlier.
        listener.setLoading(true);
        new LoadFilesTask().execute();
    }

    // Writability is judged only by whether creating or deleting the probe file throws an
    // exception.
    private boolean isWritable(String path) {
        boolean writable = true;
        try {
            File check = new File(new File(path), "txdtooltest.txt");
            check.createNewFile();
            check.delete();
        } catch (Exception ex) {
            writable = false;
        }
        return writable;
    }

    // Picks the preference key by mode: "choosefile" in gameFilesMode and "choosearchive" for the
    // "txd" and "dff" extensions, both defaulting to primary storage. Any other extension, or an
    // exception, returns "".
    private String savedPath() {
        String result = "";
        try {
            if(gameFilesMode) {
                result = prefs.getString("choosefile", Environment.getExternalStorageDirectory().toString());
            } else {
                switch (fileExtension) {
                    case "txd":
                    case "dff":
                        result = prefs.getString("choosearchive", Environment.getExternalStorageDirectory().toString());
                        break;
                }
            }
        } catch (Exception ex) {
            Log.i("TXD_Tool", "error while loading file");
        }
        return result;
    }

    // Used on SDKs below KitKat; runs the mount command and scans its combined output. Lines
    // containing "asec" are skipped, and a line is kept when it contains "vold", a listed file
    // system type and "rw", in that order and ignoring case. From a kept line, each
    // space-separated token starting with "/" and not containing "vold" is added. For
    // "/dev/block/vold/1 /mnt/sdcard2 vfat rw", only "/mnt/sdcard2" is added.
    private static HashSet<String> findMountedVolumes() {
        HashSet<String> volumes = new HashSet<String>();

        String mountOutput = "";
        try {
            ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
            Process shell = pb.start();
            // The process is awaited before its output is read. If the command cannot start,
            // mountOutput stays empty and an empty set is returned.
            shell.waitFor();

            InputStream shellIn = shell.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = shellIn.read(buffer)) != -1) {
                mountOutput += new String(buffer, 0, read);
            }
            shellIn.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String[] parts = mountOutput.split("\n");
        for (String part : parts) {
            if (part.toLowerCase().contains("asec"))
                continue;

            if (part.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                String[] pathParts = part.split(" ");
                for (String pathPart : pathParts) {
                    if (pathPart.startsWith("/")) {
                        if (!pathPart.toLowerCase().contains("vold")) {
                            volumes.add(pathPart);
                        }
                    }
                }

            }
        }

        return volumes;
    }

    // Stores internalDir under the key savedPath reads, whichever storage is active, so the next
    // loadRoots reopens that internal folder. Extensions other than "txd" and "dff" apply an empty
    // edit.
    private void savePath() {
        try {
            prefsEditor = prefs.edit();
            if(gameFilesMode) {
                prefsEditor.putString("choosefile", internalDir.getAbsolutePath());
            } else {
                switch (fileExtension) {
                    case "txd":
                        prefsEditor.putString("choosearchive", internalDir.getAbsolutePath());
                        break;

                    case "dff":
                        prefsEditor.putString("choosearchive", internalDir.getAbsolutePath());
                        break;
                }
            }
            prefsEditor.apply();
        } catch (Exception ex) {
            Log.i("TXD_Tool", "error while loading file");
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Does nothing in single-select mode. Otherwise it alternates between clearing every entry and
    // checking every file.
    public void toggleSelectAll() {
        if(multiSelect) {
            // select all
            if (allSelected) {
                for(ImageEntry entry : items) {
                    entry.setChecked(false);
                }

                allSelected = false;
            } else {
                // Folders are not selectable, so only files are checked.
                for(ImageEntry entry : items) {
                    entry.setChecked(!entry.isFolder());
                }
                allSelected = true;
            }
            notifyDataSetChanged();
        }
    }

    public List<TextureSource> getRoots() {
        return roots;
    }

    // In gameFilesMode, returns the cache lookup for the first checked entry, or shows a message
    // and returns null when none is checked. Otherwise it packs each checked entry as numbered
    // extras: two checks give file0, name0, file1 and name1, and no checks give an Intent with no
    // extras.
    public Intent buildSelectionIntent(String gameName, boolean useGameName) {
        if(gameFilesMode) {
            for(ImageEntry ie : items) {
                if(ie.isChecked()) {
                    return buildResultIntent(ie, gameName, useGameName);
                }
            }
            listener.showMessage(context.getString(R.string.nofileselected));
            return null;
        } else {
            Intent result = new Intent();
            int index = 0;

            for (ImageEntry entry : items) {
                if (entry.isChecked()) {
                    result.putExtra("file" + String.valueOf(index), entry.getUri().toString());
                    result.putExtra("name" + String.valueOf(index), entry.getName());
                    index++;
                }
            }

            savePath();
            return result;
        }
    }

    // Finds the texture cache files that sit beside the chosen text file and share its base name.
    // For "gta3.txt" the prefix is "gta3.", so "gta3.dxt.dat", "gta3.dxt.tmb" and "gta3.dxt.toc"
    // are searched for, likewise for etc and pvr, plus one unc.tmb.
    private Intent buildResultIntent(ImageEntry entry, String gameName, boolean useGameName) {
        Intent result = new Intent();
        String dxtDat = "", dxtTmb = "", dxtToc = "", etcDat = "", etcTmb = "", etcToc = "";
        String pvrDat = "", pvrTmb = "", pvrToc = "", uncTmb = "";
        int dxtCount = 0, etcCount = 0, pvrCount = 0, uncCount = 0;

        if(storageType == StorageType.Internal || (storageType == StorageType.External && (apiLevel == ApiLevel.PreKitKat || apiLevel == ApiLevel.KitKat))) {
            // The File modes list the parent folder of the entry's file URI path. Only the exact
            // names from the two arrays reach this point, so each contains a dot.
            File targetTxt = new File(entry.getUri().getPath());

            String loadTxt = targetTxt.getName();
            String dataPrefix = loadTxt.substring(0, loadTxt.lastIndexOf(".")) + ".";
            for (File child : targetTxt.getParentFile().listFiles()) {
                String filename = child.getName();

                if (filename.equals(dataPrefix + "dxt.dat")) {
                    dxtDat = Uri.fromFile(child).toString();
                    dxtCount++;
                }
                if (filename.equals(dataPrefix + "dxt.tmb")) {
                    dxtTmb = Uri.fromFile(child).toString();
                    dxtCount++;
                }
                if (filename.equals(dataPrefix + "dxt.toc")) {
                    dxtToc = Uri.fromFile(child).toString();
                    dxtCount++;
                }

                if (filename.equals(dataPrefix + "etc.dat")) {
                    etcDat = Uri.fromFile(child).toString();
                    etcCount++;
                }
                if (filename.equals(dataPrefix + "etc.tmb")) {
                    etcTmb = Uri.fromFile(child).toString();
                    etcCount++;
                }
                if (filename.equals(dataPrefix + "etc.toc")) {
                    etcToc = Uri.fromFile(child).toString();
                    etcCount++;
                }

                if (filename.equals(dataPrefix + "pvr.dat")) {
                    pvrDat = Uri.fromFile(child).toString();
                    pvrCount++;
                }
                if (filename.equals(dataPrefix + "pvr.tmb")) {
                    pvrTmb = Uri.fromFile(child).toString();
                    pvrCount++;
                }
                if (filename.equals(dataPrefix + "pvr.toc")) {
                    pvrToc = Uri.fromFile(child).toString();
                    pvrCount++;
                }

                if (filename.equals(dataPrefix + "unc.tmb")) {
                    uncTmb = Uri.fromFile(child).toString();
                    uncCount++;
                }
            }

            // A format's three extras are added only when all three of its files were found.
            // Finding one or two files adds nothing for that format but still avoids the null
            // return below.
            if (dxtCount == 3) {
                result.putExtra("dxtdat", dxtDat);
                result.putExtra("dxttmb", dxtTmb);
                result.putExtra("dxttoc", dxtToc);
            }

            if (etcCount == 3) {
                result.putExtra("etcdat", etcDat);
                result.putExtra("etctmb", etcTmb);
                result.putExtra("etctoc", etcToc);
            }

            if (pvrCount == 3) {
                result.putExtra("pvrdat", pvrDat);
                result.putExtra("pvrtmb", pvrTmb);
                result.putExtra("pvrtoc", pvrToc);
            }

            // null is returned only when not a single dxt, etc or pvr file exists, so callers must
            // handle a null Intent.
            if (dxtCount == 0 && etcCount == 0 && pvrCount == 0) {
                listener.showMessage(context.getString(R.string.cantfindcache));
                return null;
            }

            // unctmb is optional and is added only when its file exists.
            if (uncCount == 1) {
                result.putExtra("unctmb", uncTmb);
            }

            result.putExtra("txt", Uri.fromFile(targetTxt).toString());
            result.putExtra("txtname", loadTxt);
            boolean found = false;
            if (Arrays.asList(saFileNames).contains(loadTxt)) {
                found = true;
            }

            String game = "SA";
            if (Arrays.asList(vcFileNames).contains(loadTxt)) {
                game = "VC";
            }
            // A true useGameName replaces the detected game with the caller's gameName.
            // Otherwise the game is "VC" when the name is in the VC list, else "SA". "menu.txt" is
            // in both lists, so it resolves to "VC".
            result.putExtra("game", useGameName ? gameName : game);

            // Only the File branch records the folder. Tree mode leaves the saved path unchanged.
            savePath();
        }

        // Mirrors the File branch using the entry's stored DocumentFile, so every extra holds a
        // content URI string instead of a file URI.
        if(storageType == StorageType.External && apiLevel == ApiLevel.Lollipop) {
            // use DocumentFile for loading
            DocumentFile targetTxt = entry.getDocumentFile();
            String filename = targetTxt.getName();
            String dataPrefix = filename.substring(0, filename.lastIndexOf(".")) + ".";

            for(DocumentFile child : targetTxt.getParentFile().listFiles()) {
                String filename2 = child.getName();

                if(filename2.equals(dataPrefix + "dxt.dat")) {
                    dxtDat = child.getUri().toString();
                    dxtCount++;
                }
                if(filename2.equals(dataPrefix + "dxt.tmb")) {
                    dxtTmb = child.getUri().toString();
                    dxtCount++;
                }
                if(filename2.equals(dataPrefix + "dxt.toc")) {
                    dxtToc = child.getUri().toString();
                    dxtCount++;
                }

                if(filename2.equals(dataPrefix + "etc.dat")) {
                    etcDat = child.getUri().toString();
                    etcCount++;
                }
                if(filename2.equals(dataPrefix + "etc.tmb")) {
                    etcTmb = child.getUri().toString();
                    etcCount++;
                }
                if(filename2.equals(dataPrefix + "etc.toc")) {
                    etcToc = child.getUri().toString();
                    etcCount++;
                }

                if(filename2.equals(dataPrefix + "pvr.dat")) {
                    pvrDat = child.getUri().toString();
                    pvrCount++;
                }
                if(filename2.equals(dataPrefix + "pvr.tmb")) {
                    pvrTmb = child.getUri().toString();
                    pvrCount++;
                }
                if(filename2.equals(dataPrefix + "pvr.toc")) {
                    pvrToc = child.getUri().toString();
                    pvrCount++;
                }

                if(filename2.equals(dataPrefix + "unc.tmb")) {
                    uncTmb = child.getUri().toString();
                    uncCount++;
                }
            }

            if(dxtCount == 3) {
                result.putExtra("dxtdat", dxtDat);
                result.putExtra("dxttmb", dxtTmb);
                result.putExtra("dxttoc", dxtToc);
            }

            if(etcCount == 3) {
                result.putExtra("etcdat", etcDat);
                result.putExtra("etctmb", etcTmb);
                result.putExtra("etctoc", etcToc);
            }

            if(pvrCount == 3) {
                result.putExtra("pvrdat", pvrDat);
                result.putExtra("pvrtmb", pvrTmb);
                result.putExtra("pvrtoc", pvrToc);
            }
            if(dxtCount == 0 && etcCount == 0 && pvrCount == 0) {
                listener.showMessage(context.getString(R.string.cantfindcache));
                return null;
            }

            if(uncCount == 1) {
                result.putExtra("unctmb", uncTmb);
            }

            result.putExtra("txt", targetTxt.getUri().toString());
            result.putExtra("txtname", targetTxt.getName());
            boolean found = false;
            if (Arrays.asList(saFileNames).contains(targetTxt.getName())) {
                found = true;
            }

            String game = "SA";
            if (Arrays.asList(vcFileNames).contains(targetTxt.getName())) {
                game = "VC";
            }
            result.putExtra("game", useGameName ? gameName : game);
        }

        return result;
    }
}
