/*
 * Decorates another filesystem operations object so that a pause caused by an error asks the
 * connect callback to disconnect the host, but only when the host's "unmount.auto" preference is
 * enabled. The host is taken from the wrapped operations once, at construction, and is also what
 * toString reports.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.preferences.HostPreferencesFactory;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Notify of connection failures.
 */
public class ConnectCallbackFilesystemOperations<Inode> extends ProxyFilesystemOperations<Inode> {
    private static final Logger log = LogManager.getLogger(ConnectCallbackFilesystemOperations.class.getName());

    private final Host host;

    private final ConnectCallback callback;

    public ConnectCallbackFilesystemOperations(final FilesystemOperations<Inode> proxy, final ConnectCallback callback) {
        super(proxy);
        this.host = proxy.getHost();
        this.callback = callback;
    }

    /**
     * Causes other than error skip the switch entirely; the returned future is already complete
     * and holds true in every case, whether or not a disconnect was requested.
     */
    public Future<Boolean> pause(final Filesystem.Pause cause) {
        switch(cause) {
            case error:
                if(HostPreferencesFactory.get(host).getBoolean("unmount.auto")) {
                    log.warn("Notify disconnect {} for {}", callback, host);
                    callback.disconnect(host);
                }
                break;
        }
        return ConcurrentUtils.constantFuture(true);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectCallbackFilesystemOperations{");
        sb.append("host=").append(host);
        sb.append(", callback=").append(callback);
        sb.append('}');
        return sb.toString();
    }
}
