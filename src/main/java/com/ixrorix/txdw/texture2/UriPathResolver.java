package com.ixrorix.txdw.texture2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ixrorix.txdw.TXD_Tool;

/**
 * The name a user sees for a file Uri: the last path segment of a file Uri, or the display name a
 * content provider gives.
 */
public final class UriPathResolver {

    private UriPathResolver() {
    }

    public static String getFileName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = TXD_Tool.getInstance().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }
}
