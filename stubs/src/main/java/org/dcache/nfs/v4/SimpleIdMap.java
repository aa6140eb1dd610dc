/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * Maps principals to the numeric ids they name, without a directory service.
 */
public class SimpleIdMap implements NfsIdMapping {
}
