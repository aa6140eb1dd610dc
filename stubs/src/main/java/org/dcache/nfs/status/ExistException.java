/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_EXIST: the name already exists.
 */
public class ExistException extends ChimeraNFSException {
    public static final int STATUS = 17;

    public ExistException() {
        super();
    }

    public ExistException(final String message) {
        super(message);
    }

    public ExistException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
