/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_NOENT: no such file or directory.
 */
public class NoEntException extends ChimeraNFSException {
    public static final int STATUS = 2;

    public NoEntException() {
        super();
    }

    public NoEntException(final String message) {
        super(message);
    }

    public NoEntException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
