package com.ixrorix.txdw.texture2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.ixrorix.txdw.txdt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Loads one picture for the low-memory import and writes its cache entry into two files in the
 * cache folder, ready to be appended to every set: the .dat entry (RGBA8888, one level, no
 * run-length) and its RGBA8888 .tmb thumbnail. The entry header carries the file name without its
 * extension until setName gives the name the import settles on. close deletes both files.
 */
public class TextureLoader {
    private final File dataFile;
    private final File tmbFile;
    private final long imageHash;
    private final int width;
    private final int height;

    public TextureLoader(String fileName, String filePath, String game, Context context) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) throw new IOException("Can not decode " + filePath);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int dot = fileName.lastIndexOf(".");
        String name = dot > 0 ? fileName.substring(0, dot) : fileName;
        TextureEncoder encoder = new TextureEncoder(name, bitmap, width, height, false, false, false, "1", "1", game, context);
        TextureDataReader reader = new TextureDataReader(4, false, false, game, width, height);
        byte[] data = reader.getDxtData(encoder);
        // the RGBA bytes follow the header, as the other imports hash them
        imageHash = txdt.GetTexImg(Arrays.copyOfRange(data, data.length - width * height * 4, data.length), null, context);
        dataFile = write(File.createTempFile("import", ".dat", context.getCacheDir()), data);
        tmbFile = write(File.createTempFile("import", ".tmb", context.getCacheDir()), reader.getDxtThumbData(encoder));
        bitmap.recycle();
    }

    /**
     * Writes the id of the name the import settles on (after its case and collision rules) into
     * both entries' headers, in the byte order TextureEncoder writes it.
     */
    public void setName(String name, Context context) {
        String signature = "dxt";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(info.signatures[0].toByteArray());
            signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        } catch (Exception e) {
        }
        byte[] id = txdt.GetTexName(name.getBytes(), signature, context);
        byte[] header = {id[1], id[0]};
        TextureFileOps.writeBytesAt(0, header, Uri.fromFile(dataFile), context);
        TextureFileOps.writeBytesAt(0, header, Uri.fromFile(tmbFile), context);
    }

    private static File write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    public File getDataFile() {
        return dataFile;
    }

    public File getTmbFile() {
        return tmbFile;
    }

    public long getImageHash() {
        return imageHash;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void close() {
        dataFile.delete();
        tmbFile.delete();
    }
}
