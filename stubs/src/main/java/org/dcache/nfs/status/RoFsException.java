/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_ROFS: modification on a read-only file system.
 */
public class RoFsException extends ChimeraNFSException {
    public static final int STATUS = 30;

    public RoFsException() {
        super();
    }

    public RoFsException(final String message) {
        super(message);
    }

    public RoFsException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
