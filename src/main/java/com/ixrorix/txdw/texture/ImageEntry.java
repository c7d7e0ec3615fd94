package com.ixrorix.txdw.texture;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * One row of the file picker: a file or, when locked, a folder the row opens. index is the row's
 * icon resource. The loader is the DocumentFile behind the row on a document tree, else null.
 */
public class ImageEntry {
    private Uri uri;
    private String name;
    private int index;
    private boolean locked;
    private boolean checked = false;
    private DocumentFile loader;

    public ImageEntry(Uri uri, String name, int index, boolean locked) {
        this.uri = uri;
        this.name = name;
        this.index = index;
        this.locked = locked;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public DocumentFile getLoader() {
        return loader;
    }

    public void setLoader(DocumentFile loader) {
        this.loader = loader;
    }
}
