/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_NOTSUPP: the operation is not supported.
 */
public class NotSuppException extends ChimeraNFSException {
    public static final int STATUS = 10004;

    public NotSuppException() {
        super();
    }

    public NotSuppException(final String message) {
        super(message);
    }

    public NotSuppException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
