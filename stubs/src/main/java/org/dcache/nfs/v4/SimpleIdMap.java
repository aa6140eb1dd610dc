/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * The id mapping without a directory service that the file system delegate hands to the server. It maps nothing:
 * the stand-in server does not decode principals.
 */
public class SimpleIdMap implements NfsIdMapping {
}
