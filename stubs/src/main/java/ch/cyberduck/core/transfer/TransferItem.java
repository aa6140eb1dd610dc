/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.transfer;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;

import java.util.Objects;

/**
 * Remote file with its local counterpart
 */
public class TransferItem {
    public Path remote;
    public Local local;

    public TransferItem(final Path remote) {
        this(remote, null);
    }

    public TransferItem(final Path remote, final Local local) {
        this.remote = remote;
        this.local = local;
    }

    public TransferItem setRemote(final Path remote) {
        this.remote = remote;
        return this;
    }

    public TransferItem setLocal(final Local local) {
        this.local = local;
        return this;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof TransferItem)) {
            return false;
        }
        final TransferItem that = (TransferItem) o;
        return Objects.equals(remote, that.remote) && Objects.equals(local, that.local);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remote, local);
    }

    @Override
    public String toString() {
        return String.format("TransferItem{remote=%s, local=%s}", remote, local);
    }
}
