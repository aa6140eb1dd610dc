/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4.xdr;

/**
 * Constants of the NFSv4 protocol (RFC 7530, RFC 8881) as the server passes them on.
 */
public interface nfs4_prot {
    /**
     * Share access bits of an OPEN request.
     */
    int OPEN4_SHARE_ACCESS_READ = 0x00000001;
    int OPEN4_SHARE_ACCESS_WRITE = 0x00000002;
}
