/*
 * Wraps a LocalCache and forwards every LocalCache method to it. The superclass constructor
 * receives the same object, so the inherited filesystem callbacks reach the wrapped cache as well.
 * The wrapper holds no state of its own, so a subclass can override selected methods and pass the
 * rest through.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.iterate.mountainduck.fs.ProxyFilesystemCallbacks;

import java.util.EnumSet;
import java.util.Set;

public class ProxyLocalCache<Inode> extends ProxyFilesystemCallbacks<Inode> implements LocalCache<Inode> {
    /**
     * Kept with the LocalCache type so that the cache-specific methods below, such as toRemote,
     * search and trash, can be called on it.
     */
    private final LocalCache<Inode> proxy;

    public ProxyLocalCache(final LocalCache<Inode> proxy) {
        super(proxy);
        this.proxy = proxy;
    }

    @Override
    public Local getDirectory() {
        return proxy.getDirectory();
    }

    @Override
    public Path toRemote(final Path file) throws NotfoundException {
        return proxy.toRemote(file);
    }

    @Override
    public Local toLocal(final Path file) {
        return proxy.toLocal(file);
    }

    @Override
    public EnumSet<AbstractPath.Type> type(final Local local) {
        return proxy.type(local);
    }

    @Override
    public PathAttributes getattr(final Local local) {
        return proxy.getattr(local);
    }

    @Override
    public Path search(final Path directory, final String filename) throws BackgroundException {
        return proxy.search(directory, filename);
    }

    @Override
    public void setattr(final Path file, final Local local, final PathAttributes attributes, final boolean deletelocalonly) {
        proxy.setattr(file, local, attributes, deletelocalonly);
    }

    @Override
    public void settype(final Path file, final Local local) {
        proxy.settype(file, local);
    }

    @Override
    public void placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        proxy.placeholder(file, attributes);
    }

    @Override
    public Set<Path> trash(final Path file) throws BackgroundException {
        return proxy.trash(file);
    }

    @Override
    public Version version() {
        return proxy.version();
    }

    @Override
    public State getState() {
        return proxy.getState();
    }

    @Override
    public Path getWorkdir() {
        return proxy.getWorkdir();
    }
}
