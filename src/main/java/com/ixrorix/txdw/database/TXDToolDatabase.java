/*
 * Persists run history in Room as a single ArchiveEntry table. HistoryDao inserts a row, streams
 * all rows newest first as LiveData, and clears the table. ResultConverter turns each entry's
 * result list into one text column and back.
 */
package com.ixrorix.txdw.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Database;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.ixrorix.txdw.texture.ArchiveEntry;
import com.ixrorix.txdw.texture.DeleteResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of delete and import runs. The services write it, the history screen reads it.
 */
@Database(entities = {ArchiveEntry.class}, version = 1, exportSchema = false)
@TypeConverters(TXDToolDatabase.ResultConverter.class)
public abstract class TXDToolDatabase extends RoomDatabase {

    @Dao
    public interface HistoryDao {
        @Insert
        void insert(ArchiveEntry entry);

        @Query("SELECT * FROM ArchiveEntry ORDER BY id DESC")
        LiveData<List<ArchiveEntry>> getAll();

        @Query("DELETE FROM ArchiveEntry")
        void deleteAll();
    }

    public abstract HistoryDao historyDao();

    /**
     * Stores the per-texture results as "status:name" lines; a name may hold any character but a
     * line break.
     */
    public static class ResultConverter {
        @TypeConverter
        public static String fromResults(List<DeleteResult> results) {
            StringBuilder text = new StringBuilder();
            for (DeleteResult result : results) {
                // Each result becomes one line, e.g. status 2 and name grass give "2:grass\n".
                text.append(result.getStatus()).append(':').append(result.getName()).append('\n');
            }
            return text.toString();
        }

        @TypeConverter
        public static List<DeleteResult> toResults(String text) {
            List<DeleteResult> results = new ArrayList<>();
            // split drops trailing empty strings, so the final line break adds no entry; an empty
            // column yields one empty line, which the colon check skips.
            for (String line : text.split("\n")) {
                int colon = line.indexOf(':');
                // indexOf takes the first colon, so a name containing colons survives: "1:a:b"
                // gives status 1, name "a:b". A line with nothing before its colon is dropped.
                if (colon > 0) {
                    results.add(new DeleteResult(line.substring(colon + 1), Integer.parseInt(line.substring(0, colon))));
                }
            }
            return results;
        }
    }
}
