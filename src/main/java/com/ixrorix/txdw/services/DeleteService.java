/*
 * Runs texture deletions as a started and bound foreground service: onStartCommand reads file URIs
 * and the choice of task from the intent extras, then launches one AsyncTask on a background
 * thread. Every task first calls loadOffsets, which parses the txt list into textures and
 * categories and copies each format's offsets and sizes from its toc cache onto the descriptors by
 * position. The list and the caches must therefore stay aligned by position through every removal.
 * Tasks then edit the dat, tmb and toc data, rewrite the txt, may sweep aliases whose affiliate is
 * gone, and refresh the shared fields with reloadIndexes. Progress reaches the user through
 * notification 2830, broadcasts on the progressaction action and the polled DeleteBinder, and each
 * task ends in finishDelete.
 */
package com.ixrorix.txdw.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.activities.MainContentActivity;
import com.ixrorix.txdw.texture.ArchiveEntry;
import com.ixrorix.txdw.texture.ByteOffset;
import com.ixrorix.txdw.texture.DeleteResult;
import com.ixrorix.txdw.texture.FileSelection;
import com.ixrorix.txdw.texture.ModelDefinition;
import com.ixrorix.txdw.texture.TextureDescriptor;
import com.ixrorix.txdw.texture2.CacheFile;
import com.ixrorix.txdw.texture2.CopyMode;
import com.ixrorix.txdw.texture2.DecodeException;
import com.ixrorix.txdw.texture2.FormatException;
import com.ixrorix.txdw.texture2.Logger;
import com.ixrorix.txdw.texture2.TextureFileOps;
import com.ixrorix.txdw.texture2.TextWriter;
import com.ixrorix.txdw.texture2.TmbFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Foreground service that deletes texture entries from the txt list and from each supplied
 * format's dat, tmb and toc files. Extras choose one of three tasks: a single entry, a bulk delete
 * that shifts bytes entry by entry, or a bulk rebuild. Each task records an ArchiveEntry and ends
 * in finishDelete, which stops the service after the last task started in it.
 */
public class DeleteService extends Service {
    /**
     * Created lazily in onStartCommand, so it is null until the first start; onDestroy and
     * finishDelete reach it inside try blocks.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Kept so cancelDelete can reach the running bulk task; singleDeleteTask is held as well, but
     * cancelDelete never cancels it.
     */
    private DeleteTask deleteTask;
    private RebuildTask rebuildTask;
    private SingleDeleteTask singleDeleteTask;

    /**
     * A format's three URIs are set together only when all three extras arrive; the uncompressed
     * format has a tmb URI alone.
     */
    private Uri dxtDat, dxtTmb, dxtToc, etcDat, etcTmb,etcToc,
            pvrDat, pvrTmb, pvrToc, uncTmb, txtUri;

    private String gameName;
    /**
     * Rebuilt from the txt by loadOffsets at the start of each task and shared by whichever task
     * is running.
     */
    private List<ModelDefinition> categories = new ArrayList<>();
    /**
     * Position i in this list matches entry i in each toc cache, aliases included; removals from
     * the list and from the caches must use the same position.
     */
    private List<TextureDescriptor> textures = new ArrayList<>();
    /**
     * Set to true in onStartCommand when a format's extras are present; each gates every read or
     * write of that format's files.
     */
    private boolean hasDxt = false,
                    hasEtc = false,
                    hasPvr = false,
                    hasUnc = false;

    /**
     * One tmb handle per format, replaced by loadOffsets and reloadIndexes; entries are addressed
     * by textureIndex, not by list position.
     */
    private TmbFile dxtStorage, etcStorage, pvrStorage, uncStorage;
    /**
     * One toc cache per present format; entries are addressed by list position, and flush writes
     * the in-memory state back to the file.
     */
    private CacheFile dxtIndex, etcIndex, pvrIndex;

    /**
     * Filled by loadOffsets from the toc sizes (the Count fields), the tmb counts (the Total
     * fields) and the parsed list; they are read only inside loadOffsets.
     */
    private int dxtCount = 0, etcCount = 0, pvrCount = 0,
                dxtTotal = 0, etcTotal = 0, pvrTotal = 0,
                uncTotal = 0, textureTotal = 0, aliasCount = 0;

    /**
     * Name shown in the notification and returned by DeleteBinder; cancelDelete sets it to the
     * cancelling text.
     */
    private String currentTexture;
    /**
     * Total names in the current task; 1 for a single delete, the size of deletenames for bulk
     * tasks.
     */
    private int maxCount;
    /**
     * Passed through unchanged to the completion broadcast and the reopen intent.
     */
    private String txtName = "";

    /**
     * True while preparing or cancelling, so the progress bar has no fixed length; bulk tasks set
     * it false once they know maxCount.
     */
    private boolean indeterminate = true;
    /**
     * Set true when a task starts and during cancelling, and false in finishDelete only when the
     * last task has finished.
     */
    private boolean running = false;
    /** Tasks started and not yet finished; the last one to finish stops the service. */
    private int tasks = 0;

    /**
     * Count of names processed so far, whether they succeeded or failed; shown as the bar
     * position.
     */
    private int progress = 0;
    /**
     * Lets a bound client poll the fields above and cancel a bulk task; the getters return
     * whatever the background task last wrote.
     */
    public class DeleteBinder extends Binder {
        public void cancel() {
            cancelDelete();
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isIndeterminate() {
            return indeterminate;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public int getProgress() {
            return progress;
        }

        public String getCurrentTexture() {
            return currentTexture;
        }
    }

    /**
     * Returned by onBind, so every bound client shares this one instance.
     */
    DeleteBinder binder = new DeleteBinder();

    /**
     * Builds the progress or completion notification; the default tap reopens MainContentActivity
     * with CLEAR_TOP and SINGLE_TOP, and a non-null contentIntent replaces it and makes the
     * notification dismiss itself when tapped.
     */
    private Notification buildNotification(String text, int maxCount, int progress, boolean indeterminate, PendingIntent contentIntent) {
        Intent exportIntent = new Intent(this, MainContentActivity.class);
        exportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                exportIntent, 0);

        // From Android O a notification must name a channel; creating a channel whose id already
        // exists does not duplicate it, so calling this for each update is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "DELETE";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    this.getString(R.string.channeldelete),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(this.getString(R.string.channeldeletedescription));
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this, channelId)
                    .setContentTitle(this.getString(R.string.channeldelete))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_impexp)
                    .setProgress(maxCount, progress, indeterminate)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent);
            // Only finishDelete passes a contentIntent, so only the completion notification
            // carries the reload extras and auto-cancel.
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
            }
            return builder.build();
        }
        else {
            // Below Android O channels do not exist, so the compat builder is created without one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(this.getString(R.string.channeldelete));
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_impexp);
            builder.setProgress(maxCount, progress, indeterminate);
            builder.setAutoCancel(false);
            builder.setContentIntent(pendingIntent);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
                builder.setAutoCancel(true);
            }
            return builder.build();
        }
    }

    /**
     * Bulk delete that edits the files one name at a time: for a texture it shifts the dat bytes
     * out, deletes the tmb entry, removes the toc entry, then removes the descriptor and rewrites
     * the txt before the next name. Status codes are 0 for success, 1 when a dat shift fails, 2
     * when a tmb or toc step fails and 3 for anything else.
     */
    private class DeleteTask
            extends AsyncTask<Void, Integer, Void> {
        /**
         * Replaced by the constructor argument; names are processed in this list's order.
         */
        private List<String> deleteNames = new ArrayList<>();
        /**
         * One result per processed name; names skipped by cancellation get none.
         */
        private List<DeleteResult> results = new ArrayList<>();

        public DeleteTask(List<String> deleteNames) {
            this.deleteNames = deleteNames;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //Load Offset List
            loadOffsets();
            // maxCount and indeterminate are read by the binder and used in the broadcast, so they
            // are set before the first item's notification.
            Logger.log("Deleting started");
            maxCount = deleteNames.size();
            indeterminate = false;
            // Local counter passed to publishProgress; onProgressUpdate is empty, so progress
            // reaches the user only through the notification and broadcast.
            int i = 0;
            for (String textureName : deleteNames) {
                // cancel(false) lets the current item finish, and this check runs only between
                // items. The code after the loop still runs and records the results; onCancelled
                // then finishes.
                if (isCancelled()) {
                    // The same sweep and refresh also run again after the loop, inside a try
                    // there.
                    deleteEmptyAliases();
                    reloadIndexes();
                    break;
                }
                currentTexture = textureName;
                // The notification shows progress before this item is counted; with three names
                // the bar reads 0, 1, 2 of 3 while each runs.
                Notification notification = buildNotification(
                        getString(R.string.deleteingtexture) + " " + currentTexture,
                        maxCount,
                        progress,
                        false,
                        null);
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Same id as startForeground, so this replaces the foreground notification rather
                // than adding one.
                mNotifyMgr.notify(2830, notification);
                // Status 100 marks a progress update; broadcastStatus later sends 200 for
                // completion.
                Intent intent = new Intent("com.ixrorix.txdw.progressaction");
                intent.putExtra("PARAM_STATUS", 100);
                intent.putExtra("PARAM_PROGRESS", progress);
                intent.putExtra("PARAM_TEXTURE", currentTexture);
                intent.putExtra("PARAM_MAX", maxCount);
                intent.putExtra("PARAM_INDETERMINATE", indeterminate);
                sendBroadcast(intent);
                // Looked up again on each pass because every earlier removal shifts later
                // positions down by one.
                int position = indexOfTexture(textureName);
                // Aliases own no dat bytes or tmb entry, so they take the shorter path in the else
                // branch.
                if (textures.get(position).isTexture()) {
                    try {
                        // Any failure while shifting dat bytes is rethrown as DecodeException so
                        // the outer catch records status 1.
                        try {
                            if(hasDxt) {
                                // Offset and size come from the toc cache as attached by
                                // loadOffsets or the last reloadIndexes, so they must be fresh for
                                // each item.
                                TextureFileOps.shiftBytes(textures.get(position).getDxtOffset(),
                                        textures.get(position).getDxtSize(), dxtDat, getApplicationContext());
                                Logger.log("DXT file delete success");
                            }
                            if(hasEtc) {
                                TextureFileOps.shiftBytes(textures.get(position).getEtcOffset(),
                                        textures.get(position).getEtcSize(), etcDat, getApplicationContext());
                                Logger.log("ETC file delete success");
                            }
                            if(hasPvr) {
                                TextureFileOps.shiftBytes(textures.get(position).getPvrOffset(),
                                        textures.get(position).getPvrSize(), pvrDat, getApplicationContext());
                                Logger.log("PVR file delete success");
                            }
                        }
                        catch (Exception ex) {
                            throw new DecodeException(ex.getMessage());
                        }
                        // Reached only after the dat shift succeeded; a failure here is rethrown
                        // as FormatException and recorded as status 2.
                        try {
                            if(hasDxt) {
                                // tmb entries are addressed by textureIndex, toc entries by
                                // position; in a list of texture A, alias B and texture C, C has
                                // position 2 but textureIndex 1.
                                dxtStorage.deleteEntry(textures.get(position).getTextureIndex());
                                // The handle is closed after each deletion; deleteEntryAndReload
                                // below builds a new one through reloadIndexes for the next item.
                                dxtStorage.close();
                                dxtIndex.removeTexture(position);
                                // Writes the toc without this entry, so reloadIndexes in the next
                                // step reads offsets that no longer include it.
                                dxtIndex.flush();
                                Logger.log("DXT all delete success");
                            }
                            if(hasEtc) {
                                etcStorage.deleteEntry(textures.get(position).getTextureIndex());
                                etcStorage.close();
                                etcIndex.removeTexture(position);
                                etcIndex.flush();
                                Logger.log("ETC all delete success");
                            }
                            if(hasPvr) {
                                pvrStorage.deleteEntry(textures.get(position).getTextureIndex());
                                pvrStorage.close();
                                pvrIndex.removeTexture(position);
                                pvrIndex.flush();
                                Logger.log("PVR all delete success");
                            }
                            if(hasUnc) {
                                uncStorage.deleteEntry(textures.get(position).getTextureIndex());
                                uncStorage.close();
                                Logger.log("UNC all delete success");
                            }
                        }
                        catch (Exception ex) {
                            throw new FormatException(ex.getMessage());
                        }
                        // Must run before the next name: it drops the descriptor, reattaches
                        // offsets and sizes from the updated caches, renumbers texture indexes and
                        // rewrites the txt.
                        deleteEntryAndReload(position);
                        Logger.log("Texture delete success");
                        results.add(new DeleteResult(textureName, 0));
                    }
                    catch (Exception ex) {
                        // Maps the exception type to the status code; anything not rethrown above,
                        // such as a failure in deleteEntryAndReload, becomes 3.
                        if (ex instanceof DecodeException)
                            results.add(new DeleteResult(textureName, 1));
                        else if(ex instanceof FormatException)
                            results.add(new DeleteResult(textureName, 2));
                        else
                            results.add(new DeleteResult(textureName, 3));
                        Logger.logException(ex);
                    }
                }
                else {
                    try
                    {
                        // Removes the alias's toc entries and txt line only; no reloadIndexes
                        // follows, and texture indexes stay valid because aliases are not counted
                        // in them.
                        deleteEntry(position);
                        results.add(new DeleteResult(textureName, 0));
                        Logger.log("Alias delete success");
                    }
                    catch (Exception ex) {
                        results.add(new DeleteResult(textureName, 3));
                        Logger.logException(ex);
                    }
                }
                // Counted for failures too, so the bar always reaches maxCount when no cancel
                // intervenes.
                progress++;
                publishProgress(i + 1);
                i++;
            }
            // Aliases whose affiliate was deleted are removed here; failures are only logged and
            // add no result.
            try {
                deleteEmptyAliases();
                reloadIndexes();
            }
            catch (Exception ex) {
                Logger.log("Error while deleting empty aliases");
            }
            Logger.log("Finalize deleting");
            // The history entry gets 1 as soon as any name has a non-zero status, otherwise 0.
            int fail = 0;
            for (DeleteResult result : results) {
                if(result.getStatus() != 0) {
                    fail = 1;
                    break;
                }
            }
            ArchiveEntry item = new ArchiveEntry(txtUri.getPath(), fail, 0, results);
            // Inserted on this background thread, before onPostExecute or onCancelled runs
            // finishDelete.
            TXD_Tool.getInstance().getDatabase().historyDao().insert(item);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the main thread after doInBackground returns without a cancel.
         */
        @Override
        protected void onPostExecute(Void v) {
            finishDelete();
        }

        /**
         * After cancel(false), AsyncTask calls this instead of onPostExecute, so finishDelete runs
         * once either way.
         */
        @Override
        protected void onCancelled() {
            finishDelete();
        }
    }

    /**
     * Bulk delete that rewrites instead of shifting: it removes every name from the list and the
     * toc caches in memory, copies the kept dat chunks and tmb entries into temporary selections,
     * and commits files only if each present format produced both selections. It never checks
     * isCancelled, so a cancel lets it run to the end and then calls onCancelled.
     */
    private class RebuildTask
            extends AsyncTask<Void, Integer, Void> {
        private List<String> deleteNames = new ArrayList<>();
        /**
         * Filled with results only on failure paths and after a successful commit, then copied to
         * a list for the history entry.
         */
        private HashSet<DeleteResult> results = new HashSet<>();
        public RebuildTask(List<String> deleteNames) {
            this.deleteNames = deleteNames;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loadOffsets();
            Logger.log("Deleting started");
            maxCount = deleteNames.size();
            indeterminate = false;
            int i = 0;
            try {
                //gather deletion data
                List<Integer> indexes = new ArrayList<>();
                // copyList keeps undeleted textures in list order; indexes holds the textureIndex
                // of each texture being deleted. Aliases go in neither, since they own no dat or
                // tmb data.
                List<TextureDescriptor> copyList = new ArrayList<>();
                for(TextureDescriptor textureDescriptor : textures) {
                    if(!deleteNames.contains(textureDescriptor.getName()) && textureDescriptor.isTexture())
                        copyList.add(textureDescriptor);
                    else {
                        if(textureDescriptor.isTexture())
                            indexes.add(textureDescriptor.getTextureIndex());
                    }
                }

                // Each lookup sees the list after earlier removals, so position stays a valid
                // position in both the list and the cache indexes.
                for(String textureName : deleteNames) {
                    currentTexture = textureName;
                    Notification notification = buildNotification(
                            getString(R.string.deleteingtexture) + " " + currentTexture,
                            maxCount,
                            progress,
                            false,
                            null);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(2830, notification);
                    Intent intent = new Intent("com.ixrorix.txdw.progressaction");
                    intent.putExtra("PARAM_STATUS", 100);
                    intent.putExtra("PARAM_PROGRESS", progress);
                    intent.putExtra("PARAM_TEXTURE", currentTexture);
                    intent.putExtra("PARAM_MAX", maxCount);
                    intent.putExtra("PARAM_INDETERMINATE", indeterminate);
                    sendBroadcast(intent);
                    // Looked up on the current list, which already lacks names removed earlier in
                    // this loop.
                    int position = indexOfTexture(textureName);
                    // Entries are only dropped from the in-memory list and cache indexes here;
                    // those indexes are saved after the data is committed below.
                    if (textures.get(position).isTexture()) {
                        if(hasDxt) {
                            // Only the in-memory cache changes here; the file is written by flush
                            // after the commit.
                            dxtIndex.removeTexture(position);
                        }
                        if(hasEtc) {
                            etcIndex.removeTexture(position);
                        }
                        if(hasPvr) {
                            pvrIndex.removeTexture(position);
                        }
                        // The uncompressed format has no toc cache; its tmb is handled by
                        // copyExcluding below.
                        if(hasUnc) {

                        }
                        // Removed after the cache entries so the list and the caches lose the same
                        // position.
                        textures.remove(position);
                    }
                    else {
                        // An alias failure records status 3 and the loop goes on with the next
                        // name.
                        try
                        {
                            if(hasDxt) {
                                dxtIndex.removeAlias(position);
                            }
                            if(hasEtc) {
                                etcIndex.removeAlias(position);
                            }
                            if(hasPvr) {
                                pvrIndex.removeAlias(position);
                            }
                            textures.remove(position);
                            Logger.log("Alias delete success");
                        }
                        catch (Exception ex) {
                            results.add(new DeleteResult(textureName, 3));
                            Logger.logException(ex);
                        }
                    }
                    // Counted for both textures and aliases, matching maxCount, the size of
                    // deleteNames.
                    progress++;
                    publishProgress(i + 1);
                    i++;
                }
                // Placeholders for absent formats; their isPaired result is never consulted
                // because the has flags skip them.
                FileSelection dxtTempSelection = new FileSelection(),
                        etcTempSelection = new FileSelection(),
                        pvrTempSelection = new FileSelection(),
                        dxtSelection = new FileSelection(),
                        etcSelection = new FileSelection(),
                        pvrSelection = new FileSelection(),
                        uncTempSelection = new FileSelection();
                if(hasDxt) {
                    // The kept descriptors still carry the offsets loaded at the start, so
                    // copyChunks reads the original dat layout; copyExcluding drops the tmb
                    // entries listed in indexes.
                    dxtSelection = TextureFileOps.copyChunks(copyList,CopyMode.modeDxt, dxtDat, getApplicationContext());
                    dxtTempSelection = dxtStorage.copyExcluding(indexes);
                }
                if(hasEtc) {
                    etcSelection = TextureFileOps.copyChunks(copyList,CopyMode.modeEtc, etcDat, getApplicationContext());
                    etcTempSelection = etcStorage.copyExcluding(indexes);
                }
                if(hasPvr) {
                    pvrSelection = TextureFileOps.copyChunks(copyList,CopyMode.modePvr, pvrDat, getApplicationContext());
                    pvrTempSelection = pvrStorage.copyExcluding(indexes);
                }
                if(hasUnc)
                    uncTempSelection = uncStorage.copyExcluding(indexes);
                // An absent format counts as copied; a present one needs both its dat and tmb
                // selections paired.
                boolean dxtCopied = false,
                        etcCopied = false,
                        pvrCopied = false,
                        uncCopied = false;
                if(hasDxt) {
                    if(dxtSelection.isPaired() && dxtTempSelection.isPaired())
                        dxtCopied = true;
                } else
                    dxtCopied = true;
                if(hasEtc) {
                    if(etcSelection.isPaired() && etcTempSelection.isPaired())
                        etcCopied = true;
                } else
                    etcCopied = true;
                if(hasPvr) {
                    if(pvrSelection.isPaired() && pvrTempSelection.isPaired())
                        pvrCopied = true;
                } else
                    pvrCopied = true;
                if(hasUnc) {
                    if(uncTempSelection.isPaired())
                        uncCopied = true;
                } else
                    uncCopied = true;
                // Thrown before anything is committed, so on this path the files on disk are
                // unchanged.
                if(!dxtCopied || !etcCopied || !pvrCopied || !uncCopied) {
                    throw new DecodeException("Error while rebuilding cache");
                } else {
                    // Per format the dat is committed, then the tmb, then the toc is flushed; the
                    // txt is written last, after all formats.
                    if(hasDxt) {
                        TextureFileOps.commitTemp(dxtSelection);
                        TextureFileOps.commitTemp(dxtTempSelection);
                        dxtIndex.flush();
                    }
                    if(hasEtc) {
                        TextureFileOps.commitTemp(etcSelection);
                        TextureFileOps.commitTemp(etcTempSelection);
                        etcIndex.flush();
                    }
                    if(hasPvr) {
                        TextureFileOps.commitTemp(pvrSelection);
                        TextureFileOps.commitTemp(pvrTempSelection);
                        pvrIndex.flush();
                    }
                    if(hasUnc) {
                        TextureFileOps.commitTemp(uncTempSelection);
                    }
                    // Writes the list that now lacks every removed name, matching the flushed toc
                    // caches.
                    TextWriter.writeLines(txtUri, categories, textures);
                    // Every requested name, alias or texture, gets status 0 once the commit
                    // succeeds; deletions are recorded only here.
                    for(String del : deleteNames) {
                        results.add(new DeleteResult(del, 0));
                    }
                }
            }
            catch (Exception ex) {
                // Any exception from the loop, the copies or the commit lands here and marks every
                // requested name as status 3.
                Logger.logException(ex);
                for(String del : deleteNames) {
                    results.add(new DeleteResult(del, 3));
                }
                // The list and indexes lost the names in memory only; they are read again from
                // the files, so nothing below saves the removals.
                loadOffsets();
            }
            // Runs after both success and failure, so orphaned aliases are swept in either case;
            // failures are only logged.
            try {
                deleteEmptyAliases();
                reloadIndexes();
            }
            catch (Exception ex) {
                Logger.log("Error while deleting empty aliases");
            }
            Logger.log("Finalize deleting");
            int fail = 0;
            for (DeleteResult result : results) {
                if(result.getStatus() != 0) {
                    fail = 1;
                    break;
                }
            }
            // ArchiveEntry takes a list, so the set is copied before the entry is built.
            List<DeleteResult> resultsList = new ArrayList<>();
            resultsList.addAll(results);
            ArchiveEntry item = new ArchiveEntry(txtUri.getPath(), fail, 0, resultsList);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(item);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the main thread after a normal finish.
         */
        @Override
        protected void onPostExecute(Void v) {
            finishDelete();
        }

        /**
         * Also reached when cancelDelete was called, since the task runs to the end regardless.
         */
        @Override
        protected void onCancelled() {
            finishDelete();
        }
    }

    /**
     * Deletes the single entry at list position n, chosen by the caller; isTexture comes from the
     * intent and picks the path without checking the descriptor's type. It has no onCancelled, and
     * cancelDelete does not cancel it.
     */
    private class SingleDeleteTask
            extends AsyncTask<Void, Void, Void> {
        private boolean isTexture = true;
        /**
         * Position in the txt list as loadOffsets reads it, so it must still be in range when the
         * task runs.
         */
        private int n = 0;
        private String textureName = "";
        private List<DeleteResult> results = new ArrayList<>();
        public SingleDeleteTask(int n, boolean isTexture) {
            this.n = n;
            this.isTexture = isTexture;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //Load Offset List
            loadOffsets();
            Logger.log("Deleting started");
            // Read after loadOffsets, so the name comes from the file as it is now.
            textureName = textures.get(n).getName();
            currentTexture = textureName;
            indeterminate = false;
            // maxCount is 1, set by onStartCommand before this task started.
            Notification notification = buildNotification(
                    getString(R.string.deleteingtexture) + " " + currentTexture,
                    maxCount,
                    progress,
                    false,
                    null);
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(2830, notification);
            Intent intent = new Intent("com.ixrorix.txdw.progressaction");
            intent.putExtra("PARAM_STATUS", 100);
            intent.putExtra("PARAM_PROGRESS", progress);
            intent.putExtra("PARAM_TEXTURE", currentTexture);
            intent.putExtra("PARAM_MAX", maxCount);
            intent.putExtra("PARAM_INDETERMINATE", indeterminate);
            sendBroadcast(intent);

            // Same order as DeleteTask's texture path: dat shift, then tmb and toc, then list and
            // txt.
            if (isTexture) {
                try {
                    try {
                        if(hasDxt) {
                            TextureFileOps.shiftBytes(textures.get(n).getDxtOffset(),
                                    textures.get(n).getDxtSize(), dxtDat, getApplicationContext());
                            Logger.log("DXT file delete success");
                        }
                        if(hasEtc) {
                            TextureFileOps.shiftBytes(textures.get(n).getEtcOffset(),
                                    textures.get(n).getEtcSize(), etcDat, getApplicationContext());
                            Logger.log("ETC file delete success");
                        }
                        if(hasPvr) {
                            TextureFileOps.shiftBytes(textures.get(n).getPvrOffset(),
                                    textures.get(n).getPvrSize(), pvrDat, getApplicationContext());
                            Logger.log("PVR file delete success");
                        }
                    }
                    catch (Exception ex) {
                        // Rethrown as DecodeException so the outer catch records status 1.
                        throw new DecodeException(ex.getMessage());
                    }
                    try {
                        if(hasDxt) {
                            dxtStorage.deleteEntry(textures.get(n).getTextureIndex());
                            dxtStorage.close();
                            // n is both the cache position and the list position; textureIndex is
                            // used only for the tmb.
                            dxtIndex.removeTexture(n);
                            dxtIndex.flush();
                            Logger.log("DXT all delete success");
                        }
                        if(hasEtc) {
                            etcStorage.deleteEntry(textures.get(n).getTextureIndex());
                            etcStorage.close();
                            etcIndex.removeTexture(n);
                            etcIndex.flush();
                            Logger.log("ETC all delete success");
                        }
                        if(hasPvr) {
                            pvrStorage.deleteEntry(textures.get(n).getTextureIndex());
                            pvrStorage.close();
                            pvrIndex.removeTexture(n);
                            pvrIndex.flush();
                            Logger.log("PVR all delete success");
                        }
                        if(hasUnc) {
                            uncStorage.deleteEntry(textures.get(n).getTextureIndex());
                            uncStorage.close();
                            Logger.log("UNC all delete success");
                        }
                    }
                    catch (Exception ex) {
                        // Rethrown as FormatException so the outer catch records status 2.
                        throw new FormatException(ex.getMessage());
                    }
                    // The alias sweep and refresh sit inside the try here, so their failures
                    // become status 3 for this name.
                    deleteEntryAndReload(n);
                    deleteEmptyAliases();
                    reloadIndexes();
                    results.add(new DeleteResult(textureName, 0));
                    Logger.log("Texture delete success");
                }
                catch (Exception ex) {
                    if (ex instanceof DecodeException)
                        results.add(new DeleteResult(textureName, 1));
                    else if(ex instanceof FormatException)
                        results.add(new DeleteResult(textureName, 2));
                    else
                        results.add(new DeleteResult(textureName, 3));
                    Logger.logException(ex);
                }
            }
            else {
                try
                {
                    // deleteEntry does not refresh offsets or storages, so reloadIndexes follows;
                    // unlike the texture path, no alias sweep runs.
                    deleteEntry(n);
                    reloadIndexes();
                    results.add(new DeleteResult(textureName, 0));
                    Logger.log("Alias delete success");
                }
                catch (Exception ex) {
                    results.add(new DeleteResult(textureName, 3));
                    Logger.logException(ex);
                }
            }
            // With one result, fail is 1 exactly when that result is non-zero.
            int fail = 0;
            for (DeleteResult result : results) {
                if(result.getStatus() != 0) {
                    fail = 1;
                    break;
                }
            }
            ArchiveEntry item = new ArchiveEntry(txtUri.getPath(), fail, 0, results);
            TXD_Tool.getInstance().getDatabase().historyDao().insert(item);
            return null;
        }

        /**
         * Sole completion path for this task; it decrements the task count like the others.
         */
        @Override
        protected void onPostExecute(Void v) {
            finishDelete();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
        catch (Exception ex) {
            Logger.log("Can not release wakelock");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification(getString(R.string.deletepreparing), 0, 0, true, null);
        // Must follow soon after the start so the service counts as foreground; the same id 2830
        // is reused for progress updates.
        startForeground(2830, notification);

        String dxtDatUri = intent.getStringExtra("dxtdat"),
                dxtTmbUri = intent.getStringExtra("dxttmb"),
                dxtTocUri = intent.getStringExtra("dxttoc"),
                etcDatUri = intent.getStringExtra("etcdat"),
                etcTmbUri = intent.getStringExtra("etctmb"),
                etcTocUri = intent.getStringExtra("etctoc"),
                pvrDatUri = intent.getStringExtra("pvrdat"),
                pvrTmbUri = intent.getStringExtra("pvrtmb"),
                pvrTocUri = intent.getStringExtra("pvrtoc"),
                uncTmbUri = intent.getStringExtra("unctmb");

        // The txt extra is required: every task reads it through loadOffsets and writes it back.
        txtUri = Uri.parse(intent.getStringExtra("txt"));

        // A format is enabled only when its dat, tmb and toc extras are all present; with only two
        // of them the format is ignored.
        if(dxtDatUri != null && dxtTmbUri != null && dxtTocUri != null) {
            hasDxt = true;
            dxtDat = Uri.parse(dxtDatUri);
            dxtTmb = Uri.parse(dxtTmbUri);
            dxtToc = Uri.parse(dxtTocUri);
        }

        if(etcDatUri != null && etcTmbUri != null && etcTocUri != null) {
            hasEtc = true;
            etcDat = Uri.parse(etcDatUri);
            etcTmb = Uri.parse(etcTmbUri);
            etcToc = Uri.parse(etcTocUri);
        }

        if(pvrDatUri != null && pvrTmbUri != null && pvrTocUri != null) {
            hasPvr = true;
            pvrDat = Uri.parse(pvrDatUri);
            pvrTmb = Uri.parse(pvrTmbUri);
            pvrToc = Uri.parse(pvrTocUri);
        }

        if(uncTmbUri != null) {
            hasUnc = true;
            uncTmb = Uri.parse(uncTmbUri);
        }

        gameName = intent.getStringExtra("game");
        txtName = intent.getStringExtra("txtname");
        // single defaults to true, so a bulk caller must pass single as false; rebuild then picks
        // RebuildTask over DeleteTask.
        boolean single = intent.getBooleanExtra("single", true);
        boolean rebuild = intent.getBooleanExtra("rebuild", false);
        if(single) {
            // Defaults make a missing n delete the first entry in the list as a texture.
            int n = intent.getIntExtra("n", 0);
            boolean isTexture = intent.getBooleanExtra("istexture", true);
            running = true;
            maxCount = 1;
            singleDeleteTask = new SingleDeleteTask(n, isTexture);
            singleDeleteTask.execute();
        }
        else {
            // Required for bulk tasks; each name is looked up in the list by indexOfTexture.
            List<String> textureNames = intent.getStringArrayListExtra("deletenames");
            running = true;
            if(rebuild) {
                Log.i("TXD_Tool", "Rebuild delete");
                Logger.log("Rebuild delete");
                rebuildTask = new RebuildTask(textureNames);
                rebuildTask.execute();
            } else {
                Log.i("TXD_Tool", "Normal delete");
                Logger.log("Normal delete");
                deleteTask = new DeleteTask(textureNames);
                deleteTask.execute();
            }
        }
        currentTexture = getString(R.string.deletepreparing);
        // Incremented after execute, but onPostExecute runs on the main thread like this method,
        // so no task can finish before the count is raised.
        tasks++;
        try {
            // A partial wake lock keeps the CPU running while the screen is off. It is counted:
            // each task acquires it once and its finishDelete releases it once (onDestroy too, if
            // it is still held).
            if(wakeLock == null)
                wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:deletewakelock");
            wakeLock.acquire();
        }
        catch (Exception ex) {
            Logger.log("Can not acacquire wakelock");
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Shows the cancelling state; running stays true until finishDelete so a polling client keeps
     * waiting.
     */
    private void cancelDelete() {
        running = true;
        indeterminate = true;
        currentTexture = getString(R.string.cancelling);
        Notification notification = buildNotification(getString(R.string.cancelling), 0, 0, indeterminate, null);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(2830, notification);
        Intent intent = new Intent("com.ixrorix.txdw.progressaction");
        intent.putExtra("PARAM_STATUS", 100);
        intent.putExtra("PARAM_PROGRESS", 0);
        intent.putExtra("PARAM_TEXTURE", currentTexture);
        intent.putExtra("PARAM_MAX", 0);
        intent.putExtra("PARAM_INDETERMINATE", indeterminate);
        sendBroadcast(intent);
        // cancel(false) never interrupts the worker; DeleteTask stops between items and
        // RebuildTask runs to the end, and both then call onCancelled.
        if(deleteTask != null)
            deleteTask.cancel(false);
        if(rebuildTask != null)
            rebuildTask.cancel(false);
    }

    /**
     * Sends the completion broadcast and posts a completion notification. Tapping it reopens
     * MainContentActivity with the same file extras and reload set. It uses id 1 rather than 2830,
     * so stopForeground(true), which removes the foreground notification, leaves it in place. The
     * service stops after the last task started in it.
     */
    private void finishDelete() {
        // Status 200 tells receivers the run is over and carries the file extras they need to
        // reload.
        broadcastStatus();
        Intent notificationIntent = new Intent(this, MainContentActivity.class);
        if(hasDxt) {
            notificationIntent.putExtra("dxtdat", dxtDat.toString());
            notificationIntent.putExtra("dxttmb", dxtTmb.toString());
            notificationIntent.putExtra("dxttoc", dxtToc.toString());
        }
        if (hasEtc) {
            notificationIntent.putExtra("etcdat", etcDat.toString());
            notificationIntent.putExtra("etctmb", etcTmb.toString());
            notificationIntent.putExtra("etctoc", etcToc.toString());
        }
        if (hasPvr) {
            notificationIntent.putExtra("pvrdat", pvrDat.toString());
            notificationIntent.putExtra("pvrtmb", pvrTmb.toString());
            notificationIntent.putExtra("pvrtoc", pvrToc.toString());
        }
        if (hasUnc) {
            notificationIntent.putExtra("unctmb", uncTmb.toString());
        }
        notificationIntent.putExtra("txt", txtUri.toString());
        notificationIntent.putExtra("game", gameName);
        notificationIntent.putExtra("txtname", txtName);
        notificationIntent.putExtra("reload", true);
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already made with request
        // code 1, so the notification reopens the latest files.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = buildNotification(
                getString(R.string.deletecomplete),
                0,
                0,
                false,
                pendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1, notification);
        // Releases one acquisition; the lock is counted, so it is fully released only after every
        // task has passed here.
        try {
            if(wakeLock.isHeld())
                wakeLock.release();
        }
        catch (Exception ex) {
            Logger.log("Can not release wakelock");
        }
        // Counts down finished tasks: with two starts, the first finish leaves 1 and returns, and
        // the second reaches 0 and stops the service.
        if(--tasks > 0)
            return;
        running = false;
        // Removes notification 2830 and drops foreground state; the completion notification with
        // id 1 stays.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reads the txt file. Lines of three characters or fewer are skipped, lines starting with
     * "cat" become categories, and the rest become texture entries. A line that fails to parse is
     * logged and skipped. The lists are emptied first, so each task reads the files as they are.
     */
    private void loadOffsets() {
        textures.clear();
        categories.clear();
        // A read failure is logged and leaves the lists empty or partly filled; the rest of the
        // method still runs.
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(
                            getContentResolver().openInputStream(txtUri)));
            String line;
            do {
                line = br.readLine();
                if (line != null) {
                    try {
                        // A line needs more than three characters before its prefix is checked;
                        // "cat" alone, at three characters, is skipped.
                        if(line.length() > 3) {
                            String prefix = line.substring(0, 3);
                            if(!prefix.equals("cat"))
                                textures.add(new TextureDescriptor(line));
                            else
                                categories.add(new ModelDefinition(line));
                        }
                        else
                            Logger.log("Not enough line length. Skipping this line...");
                    }
                    catch (Exception ex) {
                        Logger.log("Unable to parse line: " + line);
                        Logger.logException(ex);
                    }
                } else {
                    br.close();
                    break;
                }
            } while (true);
        }
        catch (Exception ex) {
            Logger.log("Error while reading txt file.");
            Logger.logException(ex);
        }
        // For each present format, offsets and sizes are taken from the toc cache and assigned by
        // position to every descriptor, aliases included. If the cache is shorter than the list,
        // get throws and the empty catch leaves the remaining descriptors unchanged.
        ArrayList<ByteOffset> offsetList = new ArrayList<>();
        ArrayList<Integer> sizeList = new ArrayList<>();
        if(hasDxt) {
            // New handles are made on each load, so each task starts from the files as they are on
            // disk.
            dxtStorage = new TmbFile(dxtTmb, gameName, getApplicationContext());
            dxtIndex = new CacheFile(dxtToc, getApplicationContext());
            offsetList = new ArrayList<>();
            sizeList = new ArrayList<>();
            offsetList = dxtIndex.getOffsets();
            sizeList = dxtIndex.getSizes();
            dxtCount = sizeList.size();
            dxtTotal = dxtStorage.count();
            try {
                int i = 0;
                for (TextureDescriptor item : textures) {
                    item.setDxtOffset(offsetList.get(i).getValue());
                    item.setDxtSize(sizeList.get(i));
                    i++;
                }
            } catch (Exception e) {
            }
        }
        if(hasEtc) {
            etcStorage = new TmbFile(etcTmb, gameName, getApplicationContext());
            etcIndex = new CacheFile(etcToc, getApplicationContext());
            offsetList = new ArrayList<>();
            sizeList = new ArrayList<>();
            offsetList = etcIndex.getOffsets();
            sizeList = etcIndex.getSizes();
            etcCount = sizeList.size();
            etcTotal = etcStorage.count();
            try {
                int i = 0;
                for (TextureDescriptor item : textures) {
                    item.setEtcOffset(offsetList.get(i).getValue());
                    item.setEtcSize(sizeList.get(i));
                    i++;
                }
            } catch (Exception e) {
            }
        }
        if(hasPvr) {
            pvrStorage = new TmbFile(pvrTmb, gameName, getApplicationContext());
            pvrIndex = new CacheFile(pvrToc, getApplicationContext());
            offsetList = new ArrayList<>();
            sizeList = new ArrayList<>();
            offsetList = pvrIndex.getOffsets();
            sizeList = pvrIndex.getSizes();
            try {
                int i = 0;
                for (TextureDescriptor item : textures) {
                    item.setPvrOffset(offsetList.get(i).getValue());
                    item.setPvrSize(sizeList.get(i));
                    i++;
                }
            } catch (Exception e) {
            }
            pvrCount = sizeList.size();
            pvrTotal = pvrStorage.count();
        }
        if(hasUnc) {
            uncStorage = new TmbFile(uncTmb, gameName, getApplicationContext());
            uncTotal = uncStorage.count();
        }
        // Only entries typed Texture are numbered, 0 upward in list order; for texture, alias,
        // texture the indexes are 0, unset, 1.
        int n = 0;
        for (TextureDescriptor item : textures) {
            if (item.getType().equals("Texture")) {
                item.setTextureIndex(n);
                n++;
            }
        }
        Logger.log("Offsets load success.");

        // Counts aliases too, since it is the size of the whole list.
        textureTotal = textures.size();

        for (TextureDescriptor item : textures) {
            if(item.getType().equals("Alias"))
                aliasCount++;
        }

        if(hasDxt && dxtCount == textureTotal) {
            int expectedDxtCount = dxtTotal+aliasCount;
        }
        if(hasEtc && etcCount == textureTotal) {
            int expectedEtcCount = etcTotal+aliasCount;
        }

        if(hasPvr && pvrCount == textureTotal) {
            int expectedPvrCount = pvrTotal+aliasCount;
        }

        if(hasUnc) {
            int expectedUncCount = uncTotal + aliasCount;
            int total = textureTotal;
        }
    }

    /**
     * Sends the completion broadcast with the same file extras as the reopen intent in
     * finishDelete, but without the reload flag.
     */
    private void broadcastStatus() {
        Intent refreshIntent = new Intent("com.ixrorix.txdw.progressaction");
        refreshIntent.putExtra("PARAM_STATUS", 200);
        if(hasDxt) {
            refreshIntent.putExtra("dxtdat", dxtDat.toString());
            refreshIntent.putExtra("dxttmb", dxtTmb.toString());
            refreshIntent.putExtra("dxttoc", dxtToc.toString());
        }
        if (hasEtc) {
            refreshIntent.putExtra("etcdat", etcDat.toString());
            refreshIntent.putExtra("etctmb", etcTmb.toString());
            refreshIntent.putExtra("etctoc", etcToc.toString());
        }
        if (hasPvr) {
            refreshIntent.putExtra("pvrdat", pvrDat.toString());
            refreshIntent.putExtra("pvrtmb", pvrTmb.toString());
            refreshIntent.putExtra("pvrtoc", pvrToc.toString());
        }
        if (hasUnc) {
            refreshIntent.putExtra("unctmb", uncTmb.toString());
        }
        refreshIntent.putExtra("txt", txtUri.toString());
        refreshIntent.putExtra("game", gameName);
        refreshIntent.putExtra("txtname", txtName);
        sendBroadcast(refreshIntent);
    }

    /**
     * Linear scan returning the first match; it returns 0 both for the first entry and when no
     * name matches, so for a list a, b the name z gives 0.
     */
    public int indexOfTexture(String textureName) {
        int n = 0, i = 0;
        for (TextureDescriptor item : textures) {
            if (item.getName().equals(textureName)) {
                n = i;
                break;
            }
            i++;
        }
        return n;
    }

    /**
     * Collects names first and deletes afterwards, since removing from textures while iterating
     * over it would throw ConcurrentModificationException. Each position is looked up again
     * because every deleteEntry shifts later entries.
     */
    public void deleteEmptyAliases() {
        List<String> deletes = new ArrayList<>();
        for(TextureDescriptor textureDescriptor : textures) {
            // An alias survives when any entry, texture or alias, has its affiliate's name; only
            // one sweep runs.
            if(textureDescriptor.getType().equals("Alias")) {
                String originalTexture = textureDescriptor.getAffiliate();
                boolean hasOriginal = false;
                for(TextureDescriptor validTextures : textures) {
                    if(validTextures.getName().equals(originalTexture)) {
                        hasOriginal = true;
                        break;
                    }
                }
                if(!hasOriginal)
                    deletes.add(textureDescriptor.getName());
            }
        }
        for(String deleteName : deletes) {
            deleteEntry(indexOfTexture(deleteName));
        }
    }

    /**
     * Removes position n from each toc and flushes, then removes the descriptor and rewrites the
     * txt; offsets, storages and texture indexes are not refreshed here.
     */
    public void deleteEntry(int n) {
        if(hasDxt) {
            dxtIndex.removeAlias(n);
            dxtIndex.flush();
        }
        if(hasEtc) {
            etcIndex.removeAlias(n);
            etcIndex.flush();
        }
        if(hasPvr) {
            pvrIndex.removeAlias(n);
            pvrIndex.flush();
        }
        String textureName = textures.get(n).getName();
        textures.remove(n);
        TextWriter.writeLines(txtUri, categories, textures);
    }

    /**
     * Reassigns offsets and sizes from the current cache objects by position; unlike loadOffsets
     * it has no catch, so a cache shorter than the list throws to the caller.
     */
    public void reloadIndexes() {
        if(hasDxt) {
            List<ByteOffset> byteOffsets = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            byteOffsets = dxtIndex.getOffsets();
            sizes = dxtIndex.getSizes();
            int n = 0;
            for (TextureDescriptor item : textures) {
                item.setDxtOffset(byteOffsets.get(n).getValue());
                item.setDxtSize(sizes.get(n));
                n++;
            }
        }
        if(hasEtc) {
            List<ByteOffset> byteOffsets = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            byteOffsets = etcIndex.getOffsets();
            sizes = etcIndex.getSizes();
            int n = 0;
            for (TextureDescriptor item : textures) {
                item.setEtcOffset(byteOffsets.get(n).getValue());
                item.setEtcSize(sizes.get(n));
                n++;
            }
        }
        if(hasPvr) {
            List<ByteOffset> byteOffsets = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            byteOffsets = pvrIndex.getOffsets();
            sizes = pvrIndex.getSizes();
            int n = 0;
            for (TextureDescriptor item : textures) {
                item.setPvrOffset(byteOffsets.get(n).getValue());
                item.setPvrSize(sizes.get(n));
                n++;
            }
        }
        // New tmb handles replace any closed by a deletion, which is why DeleteTask can close its
        // storage after each entry.
        if(hasDxt)
            dxtStorage = new TmbFile(dxtTmb, gameName, getApplicationContext());
        if(hasEtc)
            etcStorage = new TmbFile(etcTmb, gameName, getApplicationContext());
        if(hasPvr)
            pvrStorage = new TmbFile(pvrTmb, gameName, getApplicationContext());
        if(hasUnc)
            uncStorage = new TmbFile(uncTmb, gameName, getApplicationContext());
        // Renumbers texture indexes so they match the tmb after an entry was deleted; removing
        // texture 0 of three makes the others 0 and 1.
        int n = 0;
        for (TextureDescriptor item : textures) {
            if (item.getType().equals("Texture")) {
                item.setTextureIndex(n);
                n++;
            }
        }
    }

    /**
     * The descriptor is removed before reloadIndexes so positions line up with caches that already
     * lost this entry; the txt is written last.
     */
    public void deleteEntryAndReload(int n) {
        String textureName = textures.get(n).getName();
        textures.remove(n);
        reloadIndexes();
        TextWriter.writeLines(txtUri, categories, textures);
    }
}
