package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.transfer.TransferItem;

import java.util.Objects;

/**
 * Transfer item carrying the lock id to present when operating on the remote file.
 */
public class LockTransferItem extends TransferItem {

    /**
     * Null when the file is not locked
     */
    private final String lockId;

    /**
     * The remote path and local file are kept by the superclass; only the lock id is held here.
     */
    public LockTransferItem(final Path remote, final Local local, final String lockId) {
        super(remote, local);
        this.lockId = lockId;
    }

    public String getLockId() {
        return lockId;
    }

    /**
     * Equal for the same remote path, local file and lock id; the same file under a different lock
     * id is a different item.
     */
    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        final LockTransferItem that = (LockTransferItem) o;
        // Compares the fields directly and not through super.equals, so that the lock id takes
        // part. The getClass check keeps a plain TransferItem from ever being equal to this item.
        return Objects.equals(remote, that.remote) &&
                Objects.equals(local, that.local) &&
                Objects.equals(lockId, that.lockId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so items stay consistent as set members and map
        // keys.
        return Objects.hash(remote, local, lockId);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LockTransferItem{");
        sb.append("remote=").append(remote);
        sb.append(", local=").append(local);
        sb.append(", lockId='").append(lockId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
