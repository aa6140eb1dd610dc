/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_IO: a hard I/O error.
 */
public class NfsIoException extends ChimeraNFSException {
    public static final int STATUS = 5;

    public NfsIoException() {
        super();
    }

    public NfsIoException(final String message) {
        super(message);
    }

    public NfsIoException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
