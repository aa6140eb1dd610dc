/*
 * Holds NFSv4 client records in memory for the NFS server, in a concurrent map keyed by client id.
 * Entries leave only through remove, and cleanUp performs no expiry.
 */
package ch.iterate.mountainduck.fs.nfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.dcache.nfs.v4.ClientCache;
import org.dcache.nfs.v4.NFS4Client;
import org.dcache.nfs.v4.xdr.clientid4;

public class NfsClientCache implements ClientCache {
    private final Map<clientid4, NFS4Client> clients = new ConcurrentHashMap<>();

    public void put(final clientid4 clientId, final NFS4Client nfs4Client) {
        clients.put(clientId, nfs4Client);
    }

    public NFS4Client get(final clientid4 clientId) {
        return clients.get(clientId);
    }

    public NFS4Client remove(final clientid4 clientId) {
        return clients.remove(clientId);
    }

    /**
     * There is no expiry, so a client stays cached until it is removed explicitly.
     */
    public void cleanUp() {
        // Do nothing
    }

    public Stream<NFS4Client> stream() {
        return clients.values().stream();
    }

    /**
     * Gives the same live view of the values as stream.
     */
    public Stream<NFS4Client> peek() {
        return this.stream();
    }
}
