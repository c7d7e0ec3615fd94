/*
 * Exports the textures of several TXD files from a started foreground service that acts on intent
 * actions. EXPORT takes the wake lock, starts an ExportTask with the uris, names, save path and
 * subfolder flag, raises tasks and broadcasts status 100; STATUS answers with one broadcast;
 * CANCEL cancels the most recent task. The task opens a TxdReader per file, skipping files that
 * fail to open, then exports each reader's textures in the preferred format while updating
 * notification 3130. Whether it ends normally or by cancel, finishExport releases the wake lock
 * once and, after the last export, broadcasts status 200 and stops.
 */
package com.ixrorix.txdw.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.bycrystalizeid.txdindonesia.R;
import com.ixrorix.txdw.activities.MainContentActivity;
import com.ixrorix.txdw.texture.TxdReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Started service that exports the textures of several TXD files. It is driven by the EXPORT,
 * STATUS and CANCEL actions and reports on "com.ixrorix.txdw.multiexport".
 */
public class TXDExportService extends Service {

    /**
     * Holds only the most recently started task; CANCEL acts on this one.
     */
    private ExportTask task;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set true on EXPORT and not set back to false in this class, so STATUS reports 100 for the
     * rest of this service instance's life.
     */
    private boolean exporting = false;
    /** Exports started and not yet ended; the last one to end stops the service. */
    private int tasks = 0;


    /**
     * Build notification for display
     * MULTIPLE_TXD_EXPORT Channel
     *
     * @param text        Text to display
     * @param max         Max Progress to display
     * @param progress    Current Progress to display
     * @param indeterminate Indeterminate progress?
     * @param cancelable  Is notification cancelable
     * @return Notification
     */
    private Notification buildNotification(String text, int max, int progress, boolean indeterminate, boolean cancelable) {

        Notification notification;
        Intent notificationIntent = new Intent(getApplicationContext(), MainContentActivity.class);
        notificationIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags opens MainContentActivity, reusing an existing instance at
        // the top of the stack.
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);

        // Create notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("MULTIPLETXDEXPORT",
                    getApplicationContext().getString(R.string.title_activity_multiple_txdexport), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getApplicationContext().getString(R.string.title_activity_multiple_txdexport));
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "MULTIPLETXDEXPORT")
                    .setContentTitle(getApplicationContext().getString(R.string.title_activity_multiple_txdexport))
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_impexp)
                    .setProgress(max, progress, indeterminate)
                    .setAutoCancel(cancelable)
                    .setContentIntent(intent);
            if (intent != null) {
                builder.setContentIntent(intent);
                builder.setAutoCancel(true);
            }
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentTitle(getApplicationContext().getString(R.string.channelimport));
            builder.setContentText(text);
            builder.setSmallIcon(R.drawable.ic_impexp);
            builder.setProgress(max, progress, indeterminate);
            builder.setAutoCancel(cancelable);
            builder.setContentIntent(intent);
            if (intent != null) {
                builder.setContentIntent(intent);
                builder.setAutoCancel(true);
            }
            notification = builder.build();

        }
        return notification;
    }//buildNotification()

    @Override
    public IBinder onBind(Intent intent) {

        // Returning null refuses binding, so clients talk to this service only through start
        // intents and broadcasts.
        return null;
    }//onBind()

    @Override
    public void onCreate() {

        super.onCreate();
    }//onCreate()


    /**
     * Release the wakelock once for the export that ended; after the last export, broadcast the
     * end of export and stop
     */
    private void finishExport() {

        // The catch covers a lock that was never created because acquiring it failed in
        // onStartCommand.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e("TXD Tool - TXDExpServ", "Can not release wakelock");
        }
        // With two exports, the first to end takes tasks from 2 to 1 and returns; the second takes
        // it to 0, broadcasts 200 and stops.
        if (--tasks > 0) {
            return;
        }
        broadcastExportStatus(false);
        // false detaches notification 3130 without removing it, so the last export notification
        // stays visible after the service stops.
        stopForeground(false);
        stopSelf();
    }//finishExport()


    /**
     * Broadcast export status
     *
     * @param exporting Exporting?
     */
    private void broadcastExportStatus(boolean exporting) {

        // Receivers see PARAM_STATUS 100 while exporting and 200 otherwise, both on the
        // multiexport action.
        if (exporting) {
            Intent broadcastintent = new Intent("com.ixrorix.txdw.multiexport");
            broadcastintent.putExtra("PARAM_STATUS", 100);
            sendBroadcast(broadcastintent);
        } else {
            Intent broadcastintent = new Intent("com.ixrorix.txdw.multiexport");
            broadcastintent.putExtra("PARAM_STATUS", 200);
            sendBroadcast(broadcastintent);
        }
    }//broadcastExportStatus()


    /**
     * Runs one export batch in the background; onPostExecute or onCancelled brings it back to
     * finishExport on the main thread.
     */
    class ExportTask extends AsyncTask<Void, Void, Void> {

        private String[] uris;
        private String[] names;
        private String savePath;
        private boolean subfolders = false;

        public ExportTask(String[] uris, String[] names, String savePath, boolean subfolders) {

            this.uris = uris;
            this.names = names;
            this.savePath = savePath;
            this.subfolders = subfolders;
        }//Constructor()


        @Override
        protected Void doInBackground(Void... voids) {

            List<Uri> files;
            List<TxdReader> readers;
            SharedPreferences prefs;
            File savefolder;
            NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // i counts every input file, including ones that failed to open, and indexes names.
            // exported counts files already exported. With 5 files and 1 unreadable, the bar
            // maximum is 5 and the current value goes 0 to 3.
            int i = 0, exported = 0;
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The format preference defaults to "PNG" and is passed unchanged to every reader's
            // export.
            String format = prefs.getString("format", "PNG");
            files = new ArrayList<>();
            for (String str : uris) {
                files.add(Uri.parse(str));
            }
            savefolder = new File(savePath);
            readers = new ArrayList<>();

            // i grows on success and on failure, so names[i] stays paired with the matching uri;
            // names must hold at least as many entries as uris.
            for (Uri uri : files) {
                try {
                    readers.add(new TxdReader(uri, names[i]));
                    i++;
                } catch (Exception e) {
                    i++;
                    Log.e("TXD Tool - TXDExpServ", String.valueOf(e.getMessage()));
                }
            }
            for (TxdReader reader : readers) {

                // Cancellation is checked before each file, so the file being exported when CANCEL
                // arrives is finished first, and the notification then shows the canceled text.
                if (isCancelled()) {
                    mgr.notify(3130, buildNotification(getApplicationContext().getString(R.string.canceled), 0, 0, false, true));
                    break;
                }
                // The bar's maximum is the input count i and its value is the number already
                // exported, for example 2 of 5 while the third readable file is exported.
                mgr.notify(3130, buildNotification(getApplicationContext().getString(R.string.notifexport) + ":" + reader.getPath(), i, exported, false, false));
                try {
                    reader.exportTextures(format, savefolder, subfolders);
                } catch (Exception e) {
                    Log.e("TXD Tool - TXDExpServ", String.valueOf(e.getMessage()));
                }
                exported++;
            }
            // The completion notice uses id 2, apart from the progress id 3130, and is posted only
            // when the batch was not cancelled.
            if (isCancelled() != true) {
                mgr.notify(2, buildNotification(getApplicationContext().getString(R.string.notifexportcomplete), 0, 0, false, true));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // AsyncTask skips onPostExecute after cancel; onCancelled then calls finishExport.
            finishExport();
        }

        @Override
        protected void onCancelled() {
            // Called after cancel instead of onPostExecute, so every export started with EXPORT
            // that is cancelled still ends here.
            finishExport();
        }
    }//ExportTask

    @Override
    public void onDestroy() {

        // Releases the lock if the service is destroyed while it is still held.
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Log.e("TXD Tool - TXDExpServ", "TXD Export service : Can not release wakelock");
        }
        super.onDestroy();
    }//onDestroy()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start, including STATUS and CANCEL, first enters the foreground with an
        // indeterminate bar before its action is handled.
        Notification notification = buildNotification(getApplicationContext().getString(R.string.notifexpprogress), 0, 0, true, false);
        startForeground(3130, notification);

        if ((intent != null) && (intent.getAction() != null)) {
            if (intent.getAction().equals("com.ixrorix.txdw.action.EXPORT")) {
                try {
                    PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // One counted wake lock: each export acquires it once and releases it once in
                    // finishExport.
                    if (wakeLock == null) {
                        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txdtool:txdexportwakelock");
                    }
                    wakeLock.acquire();
                } catch (Exception e) {
                    Log.e("TXD Tool - TXDExpServ", "TXD Export service : Can not create wakelock");
                    Log.e("TXD Tool - TXDExpServ", String.valueOf(e.getMessage()));
                }

                // These extras go to the task unchanged; uris and names must line up index by
                // index.
                String[] uris = intent.getStringArrayExtra("uris");
                String[] names = intent.getStringArrayExtra("names");
                String savepath = intent.getStringExtra("savepath");
                boolean subfolders = intent.getBooleanExtra("subfolders", false);
                // A new task replaces the stored reference; an earlier task keeps running, and the
                // default serial executor queues this one behind it.
                task = new ExportTask(uris, names, savepath, subfolders);
                task.execute();
                exporting = true;
                // Raised before any onPostExecute can run, since that callback is posted to this
                // same main thread.
                tasks++;
                broadcastExportStatus(true);
            } else if (intent.getAction().equals("com.ixrorix.txdw.action.STATUS")) {
                // A STATUS request answers with one broadcast; it stops the service only when no
                // export is running.
                broadcastExportStatus(exporting);
                if (!exporting) {
                    stopForeground(true);
                    stopSelf();
                }
            } else if (intent.getAction().equals("com.ixrorix.txdw.action.CANCEL")) {
                if (task != null) {
                    // cancel(true) also interrupts the worker thread; the loop notices at its next
                    // check.
                    task.cancel(true);
                }
                NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                // Uses id 2, so the canceled notice replaces any earlier completion notice.
                mgr.notify(2, buildNotification(getApplicationContext().getString(R.string.canceled), 0, 0, false, true));
                // A cancelled export ends in its onCancelled; with none, this start ends here.
                if (task == null) {
                    finishExport();
                }
            }
        } else {
            Log.e("TXD Tool - TXDExpServ", "Received null intent");
        }
        // Not restarted after the process is killed, so an interrupted batch is not resumed.
        return Service.START_NOT_STICKY;

    }//onStartCommand()

}
