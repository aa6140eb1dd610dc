/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4.xdr;

/**
 * One NFSv4 access control entry (only passed through here).
 */
public class nfsace4 {
}
