/*
 * Orders FileItem rows with folders before files, each group by case-insensitive name.
 */
package com.ixrorix.txdw.texture;

import java.util.Comparator;

/**
 * Folders first, then by name, ignoring case.
 */
public class FileItemComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem a, FileItem b) {
        if (a.isDirectory() != b.isDirectory()) {
            // For example, folder z sorts before file a.
            return a.isDirectory() ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
    }
}
