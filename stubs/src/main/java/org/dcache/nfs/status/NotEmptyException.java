/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_NOTEMPTY: the directory is not empty.
 */
public class NotEmptyException extends ChimeraNFSException {
    public static final int STATUS = 66;

    public NotEmptyException() {
        super();
    }

    public NotEmptyException(final String message) {
        super(message);
    }

    public NotEmptyException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
