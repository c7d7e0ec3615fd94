/*
 * Rebuilds one texture cache in a foreground service started with a txt Uri and a game name.
 * onStartCommand takes the wake lock and launches a RebuildTask. The task scans the cache,
 * prepares rebuilt and compacted data for each DXT, ETC and PVR section present and for the
 * uncompressed thumbnail file, applies them only once all are prepared, and then rewrites the txt
 * file. Progress passes through updateProgress into the progress and statusText fields, which
 * RebuildBinder hands to bound clients. On the main thread finishRebuild reports the outcome from
 * the shared cache and rebuildSucceeded fields and counts down tasks.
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
import com.ixrorix.txdw.store.CacheRepository;
import com.ixrorix.txdw.store.IORepository;
import com.ixrorix.txdw.file.CacheFile;
import com.ixrorix.txdw.file.FilePair;
import com.ixrorix.txdw.file.PatchFiles;
import com.ixrorix.txdw.texture2.Logger;
import com.ixrorix.txdw.texture2.TextWriter;

import java.io.File;

/**
 * Foreground service that rebuilds one texture cache on a background task. Progress goes to
 * notification 3030 and to broadcasts on "com.ixrorix.txdw.progressaction", and the result
 * goes to notification 1.
 */
public class RebuildService extends Service {


    /**
     * Created on the first start and reused by later starts, so every acquire and release in this
     * class acts on one counted lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Written by the background task from scanCache and read by finishRebuild and broadcastStatus;
     * it stays null when the scan returns nothing.
     */
    private CacheFile cache = null;
    /**
     * Overwritten by each onStartCommand and put into the result extras; the task keeps its own
     * copy for choosing the game number.
     */
    private String gameName = "SA";
    /**
     * Set true only after the txt file has been written, so any earlier exception or a null scan
     * result leaves it false.
     */
    private boolean rebuildSucceeded = false;
    /** Rebuilds started and not yet finished; the last one to finish stops the service. */
    private int tasks = 0;
    /**
     * The task reports steps 1 to 3 against a maximum of 4, so after the last step the bar shows 3
     * of 4 until the result notification replaces it.
     */
    private int progress = 0;
    private int maxProgress = 4;
    private String statusText = "";


    /**
     * The same instance is returned to every client that binds.
     */
    RebuildBinder binder = new RebuildBinder();

    /**
     * Each getter returns the value last written by updateProgress, onStartCommand or
     * finishRebuild, so a client that polls sees the current step without waiting for a broadcast.
     */
    public class RebuildBinder extends Binder {

        /**
         * Return the current progress step
         *
         * @return int
         */
        public int getProgress() {

            return progress;
        }//getProgress()

        /**
         * Returns maximum progress.Meant for use in progress bar
         *
         * @return int
         */
        public int getMaxProgress() {

            return maxProgress;
        }//getMaxProgress()

        /**
         * Returns current status text
         *
         * @return String
         */
        public String getStatusText() {

            return statusText;
        }//getStatusText()
    }//RebuildBinder()

    /**
     * Build notification for display
     * REBUILD Channel
     *
     * @param text    Text to display
     * @param max     Max Progress to display
     * @param current Current Progress to display
     * @param pending End intent
     * @return Notification
     */
    private Notification buildNotification(String text, int max, int current, PendingIntent pending) {

        Notification notification;
        // Tapping a progress notification opens MainContentActivity; CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance at the top of the stack instead of stacking a new one.
        Intent notificationIntent = new Intent(this, MainContentActivity.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // Create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a second one, so calling
            // this on every update is harmless; importance LOW keeps the frequent updates silent.
            NotificationChannel channel = new NotificationChannel("REBUILD",
                    getString(R.string.channelrebuild), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.channelrebuilddescription));
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this, "REBUILD")
                    .setContentTitle(getString(R.string.channelrebuild))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_impexp)
                    .setProgress(max, current, false)
                    .setAutoCancel(false)
                    .setContentIntent(intent);
            // A result intent replaces the default content intent, and auto-cancel lets the result
            // notification go away once tapped.
            if (pending != null) {
                builder.setContentIntent(pending);
                builder.setAutoCancel(true);
            }
            notification = builder.build();
        } else {
            // Before API 26 there are no channels, so the compat builder is built without a
            // channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getString(R.string.channelrebuild));
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_impexp);
            builder.setProgress(max, current, false);
            builder.setAutoCancel(false);
            builder.setContentIntent(intent);
            if (pending != null) {
                builder.setContentIntent(pending);
                builder.setAutoCancel(true);
            }
            notification = builder.build();

        }
        return notification;
    }//buildNotification()

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }//onBind()

    @Override
    public void onCreate() {

        super.onCreate();
    }//onCreate()


    /**
     * Broadcast the result, post the final notification, release the wake lock once for this
     * rebuild and, after the last rebuild, stop the service
     */
    private void finishRebuild() {

        // The outcome is broadcast before the notification, with PARAM_STATUS 300 and the same
        // success test used below.
        broadcastStatus();
        Intent endIntent = new Intent(this, MainContentActivity.class);
        // Success needs both the flag and a scanned cache; the extras hold file Uri strings of the
        // rebuilt files so the activity can reopen them.
        if (rebuildSucceeded == true && cache != null) {
            statusText = getString(R.string.rebuildcompleted);

            if (cache.hasDxt()) {
                endIntent.putExtra("dxtdat", Uri.fromFile(new File(cache.getDxtDatPath())).toString());
                endIntent.putExtra("dxttmb", Uri.fromFile(new File(cache.getDxtTmbPath())).toString());
                endIntent.putExtra("dxttoc", Uri.fromFile(new File(cache.getDxtTocPath())).toString());
            }
            if (cache.hasEtc()) {
                endIntent.putExtra("etcdat", Uri.fromFile(new File(cache.getEtcDatPath())).toString());
                endIntent.putExtra("etctmb", Uri.fromFile(new File(cache.getEtcTmbPath())).toString());
                endIntent.putExtra("etctoc", Uri.fromFile(new File(cache.getEtcTocPath())).toString());
            }
            if (cache.hasPvr()) {
                endIntent.putExtra("pvrdat", Uri.fromFile(new File(cache.getPvrDatPath())).toString());
                endIntent.putExtra("pvrtmb", Uri.fromFile(new File(cache.getPvrTmbPath())).toString());
                endIntent.putExtra("pvrtoc", Uri.fromFile(new File(cache.getPvrTocPath())).toString());
            }
            if (cache.hasUnc()) {
                endIntent.putExtra("unctmb", Uri.fromFile(new File(cache.getUncTmbPath())).toString());
            }
            endIntent.putExtra("txt", Uri.fromFile(new File(cache.getTxtPath())).toString());
            endIntent.putExtra("game", gameName);
            endIntent.putExtra("txtname", new File(cache.getTxtPath()).getName());
            // reload tells MainContentActivity whether to load the rebuilt files when it is opened
            // from the result notification.
            endIntent.putExtra("reload", true);
        } else {
            statusText = getString(R.string.errorrebuild);
            endIntent.putExtra("reload", false);
        }
        // A rebuild queued after this one starts from false again.
        rebuildSucceeded = false;
        // Request code 1 keeps this apart from the request-code-0 intent of the progress
        // notifications, and FLAG_UPDATE_CURRENT replaces the extras left by an earlier result.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 1,
                endIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Max and current of 0 give a notification without a progress bar.
        Notification notification = buildNotification(statusText, 0, 0, pendingintent);
        NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 differs from the foreground id 3030, so the result stays visible after
        // stopForeground(true) removes the progress notification.
        notifyManager.notify(1, notification);
        try {
            // If creating the lock failed, wakeLock is null and the catch absorbs the resulting
            // exception.
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.log("Can not release wakelock");
        }
        // With two rebuilds started, the first to finish takes tasks from 2 to 1 and returns, and
        // the second takes it to 0 and stops the service.
        if (--tasks > 0) {
            return;
        }

        // Removes notification 3030 and leaves the service non-foreground before stopping it.
        stopForeground(true);
        stopSelf();

    }//finishRebuild()


    /**
     * Update progress in the notification area
     *
     * @param text        Text to show in notification area
     * @param step        Current progress step
     */
    private void updateProgress(String text, int step) {

        // Runs on the background thread from doInBackground and from the scan callback; it updates
        // the fields the binder reads, posts notification 3030 and broadcasts PARAM_STATUS 100
        // with the step and its text.
        statusText = text;
        progress = step;
        Notification notification = buildNotification(text, maxProgress, progress, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(3030, notification);
        Intent broadcastintent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastintent.putExtra("PARAM_STATUS", 100);
        broadcastintent.putExtra("PARAM_PROGRESS", progress);
        broadcastintent.putExtra("PARAM_TEXTURE", text);
        broadcastintent.putExtra("PARAM_MAX", maxProgress);
        broadcastintent.putExtra("PARAM_INDETERMINATE", false);
        sendBroadcast(broadcastintent);
    }//updateProgress()


    /**
     * Broadcast current status
     */
    private void broadcastStatus() {

        Intent broadcastintent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastintent.putExtra("PARAM_STATUS", 300);

        // The same extra keys as the result intent in finishRebuild, so a receiver can read the
        // broadcast and the activity intent alike.
        if (rebuildSucceeded == true && cache != null) {
            broadcastintent.putExtra("PARAM_SUCCESS", true);
            if (cache.hasDxt()) {
                broadcastintent.putExtra("dxtdat", Uri.fromFile(new File(cache.getDxtDatPath())).toString());
                broadcastintent.putExtra("dxttmb", Uri.fromFile(new File(cache.getDxtTmbPath())).toString());
                broadcastintent.putExtra("dxttoc", Uri.fromFile(new File(cache.getDxtTocPath())).toString());
            }
            if (cache.hasEtc()) {
                broadcastintent.putExtra("etcdat", Uri.fromFile(new File(cache.getEtcDatPath())).toString());
                broadcastintent.putExtra("etctmb", Uri.fromFile(new File(cache.getEtcTmbPath())).toString());
                broadcastintent.putExtra("etctoc", Uri.fromFile(new File(cache.getEtcTocPath())).toString());
            }
            if (cache.hasPvr()) {
                broadcastintent.putExtra("pvrdat", Uri.fromFile(new File(cache.getPvrDatPath())).toString());
                broadcastintent.putExtra("pvrtmb", Uri.fromFile(new File(cache.getPvrTmbPath())).toString());
                broadcastintent.putExtra("pvrtoc", Uri.fromFile(new File(cache.getPvrTocPath())).toString());
            }
            if (cache.hasUnc()) {
                broadcastintent.putExtra("unctmb", Uri.fromFile(new File(cache.getUncTmbPath())).toString());
            }
            broadcastintent.putExtra("txt", Uri.fromFile(new File(cache.getTxtPath())).toString());
            broadcastintent.putExtra("game", gameName);
            broadcastintent.putExtra("txtname", new File(cache.getTxtPath()).getName());


        } else {
            broadcastintent.putExtra("PARAM_SUCCESS", false);
        }

        sendBroadcast(broadcastintent);
    }//broadcastStatus()


    /**
     * Runs one rebuild on a background thread; all file work happens in doInBackground, and
     * onPostExecute hands back to the service on the main thread.
     */
    class RebuildTask extends AsyncTask<Void, Void, Void> {
        private String cachePath;
        /**
         * Shadows the service field of the same name; this copy only picks the game number passed
         * to scanCache.
         */
        private String gameName;


        public RebuildTask(String cachePath, String gameName) {

            this.cachePath = cachePath;
            this.gameName = gameName;
        }//constructor()


        @Override
        protected Void doInBackground(Void... arg0) {

            CacheRepository store = TXD_Tool.getInstance().getDataStore();
            // "SA" maps to 2 and every other name to 1; for example "VC" gives 1.
            int game = ((!gameName.equals("SA")) ? 1 : 2);
            // Temp files in the txt file's directory are cleared first; cachePath is a Uri string.
            IORepository.deleteTempFiles(new File(Uri.parse(cachePath).getPath()).getParentFile().getPath());
            FilePair dxtPaired;
            FilePair etcPaired;
            FilePair pvrPaired;
            FilePair uncPaired;
            PatchFiles dxtPatch;
            PatchFiles etcPatch;
            PatchFiles pvrPatch;
            try {
                Log.i("TXD Tool - RebuildServ", "Start processing");

                //Open and analyse cache
                cache = store.scanCache(cachePath, game, info -> {
                    updateProgress(getString(R.string.cacheanalysis) + "(" + info.getCurrent() + "/" + info.getTotal() + ")", 1);
                    return null;
                });
                // A null scan ends the task early with rebuildSucceeded still false, so
                // finishRebuild reports the error notification.
                if (cache == null) {

                    return null;
                }
                Log.i("TXD Tool - RebuildServ", "Checking");
                //Check cache
                if (cache.isCorrupted()) {
                    Log.i("TXD Tool - RebuildServ", "Cache seems to be corrupted");
                } else {
                    Log.i("TXD Tool - RebuildServ", "Cache seems to be ok");
                }


                //Rebuild dxt section
                if (cache.hasDxt()) {
                    // All three texture sections share step 2; each prepares a rebuild patch from
                    // its dat and toc files and a compacted tmb file, and nothing is applied yet.
                    updateProgress(getString(R.string.dxtrebuild), 2);
                    dxtPatch = IORepository.rebuildTextureFile(cache.getDxtDatPath(), cache.getDxtTocPath(), cache.getTextures(), cache.getDxtDatEntries(), TXD_Tool.getInstance());
                    dxtPaired = IORepository.compactTextureFile(cache.getDxtTmbPath(), cache.getTextures(), cache.getDxtTmbEntries(), TXD_Tool.getInstance());
                } else {
                    dxtPatch = null;
                    dxtPaired = null;
                }

                //Rebuild etc section
                if (cache.hasEtc()) {
                    updateProgress(getString(R.string.etcrebuild), 2);
                    etcPatch = IORepository.rebuildTextureFile(cache.getEtcDatPath(), cache.getEtcTocPath(), cache.getTextures(), cache.getEtcDatEntries(), TXD_Tool.getInstance());
                    etcPaired = IORepository.compactTextureFile(cache.getEtcTmbPath(), cache.getTextures(), cache.getEtcTmbEntries(), TXD_Tool.getInstance());
                } else {
                    etcPatch = null;
                    etcPaired = null;
                }

                //Rebuild pvr section
                if (cache.hasPvr()) {
                    updateProgress(getString(R.string.pvrrebuild), 2);
                    pvrPatch = IORepository.rebuildTextureFile(cache.getPvrDatPath(), cache.getPvrTocPath(), cache.getTextures(), cache.getPvrDatEntries(), TXD_Tool.getInstance());
                    pvrPaired = IORepository.compactTextureFile(cache.getPvrTmbPath(), cache.getTextures(), cache.getPvrTmbEntries(), TXD_Tool.getInstance());
                } else {
                    pvrPatch = null;
                    pvrPaired = null;
                }

                //Re-compact uncompressed file
                updateProgress(getString(R.string.copmpletingrebuild), 3);
                if (cache.hasUnc()) {
                    uncPaired = IORepository.compactTextureFile(cache.getUncTmbPath(), cache.getTextures(), cache.getUncTmbEntries(), TXD_Tool.getInstance());
                } else {
                    uncPaired = null;
                }

                //Apply rebuilt and compacted data

                //Apply to DXT files
                if (cache.hasDxt()) {
                    IORepository.applyRebuild(dxtPatch);
                    IORepository.applyCompaction(dxtPaired);
                }

                //Apply to ETC files
                if (cache.hasEtc()) {
                    IORepository.applyRebuild(etcPatch);
                    IORepository.applyCompaction(etcPaired);
                }

                //Apply to PVR files
                if (cache.hasPvr()) {
                    IORepository.applyRebuild(pvrPatch);
                    IORepository.applyCompaction(pvrPaired);
                }

                //Apply to UNC File
                if (cache.hasUnc()) {
                    IORepository.applyCompaction(uncPaired);
                }


                // The txt file is rewritten last, from the header and entries held by the scanned
                // cache.
                TextWriter.writeLines(Uri.fromFile(new File(cache.getTxtPath())), cache.getTxtHeader(), cache.getTxtEntries());


                rebuildSucceeded = true;
            } catch (Exception e) {

                // On any failure the temp files in the txt directory are removed again, and
                // rebuildSucceeded stays false.
                IORepository.deleteTempFiles(new File(Uri.parse(cachePath).getPath()).getParentFile().getPath());
                Log.e("TXD Tool - RebuildServ", "Failed to rebuild cache");

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground returns, whether the rebuild succeeded
            // or not.
            finishRebuild();
        }
    }//Rebuild task

    @Override
    public void onDestroy() {

        // Releases the lock if the service is destroyed while it is still held; the catch covers a
        // lock that was never created.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.log("Rebuild service : Can not release wakelock");
        }
        super.onDestroy();
    }//onDestroy()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start puts the service in the foreground under id 3030, the same id updateProgress
        // uses, so later updates replace this notification.
        statusText = getString(R.string.loading);
        // Shows the current progress field, which is 0 of 4 on a first start.
        Notification notification = buildNotification(statusText, maxProgress, progress, null);
        startForeground(3030, notification);
        // Sent in the same shape as updateProgress, so listeners learn at once that a rebuild is
        // loading.
        Intent broadcastintent = new Intent("com.ixrorix.txdw.progressaction");
        broadcastintent.putExtra("PARAM_STATUS", 100);
        broadcastintent.putExtra("PARAM_PROGRESS", progress);
        broadcastintent.putExtra("PARAM_TEXTURE", statusText);
        broadcastintent.putExtra("PARAM_MAX", maxProgress);
        broadcastintent.putExtra("PARAM_INDETERMINATE", false);
        sendBroadcast(broadcastintent);

        try {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock has no timeout. It is counted: each rebuild acquires it once
            // and its finishRebuild releases it once (onDestroy too, if it is still held).
            if (wakeLock == null) {
                wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:rebuildwakelock");
            }
            wakeLock.acquire();
        } catch (Exception e) {
            Logger.log("Rebuild service : Can not create wakelock");
        }

        // The "txt" extra is the cache's txt Uri string; its directory is where temp files are deleted.
        String txtFile = intent.getStringExtra("txt");
        // Overwrites the service field, so the result extras carry the game of the most recent
        // start.
        gameName = intent.getStringExtra("game");
        // AsyncTask.execute runs tasks one at a time on its default serial executor, so a second
        // start queues behind the running rebuild.
        new RebuildTask(txtFile, gameName).execute();
        // onPostExecute is posted to the main thread, which is busy running this method, so the
        // count is raised before any finishRebuild can lower it.
        tasks++;

        // The service is not restarted after the process is killed, so a rebuild cut short is not
        // resumed.
        return Service.START_NOT_STICKY;

    }//onStartCommand()

}
