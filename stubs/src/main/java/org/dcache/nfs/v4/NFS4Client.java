/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * A client known to the NFSv4 server.
 */
public class NFS4Client {
}
