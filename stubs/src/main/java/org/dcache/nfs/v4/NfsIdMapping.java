/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

/**
 * Maps NFSv4 principals to numeric ids (only passed through here; the stand-in server does not
 * decode principals).
 */
public interface NfsIdMapping {
}
