package com.ixrorix.txdw.texture;

import java.util.Objects;

/**
 * The outcome for one texture of a run: 0 ok, 1 data shift, 2 thumbnail or index, 3 delete,
 * 4 texture error, 5 out of memory, 6 other.
 */
public class DeleteResult {
    private final String name;
    private final int status;

    public DeleteResult(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeleteResult)) {
            return false;
        }
        DeleteResult other = (DeleteResult) o;
        return status == other.status && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, status);
    }
}
