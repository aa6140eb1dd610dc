/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.status;

import org.dcache.nfs.ChimeraNFSException;

/**
 * NFS4ERR_NOSPC: no space left on the device.
 */
public class NoSpcException extends ChimeraNFSException {
    public static final int STATUS = 28;

    public NoSpcException() {
        super();
    }

    public NoSpcException(final String message) {
        super(message);
    }

    public NoSpcException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
