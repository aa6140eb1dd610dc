/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.Acl;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.transfer.TransferStatus;

/**
 * Access control list
 */
public interface AclPermission {
    Acl getPermission(Path file) throws BackgroundException;

    /**
     * @param status ACL to set
     */
    void setPermission(Path file, TransferStatus status) throws BackgroundException;

    /**
     * @return ACL for a new file
     */
    Acl getDefault(Path file) throws BackgroundException;
}
