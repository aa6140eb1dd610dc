/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * Runs the operations of NFSv4 compound requests against the server's file system. The stand-in
 * server does not decode NFS requests, so no operation reaches it.
 */
public interface OperationExecutor {
}
