/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * Client recovery records kept in memory only: after a restart no client may reclaim state.
 */
public class EphemeralClientRecoveryStore {
}
