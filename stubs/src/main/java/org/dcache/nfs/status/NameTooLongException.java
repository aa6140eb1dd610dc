/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_NAMETOOLONG: the file name is too long or not valid.
 */
public class NameTooLongException extends ChimeraNFSException {
    public static final int STATUS = 63;

    public NameTooLongException() {
        super();
    }

    public NameTooLongException(final String message) {
        super(message);
    }

    public NameTooLongException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
