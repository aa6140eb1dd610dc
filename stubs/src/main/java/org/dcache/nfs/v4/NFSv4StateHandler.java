/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

import java.time.Duration;

/**
 * Holds NFSv4 client state: lease time, server instance id, recovery store and the client cache.
 */
public class NFSv4StateHandler {
    private final Duration leaseTime;
    private final int instanceId;
    private final EphemeralClientRecoveryStore recoveryStore;
    private final ClientCache clients;

    public NFSv4StateHandler(final Duration leaseTime, final int instanceId, final EphemeralClientRecoveryStore recoveryStore, final ClientCache clients) {
        this.leaseTime = leaseTime;
        this.instanceId = instanceId;
        this.recoveryStore = recoveryStore;
        this.clients = clients;
    }

    @Override
    public String toString() {
        return "NFSv4StateHandler{leaseTime=" + leaseTime + ", instanceId=" + instanceId + '}';
    }
}
