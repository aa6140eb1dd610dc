/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_STALE: the file handle is no longer valid.
 */
public class StaleException extends ChimeraNFSException {
    public static final int STATUS = 70;

    public StaleException() {
        super();
    }

    public StaleException(final String message) {
        super(message);
    }

    public StaleException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
