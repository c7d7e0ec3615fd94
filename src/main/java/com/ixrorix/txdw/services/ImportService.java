/*
 * Imports textures into archive sets described by toc, dat and tmb URIs, and rewrites a shared
 * text list that names each entry. onStartCommand reads the URIs and options from the intent,
 * takes a wake lock and starts one of three AsyncTasks: one decodes image files, one appends
 * prebuilt data files from TextureLoader, and one reads textures out of TXD archives. Each task
 * first calls loadTextureLists, which parses the list into textures and catEntries and opens the
 * TmbFile writers and CacheFile tables. It may then batch-delete entries it is about to replace,
 * and then handles items one at a time: name collisions, hash deduplication into aliases,
 * appending data and rewriting the list. Deletions must keep cache slots aligned with list
 * positions and tmb entries aligned with texture indexes, which reloadCaches restores after each
 * removal; finishImport ends each task, and ImportBinder exposes the shared progress fields to
 * bound clients.
 */
package com.ixrorix.txdw.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;
import com.ixrorix.txdw.texture.ByteOffset;
import com.ixrorix.txdw.texture.DeleteResult;
import com.ixrorix.txdw.texture.ArchiveEntry;
import com.ixrorix.txdw.texture.FileItem;
import com.ixrorix.txdw.texture.ModelDefinition;
import com.ixrorix.txdw.texture.FileSelection;
import com.ixrorix.txdw.texture.TextureDescriptor;
import com.ixrorix.txdw.texture.TxdReader;
import com.ixrorix.txdw.texture2.CacheFile;
import com.ixrorix.txdw.texture2.CopyMode;
import com.ixrorix.txdw.texture2.DecodeException;
import com.ixrorix.txdw.texture2.Logger;
import com.ixrorix.txdw.texture2.TextureDataReader;
import com.ixrorix.txdw.texture2.TextureEncoder;
import com.ixrorix.txdw.texture2.TextureException;
import com.ixrorix.txdw.texture2.TextureFileOps;
import com.ixrorix.txdw.texture2.TextureLoader;
import com.ixrorix.txdw.texture2.TmbFile;
import com.ixrorix.txdw.texture2.TextWriter;
import com.ixrorix.txdw.txdt;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Foreground service that imports images or TXD textures into up to four archive sets (dxt, etc
 * and pvr, each with dat, tmb and toc, plus unc with tmb only) and one shared text list at txtUri.
 * Progress goes to notification 2730 and to broadcasts on "com.ixrorix.txdw.progressaction";
 * bound clients read it through ImportBinder.
 */
public class ImportService extends Service {
    /**
     * The directory scan in onStartCommand lowercases a file's last extension before looking it up
     * here, so photo.PNG matches through "png". Only children of a given directory are filtered
     * this way; paths given directly are kept whatever their extension.
     */
    private String[] imageExtensions = new String[] {
        "png", "jpeg", "jpg", "bmp", "PNG", "JPG", "JPEG", "BMP"
    };

    /**
     * A dxt, etc or pvr set is enabled only when all three of its dat, tmb and toc extras are
     * present, and a set with only one or two of them is ignored. The unc set needs only its tmb
     * extra.
     */
    private Uri dxtDatUri, dxtTmbUri, dxtTocUri, etcDatUri, etcTmbUri, etcTocUri, pvrDatUri, pvrTmbUri, pvrTocUri, uncTmbUri, txtUri;
    /**
     * Writers for each set's tmb file, recreated by loadTextureLists and reloadCaches. Entries in
     * them are addressed by texture index, the ordinal among "Texture" lines, and each append or
     * delete in this class is followed by close.
     */
    private TmbFile dxtWriter;
    private TmbFile etcWriter;
    private TmbFile pvrWriter;
    private TmbFile uncWriter;
    /**
     * Tables read from each set's toc file, with one offset and size per slot. Slots are addressed
     * by list position in textures, and every change is flushed before offsets are read back from
     * them. The unc set has no table.
     */
    private CacheFile dxtCache;
    private CacheFile etcCache;
    private CacheFile pvrCache;

    /**
     * Lines of the text list that start with "cat". They are kept so TextWriter.writeLines can
     * write them back together with textures, and a count above one sets the category flag on each
     * new texture.
     */
    private List<ModelDefinition> catEntries = new ArrayList<>();
    /**
     * In-memory copy of the non-"cat" lines, in file order. Its positions index the cache slots,
     * so every add or remove here must be matched by an add or remove in each enabled cache.
     */
    private List<TextureDescriptor> textures = new ArrayList<>();
    /**
     * Files or, for TXD imports, URI strings handed to the task. ImportBinder.getTotal reports its
     * size for non-TXD imports, so the total counts files after directories are expanded.
     */
    private List<String> paths = new ArrayList<>();

    /**
     * Kept so cancelImport can reach the running task; each start overwrites the reference of its
     * kind.
     */
    private BitmapImportTask bitmapTask;
    private CompressedImportTask compressedTask;
    private TxdImportTask txdTask;

    /**
     * Set to true in onStartCommand when the matching extras arrive; no shown code sets them back
     * to false.
     */
    private boolean dxtEnabled = false, etcEnabled = false, pvrEnabled = false, uncEnabled = false;
    /**
     * These are service fields shared by every task, so a later start rewrites them under a task
     * that is still running. addAsRoads also overwrites needReduce, reduceSize and useRle inside
     * the import loops.
     */
    private boolean useRle, useMipmaps, etcDithering, rebuild, needReplace, needSibling, needNameFix, checkHashSum = true, needCamNorm = true, addAsRoads, needReduce = true;
    /**
     * importType 5 selects CompressedImportTask. For other types the bitmap import passes it to
     * TextureDataReader as the compression type and derives the descriptor encoding from it.
     * reduceSize is the target edge, in pixels, for downsampling.
     */
    private int importType = 0, reduceSize = 2048;
    private String dxtFormat, etcFormat, gameName, txdName = "", siblingName = "", baseName;

    /**
     * Set by loadTextureLists. Entry counts are the number of toc slots per set, and totals start
     * as each tmb file's entry count.
     */
    private int dxtEntryCount = 0, etcEntryCount = 0, pvrEntryCount = 0;
    private int dxtTotal = 0, etcTotal = 0, pvrTotal = 0, uncTotal = 0;
    private int textureCount = 0, aliasCount = 0;

    /**
     * Created on the first start and reused by later starts; the counting rule is described at
     * tasks.
     */
    private PowerManager.WakeLock wakeLock;
    /** Tasks started and not yet finished; the last one to finish stops the service. */
    private int tasks = 0;

    /**
     * Names removed by a rebuild pass while they carried the sibling flag. A texture imported
     * later under one of these names gets hasSibling set, so the flag survives the delete and
     * reimport. No shown code clears this set.
     */
    private HashSet<String> overwrittenNames = new HashSet<>();

    /**
     * Chooses which task cancelImport cancels and whether ImportBinder.getTotal reports totalItems
     * or the size of paths.
     */
    private boolean isTxdImport = false;

    /**
     * Sum of the texture counts of all TXDs. It is computed before any texture is imported so
     * progress has a fixed maximum, and it is only ever added to.
     */
    private int totalItems = 0;
    /**
     * Read by ImportBinder. indeterminate is true while old entries are being deleted and false
     * during the per-item loop.
     */
    private boolean indeterminate = true, cancelled = false;

    /**
     * Incremented once per item, whether the item was written, aliased or failed, so it reaches
     * the item count at the end of a run. It is not reset between starts.
     */
    private int progress = 0;
    /**
     * Name shown by ImportBinder.getCurrentName: the file or TXD texture being handled, the
     * preparing text or the cancelling text.
     */
    private String currentName;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // If no start has run, wakeLock is null; the exception this raises is caught and
            // logged like a failed release.
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Logger.log("Can not release wakelock");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground with an indeterminate notification before any intent
        // parsing. Notification 2730 is then updated in place by every progress step, while the
        // completion notice uses id 1.
        startForeground(2730, buildNotification(getString(R.string.importpreparing), 0, 0, true, null));
        String dxtDat = intent.getStringExtra("dxtdat");
        String dxtTmb = intent.getStringExtra("dxttmb");
        String dxtToc = intent.getStringExtra("dxttoc");
        String etcDat = intent.getStringExtra("etcdat");
        String etcTmb = intent.getStringExtra("etctmb");
        String etcToc = intent.getStringExtra("etctoc");
        String pvrDat = intent.getStringExtra("pvrdat");
        String pvrTmb = intent.getStringExtra("pvrtmb");
        String pvrToc = intent.getStringExtra("pvrtoc");

        String uncTmb = intent.getStringExtra("unctmb");

        // The text list is read unconditionally, unlike the archive sets, and every task loads and
        // rewrites it.
        txtUri = Uri.parse(intent.getStringExtra("txt"));

        if (dxtDat != null && dxtTmb != null && dxtToc != null){
            dxtEnabled = true;
            dxtDatUri = Uri.parse(dxtDat);
            dxtTmbUri = Uri.parse(dxtTmb);
            dxtTocUri = Uri.parse(dxtToc);
        }

        if (etcDat != null && etcTmb != null && etcToc != null){
            etcEnabled = true;
            etcDatUri = Uri.parse(etcDat);
            etcTmbUri = Uri.parse(etcTmb);
            etcTocUri = Uri.parse(etcToc);
        }

        if (pvrDat != null && pvrTmb != null && pvrToc != null){
            pvrEnabled = true;
            pvrDatUri = Uri.parse(pvrDat);
            pvrTmbUri = Uri.parse(pvrTmb);
            pvrTocUri = Uri.parse(pvrToc);
        }

        if (uncTmb != null){
            uncEnabled = true;
            uncTmbUri = Uri.parse(uncTmb);
        }

        gameName = intent.getStringExtra("game");
        txdName = intent.getStringExtra("txtname");

        // Defaults apply when an extra is absent: RLE and mipmaps on, ETC dithering off.
        useRle = intent.getBooleanExtra("rle", true);
        useMipmaps = intent.getBooleanExtra("mipmaps", true);

        dxtFormat = intent.getStringExtra("dxt");
        etcFormat = intent.getStringExtra("etc");
        etcDithering = intent.getBooleanExtra("etcdithering", false);

        // rebuild together with needreplace makes each task delete, in a single batch before its
        // import loop starts, every existing entry whose name matches an incoming one.
        rebuild = intent.getBooleanExtra("rebuild", false);
        importType = intent.getIntExtra("importtype", 0);

        // These flags decide how a name already in the list is handled for each item. needreplace
        // replaces the old entry, needsibling adds the new one as name_sibname, and with neither
        // set the first free name(n) is picked.
        needReplace = intent.getBooleanExtra("needreplace", false);
        needSibling = intent.getBooleanExtra("needsibling", false);
        needNameFix = intent.getBooleanExtra("neednamefix", false);
        needCamNorm = intent.getBooleanExtra("needcamnorm", true);

        // With checkhashsum false, an image whose hash matches an existing entry is still written
        // in full instead of becoming an alias.
        checkHashSum = intent.getBooleanExtra("checkhashsum", true);

        addAsRoads = intent.getBooleanExtra("addasroads", false);
        needReduce = intent.getBooleanExtra("needreduce", true);
        reduceSize = intent.getIntExtra("reducesize", 2048);

        // For TXD imports with more than one TXD, TxdImportTask replaces siblingName with each
        // reader's path.
        siblingName = intent.getStringExtra("sibname");
        baseName = intent.getStringExtra("base");

        isTxdImport = intent.getBooleanExtra("istxd", false);

        try {
            // A new list for each start: a task still running keeps its own.
            paths = new ArrayList<>();
            // TXD paths are URI strings and are passed on without directory expansion.
            if (isTxdImport) {
                paths = intent.getStringArrayListExtra("paths");
            } else {
                // Each directory is expanded one level. Only non-directory children with an image
                // extension that FileItem reports as regular are added. A child named "notes",
                // with no dot, yields "notes" as its extension and is skipped.
                for (String p : intent.getStringArrayListExtra("paths")) {
                    File file = new File(p);
                    if (file.isDirectory()){
                        for (File child : file.listFiles()){
                            if (!child.isDirectory()){
                                // split("\\.") splits on literal dots, so for "a.b.png" parts is
                                // [a, b, png] and ext is "png".
                                String[] parts = child.getName().split("\\.");
                                String ext = parts[parts.length - 1];

                                if (Arrays.asList(imageExtensions).contains(ext.toLowerCase())){
                                    try {
                                        FileItem fileItem = new FileItem(child);
                                        if (fileItem.isRegular()){
                                            paths.add(fileItem.getPath());
                                        }
                                    } catch (Exception e) {
                                        Log.e("TXDTool-ImportServ", "Error while parse subfile in directory");
                                    }
                                }
                            }
                        }
                    } else {
                        // A plain file path is added as given, with no extension check.
                        paths.add(p);
                    }
                }
                            }
        } catch (Exception e) {
            // Any exception during expansion, such as the one from iterating a null result of
            // listFiles, drops the expanded list and falls back to the raw paths from the intent.
            paths = intent.getStringArrayListExtra("paths");
        }

        currentName = getString(R.string.importpreparing);

        // The partial wake lock has no timeout. It is counted: each task acquires it once and its
        // finishImport releases it once (onDestroy too, if it is still held). If acquisition
        // fails, the import still runs.
        tasks++;
        try {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            if (wakeLock == null) wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "txdtool:importwakelock");
            wakeLock.acquire();
        } catch (Exception e) {
            Logger.log("Can not acacquire wakelock");
        }

            // Each path string becomes a Uri in the same order as the names list. TxdImportTask
            // pairs the two by position, so names needs an entry for every path.
            if (isTxdImport){
                List<Uri> uris = new ArrayList<>();
                List<String> names = intent.getStringArrayListExtra("names");
                for (String p : paths){
                    uris.add(Uri.parse(p));
                }
                txdTask = new TxdImportTask(uris, names);
                txdTask.execute();
            } else {

                // importType 5 hands the files to TextureLoader, which supplies prebuilt data and
                // tmb files, instead of decoding each image into a Bitmap.
                if (importType == 5) {
                    Log.i("TXD_Tool", "Import uncompressed low memory");
                    Logger.log("Import uncompressed low memory");

                    compressedTask = new CompressedImportTask(paths);
                    compressedTask.execute();
                } else {
                    bitmapTask = new BitmapImportTask(paths);
                    bitmapTask.execute();
                }
            }

            // With START_NOT_STICKY, a killed process does not get the service recreated unless a
            // new start is delivered, so onStartCommand never receives a null intent from a
            // restart.
            return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Doubles the factor while both halved sides divided by it still exceed the request, then
     * doubles once more, so the result is a power of two that brings at least one side to about
     * the request or below. Example: 10000x10000 with 2048 gives halves of 5000; 5000/1 and 5000/2
     * exceed 2048 but 5000/4 does not, so the loop stops at 4 and the result is 8, giving
     * 1250x1250. TxdImportTask divides an already decoded bitmap's size by it.
     */
    public int calculateSampleSize(int width, int height, int reqWidth, int reqHeight){
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth){
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth){
                inSampleSize *= 2;
            }

            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Same arithmetic as calculateSampleSize, but reads the bounds that a decode with
     * inJustDecodeBounds stored in options. The result becomes inSampleSize for the second decode
     * in BitmapImportTask.
     */
    private int computeSampleSize(BitmapFactory.Options options, int reqwidth, int reqheight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqheight || width > reqwidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqheight
                    && (halfWidth / inSampleSize) > reqwidth) {
                inSampleSize *= 2;
            }

            // The doubling after the loop can take both sides below the request. 3000x3000 with
            // 2048 never enters the loop, since 1500 is not above 2048, and returns 2, so it
            // decodes to 1500x1500; 4096x4096 also returns 2 and decodes to 2048x2048.
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Returns the position of the first entry with this name. A name not in the list also yields
     * 0, the same as a match at position 0, so the callers here pass only names they have just
     * found in textures.
     */
    private int indexOfTexture(String texture){

        int index = 0;
        int currentIndex = 0;

        for (TextureDescriptor textureDescriptor : textures){
            if (textureDescriptor.getName().equals(texture)){
                index = currentIndex;
                break;
            }
            currentIndex++;
        }

        return index;
    }

    /**
     * Builds every notification this service posts: progress, cancelling and completion. On API 26
     * and later it registers the IMPORT channel with low importance on every call before building,
     * while older versions use NotificationCompat without a channel.
     */
    private Notification buildNotification(final String content, final int max, final int progress, final boolean indeterminate, PendingIntent endIntent) {
        String channelId = "IMPORT";
        String channelDescription = getString(R.string.channelimportdescription);
        Notification notification;

        Intent intent = new Intent(this, MainContentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping a progress notification brings MainContentActivity forward; CLEAR_TOP with
        // SINGLE_TOP reuses an instance already at the top instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.channelimport), NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription(channelDescription);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            // For Android O
            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setContentTitle(getString(R.string.channelimport))
                    .setContentText(content)
                    .setSmallIcon(R.drawable.ic_impexp)
                    .setProgress(max, progress, indeterminate)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent);

            // Only finishImport passes endIntent. It replaces the default tap target and makes the
            // completion notice dismiss itself when tapped.
            if (endIntent != null) {
                builder.setContentIntent(endIntent);
                builder.setAutoCancel(true);
            }

            notification = builder.build();
        } else {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.channelimport));
            builder.setContentText(content);
            builder.setSmallIcon(R.drawable.ic_impexp);
            builder.setProgress(max, progress, indeterminate);
            builder.setAutoCancel(false);
            builder.setContentIntent(pendingIntent);

            if (endIntent != null){
                builder.setContentIntent(endIntent);
                builder.setAutoCancel(true);
            }

            notification = builder.build();
        }
        return notification;
    }

    private void cancelImport(){
        // cancelled stays true for the rest of this service instance and is what
        // ImportBinder.isCancelled reports.
        cancelled = true;
        indeterminate = true;
        currentName = getString(R.string.cancelling);
        Notification notification = buildNotification(getString(R.string.cancelling), 0, 0, indeterminate, null);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2730, notification);
        Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
        // Status 100 marks progress updates for receivers; broadcastRebuildStatus sends 200 when a
        // task ends.
        localIntent.putExtra("PARAM_STATUS", 100);
        localIntent.putExtra("PARAM_PROGRESS", 0);
        localIntent.putExtra("PARAM_TEXTURE", currentName);
        localIntent.putExtra("PARAM_MAX", 0);
        localIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
        sendBroadcast(localIntent);
        // cancel(false) does not interrupt the background thread. The running item completes, the
        // loop sees isCancelled at its next check, and onCancelled then calls finishImport instead
        // of onPostExecute. Only the tasks referenced by the latest start of each kind are
        // cancelled.
        if (isTxdImport){
            txdTask.cancel(false);
        } else {
            if (bitmapTask != null) bitmapTask.cancel(false);
            if (compressedTask != null) compressedTask.cancel(false);
        }
    }

    /**
     * Removes the entry at this list position, which differs from its texture ordinal from
     * getTextureIndex. For a Texture, each enabled set's dat file is processed first using the
     * offset and length pair stored for that set: dxtOffset and dxtSize for dxt, etcOffset and
     * etcSize for etc, pvrOffset and pvrSize for pvr, as assigned in loadTextureLists. After that
     * comes the tmb entry, found by the getTextureIndex ordinal, then the cache chunk, found by list
     * position. An Alias owns no dat or tmb data, so only its cache entry and its list line are
     * removed.
     */
    private void deleteTexture(int position){
        Logger.log("Deleting started");
        textures.get(position).getName();
        // Type is compared with the literal "Texture"; any other type, "Alias" included, takes the
        // branch at the end.
        if (textures.get(position).getType().equals("Texture")){
            if (dxtEnabled){
                // Every dat file is processed before any tmb or cache change, while the descriptor
                // still holds the offsets that loadTextureLists or reloadCaches assigned it.
                TextureFileOps.shiftBytes(textures.get(position).getDxtOffset(), textures.get(position).getDxtSize(),dxtDatUri, getApplicationContext());
                Logger.log("DXT file delete success");
            }
            if (etcEnabled){
                TextureFileOps.shiftBytes(textures.get(position).getEtcOffset(), textures.get(position).getEtcSize(), etcDatUri, getApplicationContext());
                Logger.log("ETC file delete success");
            }
            if (pvrEnabled){
                TextureFileOps.shiftBytes(textures.get(position).getPvrOffset(), textures.get(position).getPvrSize(), pvrDatUri, getApplicationContext());
                Logger.log("PVR file delete success");
            }
            if (dxtEnabled){
                // Each tmb writer is closed and each cache flushed straight after its change,
                // before removeEntry reads the caches back through reloadCaches.
                dxtWriter.deleteEntry(textures.get(position).getTextureIndex());
                dxtWriter.close();
                dxtCache.removeTexture(position);
                dxtCache.flush();
                Logger.log("DXT all delete success");
            }
            if (etcEnabled){
                etcWriter.deleteEntry(textures.get(position).getTextureIndex());
                etcWriter.close();
                etcCache.removeTexture(position);
                etcCache.flush();
                Logger.log("ETC all delete success");
            }
            if (pvrEnabled){
                pvrWriter.deleteEntry(textures.get(position).getTextureIndex());
                pvrWriter.close();
                pvrCache.removeTexture(position);
                pvrCache.flush();
                Logger.log("PVR all delete success");
            }
            // The unc set has only a tmb file, so it loses only its tmb entry.
            if (uncEnabled){
                uncWriter.deleteEntry(textures.get(position).getTextureIndex());
                uncWriter.close();
                Logger.log("UNC all delete success");
            }
            // removeEntry drops the list line, reloads offsets and indexes for the remaining
            // entries and rewrites the text list; reloadCaches then runs once more. If a cache has
            // fewer slots than there are list lines, reloadCaches throws
            // IndexOutOfBoundsException, which the import loops turn into a TextureException.
            removeEntry(position);
            reloadCaches();
            Logger.log("Texture delete success");
        } else {
            // removeAlias drops the alias's cache slots and its list line and rewrites the text
            // list.
            removeAlias(position);
            reloadCaches();
            Logger.log("Alias delete success");
        }
    }

    /**
     * The alias points at the name of the entry at originalPosition. Each enabled cache gets a
     * slot prepared and flushed first, so cache positions stay aligned with list positions when
     * reloadCaches reads them by index.
     */
    private void addAlias(int originalPosition, String name){
        if (dxtEnabled){
            dxtCache.addAlias();
            dxtCache.flush();
        }
        if (etcEnabled){
            etcCache.addAlias();
            etcCache.flush();
        }
        if (pvrEnabled){
            pvrCache.addAlias();
            pvrCache.flush();
        }
        // The alias takes the name being imported and refers to the name of the entry whose hash
        // matched. Example: importing wall2.png whose hash equals that of "wall" adds an Alias
        // "wall2" pointing at "wall".
        TextureDescriptor alias = new TextureDescriptor(name, textures.get(originalPosition).getName());
        alias.buildLine();
        textures.add(alias);
        // The whole text list is rewritten, with the alias appended after every existing entry.
        TextWriter.writeLines(txtUri, catEntries, textures);
    }

    /**
     * Removes many names in one pass instead of one deleteTexture call per name. Each enabled
     * set's dat and tmb files are rewritten into temporaries, and those temporaries are committed
     * only when every enabled set reports a paired result. Any failure raises DecodeException,
     * which the outer catch logs. In that case commitTemp never runs and the data files stay as
     * they were, and the list and caches, which lost the names in memory only, are read again.
     */
    private void deleteTextures(HashSet<String> deleteNames){

        try {

            // Example: for [A Texture index 0, B Alias, C Texture index 1] and deleteNames {A},
            // filteredList is [C] and removeIndexes is [0]. Aliases never enter either list,
            // whether deleted or kept, so copyChunks sees only surviving Textures, in list order.
            List<Integer> removeIndexes = new ArrayList<>();
            List<TextureDescriptor> filteredList = new ArrayList<>();

            for (TextureDescriptor textureDescriptor : textures){
                if (!deleteNames.contains(textureDescriptor.getName()) && textureDescriptor.isTexture()){
                    filteredList.add(textureDescriptor);
                } else {
                    if (textureDescriptor.isTexture()) removeIndexes.add(textureDescriptor.getTextureIndex());
                }
            }

            // The position is looked up again for each name because textures.remove shifts every
            // later position down by one. Every name in deleteNames comes from textures, so
            // indexOfTexture never falls back to its 0 default here.
            for (String name : deleteNames){
                // currentName follows the removals so bound clients see which name is being
                // dropped.
                currentName = name;
                int position = indexOfTexture(name);
                // Each cache slot is removed before the list line, both at the same position, so
                // slots and lines stay aligned for the next name.
                if (textures.get(position).isTexture()){
                    if (dxtEnabled){
                        dxtCache.removeTexture(position);
                    }
                    if (etcEnabled){
                        etcCache.removeTexture(position);
                    }
                    if (pvrEnabled){
                        pvrCache.removeTexture(position);
                    }
                    textures.remove(position);
                } else {
                    // Like the texture removals, this is saved only with the commit below.
                    try {
                        if (dxtEnabled){
                            dxtCache.removeAlias(position);
                        }
                        if (etcEnabled){
                            etcCache.removeAlias(position);
                        }
                        if (pvrEnabled){
                            pvrCache.removeAlias(position);
                        }
                        textures.remove(position);
                        Logger.log("Alias delete success");
                    } catch (Exception e){
                        // A failed alias removal is logged and the loop moves on to the next name;
                        // the list line then stays, since textures.remove comes after the cache
                        // calls.
                        Logger.log(e);
                    }

                }
            }

            // Disabled sets keep these empty selections, and the paired checks below skip them
            // through their enabled flags.
            FileSelection dxtTmbCopy = new FileSelection();
            FileSelection etcDatCopy = new FileSelection();
            FileSelection pvrDatCopy = new FileSelection();

            FileSelection etcTmbCopy = new FileSelection();
            FileSelection dxtDatCopy = new FileSelection();
            FileSelection pvrTmbCopy = new FileSelection();

            FileSelection uncTmbCopy = new FileSelection();

            if (dxtEnabled){
                // copyChunks keeps the dat chunks of the surviving textures, using the CopyMode
                // for this set, and copyExcluding keeps the tmb entries whose texture index is not
                // in removeIndexes.
                dxtDatCopy = TextureFileOps.copyChunks(filteredList, CopyMode.modeDxt, dxtDatUri, getApplicationContext());
                dxtTmbCopy = dxtWriter.copyExcluding(removeIndexes);
            }
            if (etcEnabled){
                etcDatCopy = TextureFileOps.copyChunks(filteredList, CopyMode.modeEtc, etcDatUri, getApplicationContext());
                etcTmbCopy = etcWriter.copyExcluding(removeIndexes);
            }
            if (pvrEnabled){
                pvrDatCopy = TextureFileOps.copyChunks(filteredList, CopyMode.modePvr, pvrDatUri, getApplicationContext());
                pvrTmbCopy = pvrWriter.copyExcluding(removeIndexes);
            }
            if (uncEnabled){
                uncTmbCopy = uncWriter.copyExcluding(removeIndexes);
            }

            // && binds tighter than ||, so this reads as !dxtEnabled || (dxtDatCopy.isPaired() &&
            // dxtTmbCopy.isPaired()).
            boolean dxtCopied = !dxtEnabled || dxtDatCopy.isPaired() && dxtTmbCopy.isPaired();
            boolean etcCopied = !etcEnabled || etcDatCopy.isPaired() && etcTmbCopy.isPaired();
            boolean pvrCopied = !pvrEnabled || pvrDatCopy.isPaired() && pvrTmbCopy.isPaired();
            boolean uncCopied = !uncEnabled || uncTmbCopy.isPaired();

            // Commit runs set by set, and each cache is flushed after its own dat and tmb files
            // are committed.
            if (dxtCopied && etcCopied && pvrCopied && uncCopied){

                if (dxtEnabled){
                    TextureFileOps.commitTemp(dxtDatCopy);
                    TextureFileOps.commitTemp(dxtTmbCopy);
                    dxtCache.flush();
                }
                if (etcEnabled){
                    TextureFileOps.commitTemp(etcDatCopy);
                    TextureFileOps.commitTemp(etcTmbCopy);
                    etcCache.flush();
                }
                if (pvrEnabled){
                    TextureFileOps.commitTemp(pvrDatCopy);
                    TextureFileOps.commitTemp(pvrTmbCopy);
                    pvrCache.flush();
                }
                if (uncEnabled){
                    TextureFileOps.commitTemp(uncTmbCopy);
                }

                // The text list is written after every file commit, so its lines match the
                // committed archives.
                TextWriter.writeLines(txtUri, catEntries, textures);

                // A failure here is only logged. The outer catch is not reached, so
                // loadTextureLists does not run for it.
                try {
                    reloadCaches();
                } catch (Exception e) {
                    Logger.log("Error while updating assets");
                }


            } else {
                throw new DecodeException("Error while rebuilding cache");
            }

        } catch (Exception e){
            Logger.log(e);
            // loadTextureLists reads the text list and recreates every writer and cache from the
            // set URIs, replacing the in-memory state changed above.
            loadTextureLists();
        }
    }

    /**
     * Imports files through TextureLoader, which yields a finished data file and tmb file for each
     * input. The same data file is appended to every enabled dat and the same tmb file to every
     * enabled tmb, unc included. Entries get encoding 2 and no mipmaps, whatever importType says.
     */
    private class CompressedImportTask extends AsyncTask<Void, Integer, Void> {

        /**
         * One result per file handled: status 0 for written or aliased, 4 for a TextureException,
         * 5 for an OutOfMemoryError and 6 for anything else. The list is stored in the history
         * database at the end; the other two tasks use the same codes.
         */
        private List<DeleteResult> results = new ArrayList<>();
        private List<String> files;

        public CompressedImportTask(List<String> files){
            this.files = files;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Must run first, because it fills textures and catEntries and creates the writers and
            // caches that every later step uses.
            loadTextureLists();

            if (rebuild) {
                if (needReplace){
                    indeterminate = true;
                    Notification notification = buildNotification(getString(R.string.deletingold), files.size(), progress, true, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(2730, notification);
                    Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
                    localIntent.putExtra("PARAM_STATUS", 100);
                    localIntent.putExtra("PARAM_PROGRESS", progress);
                    localIntent.putExtra("PARAM_TEXTURE", getString(R.string.deletingold));
                    localIntent.putExtra("PARAM_MAX", files.size());
                    localIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(localIntent);

                    // deleteByFileNames matches on each file's base name, so all old entries
                    // sharing an incoming name are removed in one batch before any new data is
                    // appended.
                    deleteByFileNames(files);
                }
            }

            // From here on, the notification shows a determinate bar with files.size() as its
            // maximum.
            indeterminate = false;

            for (String f : files) {

                // Checked once per file. On cancel the loop breaks, the results gathered so far
                // are still stored, and onCancelled finishes.
                if (isCancelled()){
                    Logger.log("Cleaning after import");
                    Logger.log("Import cancelled");
                    break;
                }

                // With addAsRoads set, every item is handled with needReduce on, reduceSize 512
                // and useRle off, and its line gets camNorm false further down.
                if (addAsRoads){
                    needReduce = true;
                    reduceSize = 512;
                    useRle = false;
                }

                Logger.log("Preparing file");

                File file = new File(f);
                String name = file.getName();
                // prepName keeps the full file name, extension included, for progress and results;
                // name is trimmed and possibly renamed below.
                String prepName = file.getName();
                int index;

                currentName = prepName;

                Notification compileNotification = buildNotification(getString(R.string.importingtexture) + " " + prepName, files.size(), progress, false, null);
                NotificationManager compileNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                compileNotificationManager.notify(2730, compileNotification);
                Intent globalIntent = new Intent("com.ixrorix.txdw.progressaction");
                globalIntent.putExtra("PARAM_STATUS", 100);
                globalIntent.putExtra("PARAM_PROGRESS", progress);
                globalIntent.putExtra("PARAM_TEXTURE", prepName);
                globalIntent.putExtra("PARAM_MAX", files.size());
                globalIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(globalIntent);

                try {

                    Logger.log("Loading bitmap");
                    Logger.log("LMCmprsd init");
                    TextureLoader loader = new TextureLoader(name, f, gameName, getApplicationContext());
                    Logger.log("LMCmprsd data");
                    File datFile = loader.getDataFile();
                    Logger.log("LMCmprsd tmb");
                    File tmbFile = loader.getTmbFile();
                    Logger.log("LMCmprsd file check");
                    // An empty data file or tmb file raises a plain Exception, which is recorded
                    // as status 6.
                    if (datFile.length() == 0 || tmbFile.length() == 0) throw new Exception();

                    Logger.log("LMCmprsd img hash");
                    long longImg = loader.getImageHash();
                    Logger.log("Getting image params");
                    // Hashes are compared as this lowercase hex string: a hash of 255 becomes
                    // "ff", and a negative long becomes 16 hex digits.
                    String Img = Long.toHexString(longImg);
                    int Width = loader.getWidth();
                    int Height = loader.getHeight();
                    Logger.log("Setting name");
                    // Only the last extension is stripped, and only when the dot is not the first
                    // character: "a.b.png" becomes "a.b", while ".png" stays ".png".
                    int p = name.lastIndexOf(".");
                    if (p > 0){
                        name = name.substring(0, p);
                    }

                    if (needNameFix) name = name.toLowerCase();

                    TextureDescriptor tmp = new TextureDescriptor(name, Img, Width, Height, 2, false);

                    // Collision handling for the first list entry with this name. Each branch ends
                    // in break right after any deleteTexture call, so the enhanced for loop never
                    // advances over the list that deleteTexture has just changed.
                    for (TextureDescriptor textureDescriptor : textures) if (textureDescriptor.getName().equals(name)) {
                        index = indexOfTexture(textureDescriptor.getName());

                        if (needReplace) {
                            Log.i("TXD_Tool", "replacing");
                            // The sibling flag is copied before deleteTexture removes the
                            // descriptor it comes from.
                            tmp.setHasSibling(textures.get(index).hasSibling());

                            try {
                                deleteTexture(index);
                            } catch (Exception e){
                                throw new TextureException(e.getMessage());
                            }
                            break;
                        } else {
                            if (needSibling) {

                                int dIndex = -1;
                                // In sibling mode the incoming texture is renamed, not the
                                // existing one. "wall" with sibname "night" becomes "wall_night",
                                // and an earlier "wall_night" entry is deleted so the new one
                                // replaces it.
                                name = name + "_" + siblingName;
                                for (TextureDescriptor existing : textures) {
                                    if (existing.getName().equals(name)) {
                                        dIndex = indexOfTexture(existing.getName());
                                    }
                                }
                                if (dIndex != -1) {
                                    try {
                                        deleteTexture(dIndex);
                                    } catch (Exception e){
                                        throw new TextureException(e.getMessage());
                                    }
                                }
                                // The existing entry keeps its name and gets the sibling flag; its
                                // rebuilt line reaches the file with the next writeLines call.
                                textureDescriptor.setHasSibling(true);
                                textureDescriptor.buildLine();
                            } else {
                                // Otherwise the first unused numbered name is chosen: with "wall"
                                // and "wall(1)" present, the new texture becomes "wall(2)". Each
                                // name found restarts the scan from the start of the list.
                                int sibIndex = 1;
                                while (true) {
                                    boolean sibFound = false;
                                    String sibName = name + "(" + String.valueOf(sibIndex) + ")";
                                    for (TextureDescriptor existing : textures) {
                                        if (existing.getName().equals(sibName)) {
                                            sibFound = true;
                                            sibIndex++;
                                            break;
                                        }
                                    }
                                    if (!sibFound) {
                                        name = sibName;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // The loader gets the final name only after collision handling has settled it.
                    loader.setName(name, getApplicationContext());

                    int dxtOffset = 0, dxtSize = 0, etcOffset = 0, etcSize = 0, pvrOffset = 0, pvrSize = 0;

                    // tmp still carries the name from before collision handling, because
                    // tmp.setName runs only on the write path below, so the sibling flag follows
                    // the stripped file name.
                    if (overwrittenNames.contains(tmp.getName())){
                        tmp.setHasSibling(true);
                    }

                    // Deduplication by image hash. originalPosition ends as the list position of
                    // the first entry with an equal hash string, and the image data is then not
                    // written again. With no match, it equals textures.size() and is not used.
                    boolean needWriteImage = true;
                    int originalPosition = 0;

                    for (TextureDescriptor textureDescriptor : textures){
                        if (textureDescriptor.getImg().equals(Img)) {
                            needWriteImage = false;
                            break;
                        }
                        originalPosition++;
                    }

                    // With checkHashSum false, matching images are written in full anyway, and
                    // originalPosition is ignored.
                    if (needWriteImage || !checkHashSum){
                        Logger.log("Compression started");

                        if (dxtEnabled){
                            Logger.log("Setting DXT data");
                            TextureFileOps.appendFile(datFile, dxtDatUri, getApplicationContext());
                            // The cache slot takes the data file's length, cast to int. After the
                            // flush, the cache's last offset and size are what this texture's line
                            // records.
                            dxtCache.addTexture((int)datFile.length());
                            dxtCache.flush();
                            dxtOffset = dxtCache.getLastOffset();
                            dxtSize = dxtCache.getLastSize();
                            dxtWriter.appendFile(tmbFile);
                            dxtWriter.close();
                        }

                        if (etcEnabled){
                            Logger.log("Setting ETC data");
                            TextureFileOps.appendFile(datFile, etcDatUri, getApplicationContext());
                            etcCache.addTexture((int)datFile.length());
                            etcCache.flush();
                            etcOffset = etcCache.getLastOffset();
                            etcSize = etcCache.getLastSize();
                            etcWriter.appendFile(tmbFile);
                            etcWriter.close();
                        }

                        if (pvrEnabled){
                            Logger.log("Setting PVR data");
                            TextureFileOps.appendFile(datFile, pvrDatUri, getApplicationContext());
                            pvrCache.addTexture((int)datFile.length());
                            pvrCache.flush();
                            pvrOffset = pvrCache.getLastOffset();
                            pvrSize = pvrCache.getLastSize();
                            pvrWriter.appendFile(tmbFile);
                            pvrWriter.close();
                        }

                        // The unc set receives only the tmb file; it has no dat file or cache
                        // slot.
                        if (uncEnabled){
                            Logger.log("Setting UNC data");
                            uncWriter.appendFile(tmbFile);
                            uncWriter.close();
                        }
                        Logger.log("Writing txt");

                        // Only now does tmp take the final name, which after sibling or numbered
                        // renaming may differ from the one it was built with.
                        tmp.setName(name);

                        if (dxtEnabled){
                            tmp.setDxtOffset(dxtOffset);
                            tmp.setDxtSize(dxtSize);
                        }

                        if (etcEnabled){
                            tmp.setEtcOffset(etcOffset);
                            tmp.setEtcSize(etcSize);
                        }

                        if (pvrEnabled){
                            tmp.setPvrOffset(pvrOffset);
                            tmp.setPvrSize(pvrSize);
                        }

                        // More than one cat line marks every newly imported texture with the
                        // category flag.
                        if (catEntries.size() > 1) tmp.setHasCategory(true);
                        if (!needCamNorm) tmp.setCamNorm(false);

                        // addAsRoads clears camNorm even when needCamNorm is true.
                        if (addAsRoads) tmp.setCamNorm(false);

                        tmp.buildLine();
                        // The text list is rewritten after each texture, so the file on disk lists
                        // every texture written so far if a later item fails or the run is
                        // cancelled.
                        textures.add(tmp);
                        TextWriter.writeLines(txtUri, catEntries, textures);

                        results.add(new DeleteResult(tmp.getName(), 0));

                    } else {
                        // Alias path: no image data is written. Because continue skips the
                        // progress step at the end of the loop body, this path advances progress
                        // itself, so each file still counts exactly once.
                        addAlias(originalPosition, name);
                        progress++;
                        publishProgress(progress);
                        Logger.log("Import texture finished");
                        results.add(new DeleteResult(name, 0));
                        continue;
                    }

                    loader.close();

                } catch (Throwable e) {

                    // Catching Throwable includes OutOfMemoryError, so a failing file records its
                    // status and the loop moves on to the next file.
                    if (e instanceof TextureException){
                        results.add(new DeleteResult(prepName, 4));
                    } else if (e instanceof OutOfMemoryError) {
                        results.add(new DeleteResult(prepName, 5));
                    } else {
                        results.add(new DeleteResult(prepName, 6));
                    }

                    Logger.log(e);
                }

                Logger.log("Cleaning");

                // Every file reaching this point, written or failed, advances progress by one;
                // receivers see the new value in the broadcast at the next file's start.
                progress++;

                publishProgress(progress);

                Logger.log("Import texture finished");
            }

            // hasFails becomes 1 when any result has a non-zero status, including failures
            // recorded before a cancel.
            int hasFails = 0;

            for (DeleteResult deleteResult : results){
                if (deleteResult.getStatus() != 0){
                    hasFails = 1;
                    break;
                }
            }

            ArchiveEntry historyEntry = new ArchiveEntry(txtUri.getPath(), hasFails, 1, results);
            // The history entry is inserted from doInBackground, so the database write happens on
            // the background thread, and it also happens after a cancelled run.
            TXD_Tool.getInstance().getDatabase().historyDao().insert(historyEntry);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread only when the task was not cancelled, and
            // onCancelled covers the other case, so finishImport runs once per task either way.
            finishImport();
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }
    }

    /**
     * Decodes each image file into an ARGB_8888 Bitmap, optionally downsampled and then trimmed to
     * multiples of four. It hashes the image's RGBA bytes with txdt.GetTexImg and encodes it with
     * TextureEncoder and TextureDataReader into every enabled set. Results, collision handling and
     * deduplication follow the same rules as CompressedImportTask.
     */
    private class BitmapImportTask extends AsyncTask<Void, Integer, Void> {

        private List<DeleteResult> results = new ArrayList<>();
        private List<String> files;

        public BitmapImportTask(List<String> files){
            this.files = files;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadTextureLists();

            if (rebuild) {
                if (needReplace){
                    indeterminate = true;
                    Notification notification = buildNotification(getString(R.string.deletingold), files.size(), progress, true, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(2730, notification);
                    Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
                    localIntent.putExtra("PARAM_STATUS", 100);
                    localIntent.putExtra("PARAM_PROGRESS", progress);
                    localIntent.putExtra("PARAM_TEXTURE", getString(R.string.deletingold));
                    localIntent.putExtra("PARAM_MAX", files.size());
                    localIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(localIntent);

                    Log.i("TXD_Tool", "Started import with fast overwrite");
                    Logger.log("Started import with fast overwrite");

                    // Same batch deletion by base file name as in the compressed import.
                    deleteByFileNames(files);
                }
            }

            indeterminate = false;

            for (String f : files) {

                // Same cancellation handling as the compressed import.
                if (isCancelled()){
                    Logger.log("Cleaning after import");
                    Logger.log("Import cancelled");
                    break;
                }

                if (addAsRoads){
                    needReduce = true;
                    reduceSize = 512;
                    useRle = false;

                }

                // Requests a collection before each file so the previous item's bitmaps and
                // buffers can be freed; the runtime may ignore the request.
                System.gc();
                Logger.log("Preparing file");


                File file = new File(f);
                String name = file.getName();
                String prepName = file.getName();
                int index;

                currentName = prepName;

                Notification compileNotification = buildNotification(getString(R.string.importingtexture) + " " + prepName, files.size(), progress, false, null);
                NotificationManager compileNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                compileNotificationManager.notify(2730, compileNotification);
                Intent globalIntent = new Intent("com.ixrorix.txdw.progressaction");
                globalIntent.putExtra("PARAM_STATUS", 100);
                globalIntent.putExtra("PARAM_PROGRESS", progress);
                globalIntent.putExtra("PARAM_TEXTURE", prepName);
                globalIntent.putExtra("PARAM_MAX", files.size());
                globalIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(globalIntent);

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // Two-pass decode: the first pass fills only outWidth and outHeight, from
                    // which computeSampleSize picks the factor. A 4096x4096 file with reduceSize
                    // 2048 gets inSampleSize 2 and decodes at 2048x2048.
                    if (needReduce){
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(f, options);
                        options.inSampleSize = computeSampleSize(options, reduceSize, reduceSize);
                        options.inJustDecodeBounds = false;
                    }

                    Logger.log("Loading bitmap");
                    // decodeFile returns null for a file it cannot decode. The getWidth call below
                    // then throws, and the file is recorded with status 6.
                    Bitmap bitmap = BitmapFactory.decodeFile(f, options);

                    // resize if needed

                    if (bitmap.getWidth() % 4 != 0 || bitmap.getHeight() % 4 != 0){
                        // Each side is cut down to the nearest lower multiple of four by
                        // rescaling, so 1023x514 becomes 1020x512.
                        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() - bitmap.getWidth() % 4, bitmap.getHeight() - bitmap.getHeight() % 4, true);
                    }

                    // Each ARGB int becomes four bytes in R, G, B, A order, so a 512x512 image
                    // gives a 1,048,576-byte buffer. This buffer feeds only the hash; the encoders
                    // are given the Bitmap itself.
                    int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    byte[] buffer = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
                    int i = 0;
                    Logger.log("Calculating hash");
                    for (int p : pixels) {
                        int r = Color.red(p);
                        int g = Color.green(p);
                        int b = Color.blue(p);
                        int a = Color.alpha(p);
                        buffer[i] = (byte)r;
                        i++;
                        buffer[i] = (byte)g;
                        i++;
                        buffer[i] = (byte)b;
                        i++;
                        buffer[i] = (byte)a;
                        i++;
                    }

                    // The hash is taken from the pixels after downsampling and trimming, together
                    // with baseName.
                    long longImg = txdt.GetTexImg(buffer, baseName, getApplicationContext());

                    Logger.log("Getting image params");
                    String Img = Long.toHexString(longImg);
                    int Width = bitmap.getWidth();
                    int Height = bitmap.getHeight();
                    boolean mipmaps = useMipmaps;
                    // Mipmaps are kept only when both sides are powers of two: 512x256 keeps them
                    // and 1020x512 does not. TextureEncoder below still receives useMipmaps, while
                    // TextureDataReader receives this mipmaps value.
                    if (!isPowerOfTwo(bitmap.getWidth()) || !isPowerOfTwo(bitmap.getHeight())) mipmaps = false;
                    int encoding;
                    // importType 0, 2 and 4 record encoding 2 in the line; every other value
                    // records 0.
                    if ((importType == 0) || (importType == 2) || (importType == 4)){
                        encoding = 2;
                    } else {
                        encoding = 0;
                    }
                    Logger.log("Setting name");
                    int p = name.lastIndexOf(".");
                    if (p > 0){
                        name = name.substring(0, p);
                    }

                    if (needNameFix) name = name.toLowerCase();

                    TextureDescriptor tmp = new TextureDescriptor(name, Img, Width, Height, encoding, mipmaps);

                    // Same three-way collision handling as in CompressedImportTask, with the same
                    // break after every deletion.
                    for (TextureDescriptor textureDescriptor : textures) if (textureDescriptor.getName().equals(name)) {
                        index = indexOfTexture(textureDescriptor.getName());

                        if (needReplace) {
                            Log.i("TXD_Tool", "replacing");
                            tmp.setHasSibling(textures.get(index).hasSibling());

                            try {
                                deleteTexture(index);
                            } catch (Exception e){
                                throw new TextureException(e.getMessage());
                            }
                            break;
                        } else {
                            if (needSibling) {

                                int dIndex = -1;
                                name = name + "_" + siblingName;
                                for (TextureDescriptor existing : textures) {
                                    if (existing.getName().equals(name)) {
                                        dIndex = indexOfTexture(existing.getName());
                                    }
                                }
                                if (dIndex != -1) {
                                    try {
                                        deleteTexture(dIndex);
                                    } catch (Exception e){
                                        throw new TextureException(e.getMessage());
                                    }
                                }
                                textureDescriptor.setHasSibling(true);
                                textureDescriptor.buildLine();
                            } else {
                                int sibIndex = 1;
                                while (true) {
                                    boolean sibFound = false;
                                    String sibName = name + "(" + String.valueOf(sibIndex) + ")";
                                    for (TextureDescriptor existing : textures) {
                                        if (existing.getName().equals(sibName)) {
                                            sibFound = true;
                                            sibIndex++;
                                            break;
                                        }
                                    }
                                    if (!sibFound) {
                                        name = sibName;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    int dxtOffset = 0, dxtSize = 0, etcOffset = 0, etcSize = 0, pvrOffset = 0, pvrSize = 0;

                    // As in the compressed import, this check uses the name from before any
                    // renaming.
                    if (overwrittenNames.contains(tmp.getName())){
                        tmp.setHasSibling(true);
                    }

                    // Same hash deduplication as the compressed import: the first entry with an
                    // equal hash string becomes the alias target.
                    boolean needWriteImage = true;

                    int originalPosition = 0;

                    for (TextureDescriptor textureDescriptor : textures){
                        if (textureDescriptor.getImg().equals(Img)){
                            needWriteImage = false;
                            break;
                        }
                        originalPosition++;
                    }

                    if (needWriteImage || !checkHashSum){
                        Logger.log("Compression started");

                        // textures smaller than 8 pixels use a fixed compression type
                        int compressionType = importType;
                        if (Width < 8 || Height < 8) compressionType = 4;

                        // With importformat "1", the default, the texture is encoded once as DXT
                        // data, and the same pixel and thumbnail bytes go into every enabled dat
                        // and tmb. Any other value builds one encoder per set and asks
                        // TextureDataReader for dxt, etc or pvr data respectively.
                        if (PreferenceManager.getDefaultSharedPreferences(ImportService.this).getString("importformat", "1").equals("1")){

                            TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                            TextureDataReader textureDataReader = new TextureDataReader(compressionType, useRle, mipmaps, gameName, Width, Height);

                            byte[] pixelData = textureDataReader.getDxtData(textureEncoder);
                            byte[] thumbData = textureDataReader.getDxtThumbData(textureEncoder);

                            if (dxtEnabled){
                                Logger.log("Setting DXT data");
                                // As with prebuilt files, the cache slot records the appended
                                // length, and the line records the cache's last offset and size.
                                TextureFileOps.appendBytes(pixelData, dxtDatUri, getApplicationContext());
                                dxtCache.addTexture(pixelData.length);
                                dxtCache.flush();
                                dxtOffset = dxtCache.getLastOffset();
                                dxtSize = dxtCache.getLastSize();
                                dxtWriter.appendBytes(thumbData);
                                dxtWriter.close();
                            }

                            if (etcEnabled){
                                Logger.log("Setting ETC data");
                                TextureFileOps.appendBytes(pixelData, etcDatUri, getApplicationContext());
                                etcCache.addTexture(pixelData.length);
                                etcCache.flush();
                                etcOffset = etcCache.getLastOffset();
                                etcSize = etcCache.getLastSize();
                                etcWriter.appendBytes(thumbData);
                                etcWriter.close();
                            }

                            if (pvrEnabled){
                                Logger.log("Setting PVR data");
                                TextureFileOps.appendBytes(pixelData, pvrDatUri, getApplicationContext());
                                pvrCache.addTexture(pixelData.length);
                                pvrCache.flush();
                                pvrOffset = pvrCache.getLastOffset();
                                pvrSize = pvrCache.getLastSize();
                                pvrWriter.appendBytes(thumbData);
                                pvrWriter.close();
                            }

                            if (uncEnabled){
                                Logger.log("Setting UNC data");
                                // The unc tmb gets an RGBA 8888 thumbnail from the encoder instead
                                // of the compressed thumbnail data.
                                byte[] bufr = textureEncoder.encodeRgba8888Thumb();

                                uncWriter.appendBytes(bufr);
                                uncWriter.close();
                            }

                        } else {

                            TextureDataReader textureDataReader = new TextureDataReader(compressionType, useRle, mipmaps, gameName, Width, Height);

                            byte[] pixelData, thumbData;

                            // Each enabled set builds its own encoder from the same bitmap, so the
                            // bitmap must stay unrecycled until the last set is done.
                            if (dxtEnabled){

                                TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                pixelData = textureDataReader.getDxtData(textureEncoder);
                                thumbData = textureDataReader.getDxtThumbData(textureEncoder);

                                Logger.log("Setting DXT data");
                                TextureFileOps.appendBytes(pixelData, dxtDatUri, getApplicationContext());
                                dxtCache.addTexture(pixelData.length);
                                dxtCache.flush();
                                dxtOffset = dxtCache.getLastOffset();
                                dxtSize = dxtCache.getLastSize();
                                dxtWriter.appendBytes(thumbData);
                                dxtWriter.close();
                            }

                            if (etcEnabled){

                                TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                pixelData = textureDataReader.getEtcData(textureEncoder);
                                thumbData = textureDataReader.getEtcThumbData(textureEncoder);

                                Logger.log("Setting ETC data");
                                TextureFileOps.appendBytes(pixelData, etcDatUri, getApplicationContext());
                                etcCache.addTexture(pixelData.length);
                                etcCache.flush();
                                etcOffset = etcCache.getLastOffset();
                                etcSize = etcCache.getLastSize();
                                etcWriter.appendBytes(thumbData);
                                etcWriter.close();
                            }

                            if (pvrEnabled){

                                TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                pixelData = textureDataReader.getPvrData(textureEncoder);
                                thumbData = textureDataReader.getPvrThumbData(textureEncoder);

                                Logger.log("Setting PVR data");
                                TextureFileOps.appendBytes(pixelData, pvrDatUri, getApplicationContext());
                                pvrCache.addTexture(pixelData.length);
                                pvrCache.flush();
                                pvrOffset = pvrCache.getLastOffset();
                                pvrSize = pvrCache.getLastSize();
                                pvrWriter.appendBytes(thumbData);
                                pvrWriter.close();
                            }

                            if (uncEnabled){

                                TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                Logger.log("Setting UNC data");
                                byte[] bufr = textureEncoder.encodeRgba8888Thumb();

                                uncWriter.appendBytes(bufr);
                                uncWriter.close();
                            }

                        }

                        // Recycled only after every encoder on this path has finished with it; the
                        // bitmap cannot be read after this call.
                        bitmap.recycle();

                        Logger.log("Writing txt");

                        tmp.setName(name);

                        if (dxtEnabled){
                            tmp.setDxtOffset(dxtOffset);
                            tmp.setDxtSize(dxtSize);
                        }

                        if (etcEnabled){
                            tmp.setEtcOffset(etcOffset);
                            tmp.setEtcSize(etcSize);
                        }

                        if (pvrEnabled){
                            tmp.setPvrOffset(pvrOffset);
                            tmp.setPvrSize(pvrSize);
                        }

                        if (catEntries.size() > 1) tmp.setHasCategory(true);
                        if (!needCamNorm) tmp.setCamNorm(false);

                        if (addAsRoads) tmp.setCamNorm(false);

                        tmp.buildLine();

                        textures.add(tmp);
                        TextWriter.writeLines(txtUri, catEntries, textures);

                        results.add(new DeleteResult(tmp.getName(), 0));

                    } else {
                        // Alias path as in the compressed import: its own progress step replaces
                        // the one that continue skips.
                        addAlias(originalPosition, name);
                        progress++;
                        publishProgress(progress);
                        Logger.log("Import texture finished");
                        results.add(new DeleteResult(name, 0));
                        continue;
                    }

                } catch (Throwable e) {

                    if (e instanceof TextureException){
                        results.add(new DeleteResult(prepName, 4));
                    } else if (e instanceof OutOfMemoryError) {
                        results.add(new DeleteResult(prepName, 5));
                    } else {
                        results.add(new DeleteResult(prepName, 6));
                    }

                    Logger.log(e);
                }

                Logger.log("Cleaning");

                progress++;

                publishProgress(progress);

                Logger.log("Import texture finished");
            }

            int hasFails = 0;

            for (DeleteResult deleteResult : results){
                if (deleteResult.getStatus() != 0){
                    hasFails = 1;
                    break;
                }
            }

            ArchiveEntry historyEntry = new ArchiveEntry(txtUri.getPath(), hasFails, 1, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(historyEntry);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishImport();
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }
    }

    /**
     * Imports every texture from one or more TXD files. All readers are opened first to size the
     * progress bar, and old entries are optionally deleted. Each texture is then read as a Bitmap,
     * optionally downsampled, hashed and encoded like in BitmapImportTask, with its encoding taken
     * from the reader's alpha flag instead of from importType.
     */
    private class TxdImportTask extends AsyncTask<Void, Integer, Void> {

        private List<DeleteResult> results = new ArrayList<>();

        private List<Uri> txdUris;
        private List<String> txdNames;

        public TxdImportTask(List<Uri> txdUris, List<String> txdNames){
            this.txdUris = txdUris;
            this.txdNames = txdNames;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadTextureLists();

            List<TxdReader> txdReaders = new ArrayList<>();

            Logger.log("Loading txds");
            int readerIndex = 0;
            for (Uri tUri : txdUris){

                TxdReader txdReader = new TxdReader(tUri, txdNames.get(readerIndex));

                txdReaders.add(txdReader);

                readerIndex++;

                // Summed before any texture is imported, so every progress update below shares one
                // maximum. totalItems is a service field and keeps growing if another TXD start
                // runs in the same instance.
                totalItems += txdReader.getTextureCount();
            }

            if (rebuild) {
                if (needReplace){
                    indeterminate = true;
                    // During deletion, the maximum is the number of TXD files, not totalItems.
                    Notification notification = buildNotification(getString(R.string.deletingold), txdUris.size(), progress, true, null);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(2730, notification);
                    Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
                    localIntent.putExtra("PARAM_STATUS", 100);
                    localIntent.putExtra("PARAM_PROGRESS", progress);
                    localIntent.putExtra("PARAM_TEXTURE", getString(R.string.deletingold));
                    localIntent.putExtra("PARAM_MAX", txdUris.size());
                    localIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(localIntent);

                    Log.i("TXD_Tool", "Started import with fast overwrite");
                    Logger.log("Started import with fast overwrite");

                    // deleteOverwritten collects matching names over all readers, so one batch
                    // deletion covers every TXD.
                    deleteOverwritten(txdReaders);
                }
            }

            Logger.log("Preparing txd textures");

            indeterminate = false;
            // Switches the display to a determinate bar over totalItems before the first texture
            // is handled.
            currentName = getString(R.string.importpreparing);
            Notification notification = buildNotification(getString(R.string.importpreparing), totalItems, progress, false, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(2730, notification);
            Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
            localIntent.putExtra("PARAM_STATUS", 100);
            localIntent.putExtra("PARAM_PROGRESS", progress);
            localIntent.putExtra("PARAM_TEXTURE", currentName);
            localIntent.putExtra("PARAM_MAX", totalItems);
            localIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
            sendBroadcast(localIntent);

            int count = txdReaders.size();

            for (TxdReader txdReader : txdReaders) {

                // Checked once per TXD; together with the check inside the inner loop, this stops
                // the whole import after the current texture.
                if (isCancelled()) {break;}

                // With several TXDs the sibling suffix is each reader's path, so clashing names
                // become name_path; with a single TXD the intent's sibname is kept.
                if (count != 1){
                    siblingName = txdReader.getPath();
                }

                System.gc();

                int textureCount = txdReader.getTextureCount();
                // Alpha flags are loaded before hasAlpha is read for each texture below;
                // deleteOverwritten has already loaded them for the same readers.
                txdReader.loadAlphaFlags();

                for (int l = 0; l < textureCount; l++) {

                    // The inner loop breaks, and the outer check then stops the remaining TXDs.
                    if (isCancelled()){
                        Logger.log("Import txd cancelled");
                        break;
                    }

                    System.gc();

                    String name = txdReader.getName(l);
                    String prepName = txdReader.getName(l);
                    int index;

                    currentName = prepName;

                    Notification compileNotification = buildNotification(getString(R.string.importingtexture) + " " + prepName, totalItems, progress, false, null);
                    NotificationManager compileNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    compileNotificationManager.notify(2730, compileNotification);
                    Intent globalIntent = new Intent("com.ixrorix.txdw.progressaction");
                    globalIntent.putExtra("PARAM_STATUS", 100);
                    globalIntent.putExtra("PARAM_PROGRESS", progress);
                    globalIntent.putExtra("PARAM_TEXTURE", prepName);
                    globalIntent.putExtra("PARAM_MAX", totalItems);
                    globalIntent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(globalIntent);

                    if (addAsRoads){
                        needReduce = true;
                        reduceSize = 512;
                        useRle = false;
                    }

                    try {

                        Logger.log("Loading bitmap");
                        Bitmap bitmap = txdReader.readBitmap(l);

                        // The decoded bitmap is resized by integer division of both sides, without
                        // filtering and without the multiple-of-four trim done for image files.
                        // Example: 4096x2048 with reduceSize 2048 gives factor 2, so the result is
                        // 2048x1024.
                        if (needReduce){
                            int resizedHeight = bitmap.getHeight();
                            int resizedWidth = bitmap.getWidth();
                            int sampleSize = calculateSampleSize(resizedWidth, resizedHeight, reduceSize, reduceSize);
                            resizedHeight /= sampleSize;
                            resizedWidth /= sampleSize;
                            bitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, false);
                        }

                        boolean alpha = txdReader.hasAlpha(l);

                        Logger.log("Calculating hash");

                        int[] pixels = new int[bitmap.getHeight() * bitmap.getWidth()];

                        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        byte[] buffer = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
                        int i = 0;
                        for (int p : pixels) {
                            int r = Color.red(p);
                            int g = Color.green(p);
                            int b = Color.blue(p);
                            int a = Color.alpha(p);
                            buffer[i] = (byte) r;
                            i++;
                            buffer[i] = (byte) g;
                            i++;
                            buffer[i] = (byte) b;
                            i++;
                            buffer[i] = (byte) a;
                            i++;
                        }
                        Logger.log("Getting image params");
                        long longImg = txdt.GetTexImg(buffer, baseName, getApplicationContext());

                        String Img = Long.toHexString(longImg);
                        int Width = bitmap.getWidth();
                        int Height = bitmap.getHeight();
                        boolean mipmaps = useMipmaps;
                        if (!isPowerOfTwo(bitmap.getWidth()) || !isPowerOfTwo(bitmap.getHeight())) mipmaps = false;
                        // A texture with alpha records encoding 1 and, through the XOR with 1
                        // below, compression type 0; a texture without alpha records encoding 0
                        // and compression type 1.
                        int encoding = 0;
                        if (alpha) {
                            encoding = 1;
                        } else {
                            encoding = 0;
                        }
                        // textures smaller than 8 pixels use a fixed compression type
                        int compressionType = encoding ^ 1;
                        if (Width < 8 || Height < 8) compressionType = 4;
                        Logger.log("Setting name");
                        int p = name.lastIndexOf(".");
                        if (p > 0) {
                            name = name.substring(0, p);
                        }

                        if (needNameFix) name = name.toLowerCase();

                        TextureDescriptor tmp = new TextureDescriptor(name, Img, Width, Height, encoding, mipmaps);

                        // Same three-way collision handling as in the other tasks, and each branch
                        // breaks straight after deleteTexture changes the list.
                        for (TextureDescriptor textureDescriptor : textures)
                            if (textureDescriptor.getName().equals(name)) {
                                index = indexOfTexture(textureDescriptor.getName());

                                if (needReplace) {
                                    tmp.setHasSibling(textures.get(index).hasSibling());

                                    try {
                                        deleteTexture(index);
                                    } catch (Exception e) {
                                        throw new TextureException(e.getMessage());
                                    }
                                    break;
                                } else {
                                    if (needSibling) {

                                        int dIndex = -1;
                                        name = name + "_" + siblingName;
                                        for (TextureDescriptor existing : textures) {
                                            if (existing.getName().equals(name)) {
                                                dIndex = indexOfTexture(existing.getName());
                                            }
                                        }
                                        if (dIndex != -1) {
                                            try {
                                                deleteTexture(dIndex);
                                            } catch (Exception e) {
                                                throw new TextureException(e.getMessage());
                                            }
                                        }
                                        textureDescriptor.setHasSibling(true);
                                        textureDescriptor.buildLine();
                                    } else {
                                        int sibIndex = 1;
                                        while (true) {
                                            boolean sibFound = false;
                                            String sibName = name + "(" + String.valueOf(sibIndex) + ")";
                                            for (TextureDescriptor existing : textures) {
                                                if (existing.getName().equals(sibName)) {
                                                    sibFound = true;
                                                    sibIndex++;
                                                    break;
                                                }
                                            }
                                            if (!sibFound) {
                                                name = sibName;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }

                        int dxtOffset = 0, dxtSize = 0, etcOffset = 0, etcSize = 0, pvrOffset = 0, pvrSize = 0;

                        if (overwrittenNames.contains(tmp.getName())){
                            tmp.setHasSibling(true);
                        }

                        boolean needWriteImage = true;

                        int originalPosition = 0;

                        for (TextureDescriptor textureDescriptor : textures){
                            if (textureDescriptor.getImg().equals(Img)){
                                needWriteImage = false;
                                break;
                            }
                            originalPosition++;
                        }

                        if (needWriteImage || !checkHashSum){

                            Logger.log("Compression started");

                            // Same two encoding paths as in BitmapImportTask, chosen by the
                            // importformat preference.
                            if (PreferenceManager.getDefaultSharedPreferences(ImportService.this).getString("importformat", "1").equals("1")){

                                TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                TextureDataReader textureDataReader = new TextureDataReader(compressionType, useRle, mipmaps, gameName, Width, Height);

                                byte[] pixelData = textureDataReader.getDxtData(textureEncoder);
                                byte[] thumbData = textureDataReader.getDxtThumbData(textureEncoder);

                                if (dxtEnabled){
                                    Logger.log("Setting DXT data");
                                    TextureFileOps.appendBytes(pixelData, dxtDatUri, getApplicationContext());
                                    dxtCache.addTexture(pixelData.length);
                                    dxtCache.flush();
                                    dxtOffset = dxtCache.getLastOffset();
                                    dxtSize = dxtCache.getLastSize();
                                    dxtWriter.appendBytes(thumbData);
                                    dxtWriter.close();
                                }

                                if (etcEnabled){
                                    Logger.log("Setting ETC data");
                                    TextureFileOps.appendBytes(pixelData, etcDatUri, getApplicationContext());
                                    etcCache.addTexture(pixelData.length);
                                    etcCache.flush();
                                    etcOffset = etcCache.getLastOffset();
                                    etcSize = etcCache.getLastSize();
                                    etcWriter.appendBytes(thumbData);
                                    etcWriter.close();
                                }

                                if (pvrEnabled){
                                    Logger.log("Setting PVR data");
                                    TextureFileOps.appendBytes(pixelData, pvrDatUri, getApplicationContext());
                                    pvrCache.addTexture(pixelData.length);
                                    pvrCache.flush();
                                    pvrOffset = pvrCache.getLastOffset();
                                    pvrSize = pvrCache.getLastSize();
                                    pvrWriter.appendBytes(thumbData);
                                    pvrWriter.close();
                                }

                                if (uncEnabled){
                                    Logger.log("Setting UNC data");
                                    byte[] bufr = textureEncoder.encodeRgba8888Thumb();

                                    uncWriter.appendBytes(bufr);
                                    uncWriter.close();
                                }

                            } else {

                                TextureDataReader textureDataReader = new TextureDataReader(compressionType, useRle, mipmaps, gameName, Width, Height);

                                byte[] pixelData, thumbData;

                                if (dxtEnabled){

                                    TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                    pixelData = textureDataReader.getDxtData(textureEncoder);
                                    thumbData = textureDataReader.getDxtThumbData(textureEncoder);

                                    Logger.log("Setting DXT data");
                                    TextureFileOps.appendBytes(pixelData, dxtDatUri, getApplicationContext());
                                    dxtCache.addTexture(pixelData.length);
                                    dxtCache.flush();
                                    dxtOffset = dxtCache.getLastOffset();
                                    dxtSize = dxtCache.getLastSize();
                                    dxtWriter.appendBytes(thumbData);
                                    dxtWriter.close();
                                }

                                if (etcEnabled){

                                    TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                    pixelData = textureDataReader.getEtcData(textureEncoder);
                                    thumbData = textureDataReader.getEtcThumbData(textureEncoder);

                                    Logger.log("Setting ETC data");
                                    TextureFileOps.appendBytes(pixelData, etcDatUri, getApplicationContext());
                                    etcCache.addTexture(pixelData.length);
                                    etcCache.flush();
                                    etcOffset = etcCache.getLastOffset();
                                    etcSize = etcCache.getLastSize();
                                    etcWriter.appendBytes(thumbData);
                                    etcWriter.close();
                                }

                                if (pvrEnabled){

                                    TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                    pixelData = textureDataReader.getPvrData(textureEncoder);
                                    thumbData = textureDataReader.getPvrThumbData(textureEncoder);

                                    Logger.log("Setting PVR data");
                                    TextureFileOps.appendBytes(pixelData, pvrDatUri, getApplicationContext());
                                    pvrCache.addTexture(pixelData.length);
                                    pvrCache.flush();
                                    pvrOffset = pvrCache.getLastOffset();
                                    pvrSize = pvrCache.getLastSize();
                                    pvrWriter.appendBytes(thumbData);
                                    pvrWriter.close();
                                }

                                if (uncEnabled){

                                    TextureEncoder textureEncoder = new TextureEncoder(name, bitmap, Width, Height, useRle, useMipmaps, etcDithering, dxtFormat, etcFormat, gameName, getApplicationContext());

                                    Logger.log("Setting UNC data");
                                    byte[] bufr = textureEncoder.encodeRgba8888Thumb();

                                    uncWriter.appendBytes(bufr);
                                    uncWriter.close();
                                }
                            }
                            bitmap.recycle();

                            Logger.log("Writing txt");

                            tmp.setName(name);

                            if (dxtEnabled) {
                                tmp.setDxtOffset(dxtOffset);
                                tmp.setDxtSize(dxtSize);
                            }

                            if (etcEnabled) {
                                tmp.setEtcOffset(etcOffset);
                                tmp.setEtcSize(etcSize);
                            }

                            if (pvrEnabled) {
                                tmp.setPvrOffset(pvrOffset);
                                tmp.setPvrSize(pvrSize);
                            }

                            if (catEntries.size() > 1) tmp.setHasCategory(true);
                            if (!needCamNorm) tmp.setCamNorm(false);

                            if (addAsRoads) tmp.setCamNorm(false);

                            tmp.buildLine();

                            // Appended after every existing entry, with the text list written out
                            // per texture as in the other tasks.
                            textures.add(tmp);
                            TextWriter.writeLines(txtUri, catEntries, textures);

                            bitmap.recycle();

                            results.add(new DeleteResult(tmp.getName(), 0));

                        } else {
                            // Alias path: it takes its own progress step, since continue skips the
                            // shared one.
                            addAlias(originalPosition, name);
                            progress++;
                            publishProgress(progress);
                            results.add(new DeleteResult(name, 0));
                            continue;
                        }

                    } catch (Throwable e) {

                        if (e instanceof TextureException){
                            results.add(new DeleteResult(prepName, 4));
                        } else if (e instanceof OutOfMemoryError) {
                            results.add(new DeleteResult(prepName, 5));
                        } else {
                            results.add(new DeleteResult(prepName, 6));
                        }

                        Logger.log(e);
                    }

                    Logger.log("Cleaning");

                    progress++;

                    publishProgress(progress);

                    Logger.log("Import texture finished");

                }
            }

            int hasFails = 0;

            for (DeleteResult deleteResult : results){
                if (deleteResult.getStatus() != 0){
                    hasFails = 1;
                    break;
                }
            }

            ArchiveEntry historyEntry = new ArchiveEntry(txtUri.getPath(), hasFails, 1, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(historyEntry);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Logged after finishImport, which has already stopped the service if this was the
            // last running task.
            finishImport();
            Logger.log("Import finished");
        }

        @Override
        protected void onCancelled() {
            finishImport();
        }

    }

    /**
     * Turns file paths into entry names the way the import loops do: it drops the last extension
     * and lowercases when needNameFix is set. It then collects every list entry with exactly that
     * name, so "/sdcard/Wall.PNG" with needNameFix becomes "wall". Numbered or sibling variants
     * such as "wall(1)" or "wall_night" are not matched.
     */
    private void deleteByFileNames(List<String> files){

        HashSet<String> deleteNames = new HashSet<>();

        for (String p : files){
            File file = new File(p);
            String name = file.getName();
            int dotIndex = name.lastIndexOf(".");

            if (dotIndex > 0){
                name = name.substring(0, dotIndex);
            }

            if (needNameFix) name = name.toLowerCase();

            for (TextureDescriptor textureDescriptor : textures){
                if (textureDescriptor.getName().equals(name)) {
                    deleteNames.add(textureDescriptor.getName());
                    // Names whose entry carries the sibling flag go into overwrittenNames, so the
                    // reimported texture gets the flag back.
                    if (textureDescriptor.hasSibling()) overwrittenNames.add(textureDescriptor.getName());
                }
            }
        }

        Log.i("TXD_Tool", "delete size " + String.valueOf(deleteNames.size()));
        Logger.log("delete size " + String.valueOf(deleteNames.size()));

        // With no matches, deleteTextures is skipped and no archive file is rewritten.
        if (deleteNames.size() > 0){
            deleteTextures(deleteNames);
        }
    }

    /**
     * Runs once the work ends, from onPostExecute or, after cancel(), from onCancelled. It
     * broadcasts status 200 with the archive URIs, posts a tappable completion notification,
     * releases the wake lock once and, after the last task started, stops the service.
     */
    private void finishImport(){
        broadcastRebuildStatus();

        Intent notificationIntent = new Intent(this, MainContentActivity.class);
        // The tap intent carries the same keys that onStartCommand reads, plus reload, so
        // MainContentActivity is handed the archive that was just changed.
        if (dxtEnabled){
            notificationIntent.putExtra("dxtdat", dxtDatUri.toString());
            notificationIntent.putExtra("dxttmb", dxtTmbUri.toString());
            notificationIntent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (etcEnabled){
            notificationIntent.putExtra("etcdat", etcDatUri.toString());
            notificationIntent.putExtra("etctmb", etcTmbUri.toString());
            notificationIntent.putExtra("etctoc", etcTocUri.toString());
        }
        if (pvrEnabled){
            notificationIntent.putExtra("pvrdat", pvrDatUri.toString());
            notificationIntent.putExtra("pvrtmb", pvrTmbUri.toString());
            notificationIntent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (uncEnabled){
            notificationIntent.putExtra("unctmb", uncTmbUri.toString());
        }
        notificationIntent.putExtra("txt", txtUri.toString());
        notificationIntent.putExtra("game", gameName);
        notificationIntent.putExtra("txtname", txdName);
        notificationIntent.putExtra("reload", true);
        // Request code 1 with FLAG_UPDATE_CURRENT makes a later completion replace the extras of
        // an earlier pending intent instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = buildNotification(getString(R.string.importcomplete), 0, 0, false, pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under id 1 rather than 2730, so the notice stays after stopForeground(true)
        // removes the progress notification.
        notificationManager.notify(1, notification);

        try {
            if (wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Logger.log("Can not release wakelock");
        }
        // Example: two starts raise tasks to 2. The first finish brings it to 1 and returns with
        // the service still in the foreground; the second brings it to 0 and stops the service.
        if (--tasks > 0) return;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returned from onBind. Each getter reads the service's shared fields directly, so clients see
     * whatever the task last wrote, and cancel goes through cancelImport.
     */
    public class ImportBinder extends Binder {

        public void cancel(){
            cancelImport();
        }

        public boolean isCancelled (){
            return cancelled;
        }

        public boolean isIndeterminate (){
            return indeterminate;
        }

        /**
         * For file imports the total is the size of paths after directory expansion; for TXD
         * imports it is the texture count over all TXDs.
         */
        public int getTotal(){
            if (isTxdImport) return totalItems;
            return paths.size();
        }

        public int getProgress(){
            return progress;
        }

        public String getCurrentName(){
            return currentName;
        }
    }

    /**
     * TXD counterpart of deleteByFileNames. Names come from the textures inside each TXD, are
     * trimmed and lowercased the same way, and all matches are removed in one deleteTextures call.
     */
    private void deleteOverwritten (List<TxdReader> txdReaders){
        HashSet<String> deleteNames = new HashSet<>();
        for (TxdReader txdReader : txdReaders) {
            int textureCount = txdReader.getTextureCount();
            txdReader.loadAlphaFlags();
            for (int l = 0; l < textureCount; l++) {
                String name = txdReader.getName(l);

                int dotIndex = name.lastIndexOf(".");

                if (dotIndex > 0){
                    name = name.substring(0, dotIndex);
                }

                if (needNameFix) name = name.toLowerCase();

                for (TextureDescriptor textureDescriptor : textures){
                    if (textureDescriptor.getName().equals(name)) {
                        deleteNames.add(textureDescriptor.getName());
                        if (textureDescriptor.hasSibling()) overwrittenNames.add(textureDescriptor.getName());
                    }
                }
            }
        }
        if (deleteNames.size() > 0){
            deleteTextures(deleteNames);
        }
    }

    /**
     * n & (n - 1) clears the lowest set bit, leaving 0 only when n has at most one bit set: 512 &
     * 511 is 0, while 1020 & 1019 is 1016. Zero also returns true.
     */
    private boolean isPowerOfTwo(int n){
        return (n & (n - 1)) == 0;
    }

    /**
     * Lines of four or more characters starting with "cat" become ModelDefinitions, and all others
     * become TextureDescriptors. Shorter lines and lines that fail to parse are logged and
     * skipped. If the text file cannot be opened, both lists stay empty and the writers are still
     * created below. The lists are emptied first, so each call reads the files as they are.
     */
    private void loadTextureLists(){
        textures.clear();
        catEntries.clear();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(txtUri)));
            String s;

            while ((s = bufferedReader.readLine()) != null){
                try {
                    if (s.length() > 3) {

                        if (!s.substring(0, 3).equals("cat")) {
                            textures.add(new TextureDescriptor(s));
                        } else {
                            catEntries.add(new ModelDefinition(s));

                        }
                    } else {
                        Logger.log("Not enough line length. Skipping this line...");
                    }
                } catch (Exception e) {
                    Logger.log("Unable to parse line: " + s);
                    Logger.log(e);
                }
            }

            bufferedReader.close();

        } catch (Exception e) {
            Logger.log("Error while reading txt file.");
            Logger.log(e);
        }

        if (dxtEnabled){
            // Writers and caches are recreated on each call from the set's tmb and toc URIs,
            // replacing those from any earlier load.
            dxtWriter = new TmbFile(dxtTmbUri, gameName, getApplicationContext());
            dxtCache = new CacheFile(dxtTocUri, getApplicationContext());
            List<Integer> dxtChunkSizes = new ArrayList<>();
            List<ByteOffset> dxtOffsets = new ArrayList<>();

            dxtOffsets = dxtCache.getOffsets();

            dxtChunkSizes = dxtCache.getSizes();

            // The entry count is the number of slots in the toc table; the total starts as the
            // number of entries in the tmb file.
            dxtEntryCount = dxtChunkSizes.size();

            dxtTotal = dxtWriter.count();

            int i = 0;
            try {
                // Offsets and sizes are assigned by list position, aliases included. If the table
                // has fewer slots than the list has lines, get throws and the empty catch ends the
                // loop, so the remaining descriptors keep the values they had.
                for (TextureDescriptor textureDescriptor : textures){

                    textureDescriptor.setDxtOffset(dxtOffsets.get(i).getValue());
                    textureDescriptor.setDxtSize(dxtChunkSizes.get(i));
                    i++;
                }
            } catch (Exception e) {}
        }
        if (etcEnabled){
            etcWriter = new TmbFile(etcTmbUri, gameName, getApplicationContext());
            etcCache = new CacheFile(etcTocUri, getApplicationContext());
            List<Integer> etcChunkSizes = new ArrayList<>();
            List<ByteOffset> etcOffsets = new ArrayList<>();

            etcOffsets = etcCache.getOffsets();

            etcChunkSizes = etcCache.getSizes();

            etcEntryCount = etcChunkSizes.size();

            etcTotal = etcWriter.count();

            int i = 0;
            try {
                for (TextureDescriptor textureDescriptor : textures){

                    textureDescriptor.setEtcOffset(etcOffsets.get(i).getValue());
                    textureDescriptor.setEtcSize(etcChunkSizes.get(i));
                    i++;
                }
            } catch (Exception e) {}
        }
        if (pvrEnabled){
            pvrWriter = new TmbFile(pvrTmbUri, gameName, getApplicationContext());
            pvrCache = new CacheFile(pvrTocUri, getApplicationContext());
            List<Integer> pvrChunkSizes = new ArrayList<>();
            List<ByteOffset> pvrOffsets = new ArrayList<>();

            pvrOffsets = pvrCache.getOffsets();

            pvrChunkSizes = pvrCache.getSizes();

            int i = 0;
            try {
                for (TextureDescriptor textureDescriptor : textures){

                    textureDescriptor.setPvrOffset(pvrOffsets.get(i).getValue());
                    textureDescriptor.setPvrSize(pvrChunkSizes.get(i));
                    i++;
                }
            } catch (Exception e) {}

            // Same steps as for the other sets, with the counts read after the offsets.
            pvrEntryCount = pvrChunkSizes.size();

            pvrTotal = pvrWriter.count();
        }

        if (uncEnabled){
            uncWriter = new TmbFile(uncTmbUri, gameName, getApplicationContext());

            uncTotal = uncWriter.count();
        }

        // Giving each texture its texture index

        int trueIndex = 0;

        // The texture index is the ordinal among "Texture" lines only, and tmb entries are
        // addressed by it. Cache slots are addressed by list position, which counts aliases too.
        // Example: [Texture A, Alias B, Texture C] gives A texture index 0 and C texture index 1,
        // while C sits at list position 2.
        for (TextureDescriptor textureDescriptor : textures){
            if (textureDescriptor.getType().equals("Texture")){
                textureDescriptor.setTextureIndex(trueIndex);
                trueIndex++;
            }
        }

        Logger.log("Offsets load success.");

        // textureCount counts every list line, aliases included.
        textureCount = textures.size();

        // aliasCount is added to and not cleared here, so each call adds the aliases it finds to
        // the count from earlier calls.
        for (TextureDescriptor textureDescriptor : textures){
            if (textureDescriptor.getType().equals("Alias")){
                aliasCount++;
            }
        }

        if (dxtEnabled){

            int dxtTextureCount = dxtEntryCount;

            // A set's total grows by the alias count only when its table holds exactly one slot
            // per list line, aliases included.
            if (dxtTextureCount == textureCount) dxtTotal += aliasCount;

        }

        if (etcEnabled){

            int etcTextureCount = etcEntryCount;

            if (etcTextureCount == textureCount) etcTotal += aliasCount;

        }

        if (pvrEnabled){

            int pvrTextureCount = pvrEntryCount;

            if (pvrTextureCount == textureCount) pvrTotal += aliasCount;

        }

        if (uncEnabled){
            uncTotal += aliasCount;

            // uncTotal ends equal to textureCount, the number of list lines.
            uncTotal = textureCount;
        }

    }

    private void removeAlias(int position){

            // Each enabled cache drops the slot at the alias's list position and is flushed before
            // the line itself is removed, keeping slots and lines aligned.
            if (dxtEnabled){
                dxtCache.removeAlias(position);
                dxtCache.flush();
            }
            if (etcEnabled){
                etcCache.removeAlias(position);
                etcCache.flush();
            }
            if (pvrEnabled){
                pvrCache.removeAlias(position);
                pvrCache.flush();
            }

        String textureName = textures.get(position).getName();

        for (TextureDescriptor textureDescriptor : textures) if (textureDescriptor.getName().equals(textureName)){
            break;
        }

            // Aliases have no texture index, so removing this line leaves every Texture's ordinal
            // unchanged.
            textures.remove(position);

        TextWriter.writeLines(txtUri, catEntries, textures);
    }

    /**
     * Status 200 tells receivers that a task has ended. The extras use the same keys that
     * onStartCommand reads, so the archive can be reopened from them. It is sent once per task
     * from finishImport, also after a cancel.
     */
    private void broadcastRebuildStatus(){
        Intent localIntent = new Intent("com.ixrorix.txdw.progressaction");
        localIntent.putExtra("PARAM_STATUS", 200);
        if (dxtEnabled){
            localIntent.putExtra("dxtdat", dxtDatUri.toString());
            localIntent.putExtra("dxttmb", dxtTmbUri.toString());
            localIntent.putExtra("dxttoc", dxtTocUri.toString());
        }
        if (etcEnabled){
            localIntent.putExtra("etcdat", etcDatUri.toString());
            localIntent.putExtra("etctmb", etcTmbUri.toString());
            localIntent.putExtra("etctoc", etcTocUri.toString());
        }
        if (pvrEnabled){
            localIntent.putExtra("pvrdat", pvrDatUri.toString());
            localIntent.putExtra("pvrtmb", pvrTmbUri.toString());
            localIntent.putExtra("pvrtoc", pvrTocUri.toString());
        }
        if (uncEnabled){
            localIntent.putExtra("unctmb", uncTmbUri.toString());
        }
        localIntent.putExtra("txt", txtUri.toString());
        localIntent.putExtra("game", gameName);
        localIntent.putExtra("txtname", txdName);
        sendBroadcast(localIntent);
    }

    /**
     * Removes the line, and reloadCaches then reassigns offsets and texture indexes to the
     * remaining lines before the text list is written. The caller must already have removed the
     * matching cache slots, or each later line reads the slot of its neighbour.
     */
    private void removeEntry(int position){
        String textureName = textures.get(position).getName();
        for (TextureDescriptor textureDescriptor : textures) if (textureDescriptor.getName().equals(textureName)){
            break;
        }
        textures.remove(position);
        reloadCaches();
        TextWriter.writeLines(txtUri, catEntries, textures);
    }

    /**
     * Copies offsets and sizes from the in-memory caches into each descriptor by list position,
     * recreates the tmb writers and renumbers texture indexes. Unlike in loadTextureLists, the
     * offset loops have no catch, so a cache with fewer slots than there are lines throws
     * IndexOutOfBoundsException to the caller.
     */
    private void reloadCaches(){
        if (dxtEnabled){
            List<ByteOffset> dxtOffsets = new ArrayList<>();
            List<Integer> dxtSizes = new ArrayList<>();

            dxtOffsets = dxtCache.getOffsets();
            dxtSizes = dxtCache.getSizes();

            int i = 0;
            for (TextureDescriptor textureDescriptor : textures){

                textureDescriptor.setDxtOffset(dxtOffsets.get(i).getValue());
                textureDescriptor.setDxtSize(dxtSizes.get(i));
                i++;
            }
        }
        if (etcEnabled){
            List<ByteOffset> etcOffsets = new ArrayList<>();
            List<Integer> etcSizes = new ArrayList<>();

            etcOffsets = etcCache.getOffsets();
            etcSizes = etcCache.getSizes();

            int i = 0;
            for (TextureDescriptor textureDescriptor : textures){

                textureDescriptor.setEtcOffset(etcOffsets.get(i).getValue());
                textureDescriptor.setEtcSize(etcSizes.get(i));
                i++;
            }
        }
        if (pvrEnabled){
            List<ByteOffset> pvrOffsets = new ArrayList<>();
            List<Integer> pvrSizes = new ArrayList<>();

            pvrOffsets = pvrCache.getOffsets();
            pvrSizes = pvrCache.getSizes();

            int i = 0;
            for (TextureDescriptor textureDescriptor : textures){

                textureDescriptor.setPvrOffset(pvrOffsets.get(i).getValue());
                textureDescriptor.setPvrSize(pvrSizes.get(i));
                i++;
            }
        }

        // Writers are recreated on the same URIs after the deletions that closed them, so later
        // appends and deletes go through new TmbFile objects.
        if (dxtEnabled){
            dxtWriter = new TmbFile(dxtTmbUri, gameName, getApplicationContext());
        }
        if (etcEnabled){
            etcWriter = new TmbFile(etcTmbUri, gameName, getApplicationContext());
        }
        if (pvrEnabled){
            pvrWriter = new TmbFile(pvrTmbUri, gameName, getApplicationContext());
        }
        if (uncEnabled){
            uncWriter = new TmbFile(uncTmbUri, gameName, getApplicationContext());
        }

        // Giving each texture its texture index

        int trueIndex = 0;

        // Renumbering keeps deleteEntry correct for the next removal: after Texture A is removed
        // from [A, alias B, C], C's index drops from 1 to 0.
        for (TextureDescriptor textureDescriptor : textures){
            if (textureDescriptor.getType().equals("Texture")){
                textureDescriptor.setTextureIndex(trueIndex);
                trueIndex++;
            }
        }
    }

    /**
     * Binding only hands out the binder, since the import starts through onStartCommand. A client
     * bound before any start sees progress 0 and a null current name.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * One binder per service instance, shared by all bound clients.
     */
    ImportBinder binder = new ImportBinder();
}
