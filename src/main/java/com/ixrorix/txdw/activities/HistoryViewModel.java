/*
 * Serves the archive history list to the UI and clears it, using the database taken from the
 * TXD_Tool singleton when the view model is built. getHistory asks the history DAO once and caches
 * the returned LiveData, so observers attached later share that same instance. clearHistory runs
 * the DAO's deleteAll on an AsyncTask worker rather than on the main thread.
 */
package com.ixrorix.txdw.activities;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.ixrorix.txdw.TXD_Tool;
import com.ixrorix.txdw.database.TXDToolDatabase;
import com.ixrorix.txdw.texture.ArchiveEntry;

import java.util.List;

public class HistoryViewModel extends ViewModel {

    private final TXDToolDatabase database;
    private LiveData<List<ArchiveEntry>> history;

    public HistoryViewModel() {
        database = TXD_Tool.getInstance().getDatabase();
    }

    /**
     * Reaches the database field through its implicit reference to the enclosing view model;
     * onPostExecute is empty, so callers get no completion signal.
     */
    class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            database.historyDao().deleteAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    public void clearHistory() {
        new ClearHistoryTask().execute();
    }

    public LiveData<List<ArchiveEntry>> getHistory() {
        if (history == null) {
            history = database.historyDao().getAll();
        }
        return history;
    }

}
