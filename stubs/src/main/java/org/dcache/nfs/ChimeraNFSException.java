/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs;

import java.io.IOException;

/**
 * Base of the NFS status exceptions: an I/O failure that carries the NFS status code the server
 * answers with.
 */
public abstract class ChimeraNFSException extends IOException {

    protected ChimeraNFSException() {
        super();
    }

    protected ChimeraNFSException(final String message) {
        super(message);
    }

    protected ChimeraNFSException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * @return NFS status code (nfsstat4)
     */
    public abstract int getStatus();

    @Override
    public String toString() {
        return String.format("%s(%d): %s", getClass().getSimpleName(), getStatus(), getMessage());
    }
}
