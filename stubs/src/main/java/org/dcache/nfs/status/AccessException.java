/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_ACCESS: permission denied.
 */
public class AccessException extends ChimeraNFSException {
    public static final int STATUS = 13;

    public AccessException() {
        super();
    }

    public AccessException(final String message) {
        super(message);
    }

    public AccessException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
