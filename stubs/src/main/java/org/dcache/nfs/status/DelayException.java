/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_DELAY: the server is busy, the client retries later (jukebox).
 */
public class DelayException extends ChimeraNFSException {
    public static final int STATUS = 10008;

    public DelayException() {
        super();
    }

    public DelayException(final String message) {
        super(message);
    }

    public DelayException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
