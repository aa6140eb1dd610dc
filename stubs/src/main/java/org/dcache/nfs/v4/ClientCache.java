/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs.v4;

import java.util.stream.Stream;

import org.dcache.nfs.v4.xdr.clientid4;

/**
 * Where the state handler keeps the clients it knows.
 */
public interface ClientCache {

    void put(clientid4 clientId, NFS4Client client);

    NFS4Client get(clientid4 clientId);

    NFS4Client remove(clientid4 clientId);

    /**
     * Drop expired clients.
     */
    void cleanUp();

    Stream<NFS4Client> stream();

    /**
     * Clients currently held, without side effects.
     */
    Stream<NFS4Client> peek();
}
