package com.ixrorix.txdw.texture;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * One row of the operations history: the cache listing a run worked on, whether it had failures
 * (status 0 ok, 1 warnings), its type (0 delete, 1 import) and the result of each texture.
 */
@Entity
public class ArchiveEntry {
    @PrimaryKey(autoGenerate = true)
    private long id;
    private final String path;
    private final int status;
    private final int type;
    private final List<DeleteResult> results;

    public ArchiveEntry(String path, int status, int type, List<DeleteResult> results) {
        this.path = path;
        this.status = status;
        this.type = type;
        this.results = results;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public List<DeleteResult> getResults() {
        return results;
    }
}
