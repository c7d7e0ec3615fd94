package com.ixrorix.txdw.texture;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * One row of the file picker: a file or a folder the row opens, with its icon resource and, on a
 * document tree, the DocumentFile behind it (else null).
 */
public class ImageEntry {
    private Uri uri;
    private String name;
    private int iconResource;
    private boolean folder;
    private boolean checked = false;
    private DocumentFile documentFile;

    public ImageEntry(Uri uri, String name, int iconResource, boolean folder) {
        this.uri = uri;
        this.name = name;
        this.iconResource = iconResource;
        this.folder = folder;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public int getIconResource() {
        return iconResource;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }
}
